/*
 * Builds the activities screen state from db loads and server calls. The selected types drive a db
 * load that runs again on every reload request, and a chosen activity id drives a details load in
 * the same way. A refresh of DataType.Activities or a successful delete triggers the repo fetch.
 * Changes of the selection become SaveSelectedActivityTypes commands, and fetch and load failures
 * become notify commands.
 */
package com.talsatro.perfectgym.profile.activities

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.Activities
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables

/** Activities of the selected types (none = all), fetched on a refresh of DataType.Activities and after a delete. */
fun activitiesAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    apiDeleteActivity: (String, Long) -> Single<EmptyResponse>,
    dbLoadActivities: (List<String>) -> Single<List<TimelineActivityWithStats>>,
    dbLoadActivityDetails: (Long) -> Maybe<TimelineActivityWithStats>,
    reloadDataRequestS: Observable<Unit>,
    logoutS: Observable<Unit>,
    oldSelectedActivityTypes: List<String>?,
    tokenS: Observable<Optional<String>>
): Pair<ActivitiesAppOutput, Observable<AppCommand>> {
    // Logout resets the selection to an empty list. distinctUntilChanged stops a repeated
    // selection from reloading or being saved again.
    val selectedActivityTypesS = eventS.ofType(Activities.SelectActivityTypes::class.java)
        .map { it.activityTypes }
        .mergeWith(logoutS.map { emptyList<String>() })
        .startWith(oldSelectedActivityTypes.orEmpty())
        .distinctUntilChanged()
        .shareStatesForever()

    val deleteCall = eventS.ofType(Activities.DeleteActivity::class.java)
        .callWithToken(tokenS) { token, event -> apiDeleteActivity(token, event.activityId) }
    // map { } turns each refresh into Unit so it can merge with the delete successes.
    val fetchTriggerS = eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Activities }.map { }
        .mergeWith(deleteCall.successS())
    val fetchOutput = dataRepo.fetchActivities(tokenS, fetchTriggerS.shareEventsForever())

    // startWith(Unit) lets combineLatest emit the first selection at once instead of waiting for a
    // reload request.
    val reloadS = reloadDataRequestS.startWith(Unit)
    val activities = Observables.combineLatest(selectedActivityTypesS, reloadS) { types, _ -> types }
        .loadEach(dbLoadActivities)
    val activityDetails = eventS.ofType(Activities.ChooseActivity::class.java)
        .map { it.activityId }
        .loadChosen(reloadS, dbLoadActivityDetails)

    // skip(1) leaves out the starting value, which is the saved one, so only changes are saved.
    val commandS = Observable.merge(
        selectedActivityTypesS.skip(1).map { AppCommand.SaveSelectedActivityTypes(it) },
        Observable.merge(fetchOutput.streamS.ofType(Failure::class.java), activities.second, activityDetails.second)
            .mapToNotifyAppCommandS()
    )

    // The last stream signals each successful fetch, with its data dropped.
    return ActivitiesAppOutput(
        selectedActivityTypesS,
        activities.first,
        activityDetails.first,
        deleteCall.inProgressS,
        deleteCall.resultS.ofType(Failure::class.java),
        fetchOutput.streamS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()
    ) to commandS
}

/** The chosen entity at each choice and reload; empty before a choice or when missing. */
fun <T : Any> Observable<Long>.loadChosen(reloadS: Observable<Unit>, dbLoad: (Long) -> Maybe<T>): Pair<Observable<Optional<T>>, Observable<Failure>> =
    Observables.combineLatest(startWithNull(), reloadS) { id, _ -> id }.loadEach { id ->
        id.value?.let { dbLoad(it).map { found -> Optional(found) }.toSingle(Optional(null)) } ?: Single.just(Optional<T>(null))
    }
