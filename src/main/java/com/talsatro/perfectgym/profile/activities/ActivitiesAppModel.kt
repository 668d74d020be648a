package com.talsatro.perfectgym.profile.activities

import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchDataSuccess
import com.talsatro.perfectgym.clubgames.callApi
import com.talsatro.perfectgym.util.loadEach
import com.talsatro.perfectgym.data.ActivitiesAppOutput
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.TimelineActivityWithStats
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables

/**
 * The timeline activities of the selected types (none selected = all types) and the chosen
 * activity, loaded from the db on every reload. Activities are fetched on a refresh of
 * DataType.Activities and after a successful delete. Delete failures are reported by the app
 * through deleteActivityFailureS; the commands save the selection and notify other failures.
 */
fun activitiesAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    apiDeleteActivity: (token: String, activityId: Long) -> Single<EmptyResponse>,
    dbLoadActivities: (activityTypes: List<String>) -> Single<List<TimelineActivityWithStats>>,
    dbLoadActivityDetails: (activityId: Long) -> Maybe<TimelineActivityWithStats>,
    reloadDataRequestS: Observable<Unit>,
    logoutS: Observable<Unit>,
    oldSelectedActivityTypes: List<String>?,
    tokenS: Observable<Optional<String>>
): Pair<ActivitiesAppOutput, Observable<AppCommand>> {
    val activitiesEventS = eventS.ofType(AppEvent.User.Activities::class.java)

    val selectedActivityTypesS = activitiesEventS
        .ofType(AppEvent.User.Activities.SelectActivityTypes::class.java)
        .map { it.activityTypes }
        .mergeWith(logoutS.map { emptyList<String>() })
        .startWith(oldSelectedActivityTypes.orEmpty())
        .distinctUntilChanged()
        .shareStatesForever()

    val (deleteResultS, deleteActivityInProgressS) = activitiesEventS
        .ofType(AppEvent.User.Activities.DeleteActivity::class.java)
        .callApi(tokenS) { token, it -> apiDeleteActivity(token, it.activityId) }

    val fetchTriggerS = Observable.merge(
        eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Activities }.map { },
        deleteResultS.ofType(ActionSuccess::class.java).map { }
    ).shareEventsForever()
    val fetchOutput = dataRepo.fetchActivities(tokenS, fetchTriggerS)
    val dbChangedS = fetchOutput.streamS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()

    val reloadS = reloadDataRequestS.startWith(Unit)
    val (activitiesS, activitiesFailureS) = Observables.combineLatest(selectedActivityTypesS, reloadS) { types, _ -> types }
        .loadEach(dbLoadActivities)
    val (activityDetailsS, activityDetailsFailureS) = activitiesEventS
        .ofType(AppEvent.User.Activities.ChooseActivity::class.java)
        .map { it.activityId.optional }
        .startWith(Optional<Long>(null))
        .let { Observables.combineLatest(it, reloadS) { id, _ -> id } }
        .loadEach { id ->
            id.value?.let { dbLoadActivityDetails(it).map { details -> details.optional }.toSingle(Optional(null)) }
                ?: Single.just(Optional<TimelineActivityWithStats>(null))
        }

    val commandS = Observable.merge(
        selectedActivityTypesS.skip(1).map { AppCommand.SaveSelectedActivityTypes(it) },
        Observable.merge(fetchOutput.streamS.ofType(Failure::class.java), activitiesFailureS, activityDetailsFailureS)
            .mapToNotifyAppCommandS()
    )

    return ActivitiesAppOutput(
        selectedActivityTypesS,
        activitiesS,
        activityDetailsS,
        deleteActivityInProgressS,
        deleteResultS.ofType(Failure::class.java),
        dbChangedS
    ) to commandS
}
