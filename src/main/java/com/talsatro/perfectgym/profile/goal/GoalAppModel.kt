/*
 * Creates or ends the user's goal on the server, then fetches goals data again so the db matches.
 * The goal and the tracking-service lists are loaded from the db through loadResultS with
 * reloadDataRequestS. dbChangeS signals right after a goal call succeeds and again after the fetch
 * succeeds. Failures of the call, the fetch and both loads all become notify commands.
 */
package com.talsatro.perfectgym.profile.goal

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

fun goalAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    dbLoadGoal: () -> Maybe<GoalWithProgresses>,
    dbLoadTrackingServicesWithConfigurations: () -> Single<List<TrackingServiceWithConfigurations>>,
    reloadDataRequestS: Observable<Unit>,
    apiCreateGoal: (token: String, CreateGoalParam) -> Single<CreateGoalResponse>,
    apiEndGoal: (token: String, Long) -> Single<EndGoalResponse>,
    scheduler: Scheduler = Schedulers.computation()
): Pair<GoalAppOutput, Observable<AppCommand>> {
    // Creating and ending are one call, so goalInProgressS covers both; a call without an answer
    // within 30 s (timed on scheduler) fails.
    val goalCall = eventS.ofType(AppEvent.User.Goal::class.java).callWithToken(tokenS) { token, event ->
        when (event) {
            is AppEvent.User.Goal.Create -> apiCreateGoal(token, event.param).map { }
            is AppEvent.User.Goal.End -> apiEndGoal(token, event.goalId).map { }
        }.timeout(30, TimeUnit.SECONDS, scheduler)
    }
    // Used twice: as a fetch trigger and as a db change.
    val goalChangedS = goalCall.successS()

    // A changed goal is fetched again so the db holds what the server has now.
    val fetchS = dataRepo.fetchGoalsData(
        tokenS,
        eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Goals }.map { }.mergeWith(goalChangedS)
    ).streamS
    val dbChangeS = goalChangedS.mergeWith(fetchS.ofType(FetchGoalsSuccess::class.java).map { }).shareEventsForever()

    // A missing goal becomes an empty Optional instead of completing without a value, so the load
    // still yields a result.
    val goalLoadS = loadResultS(reloadDataRequestS) { dbLoadGoal().map { it.optional }.toSingle(Optional(null)) }
    val trackingServicesLoadS = loadResultS(reloadDataRequestS, dbLoadTrackingServicesWithConfigurations)

    // All four failure streams share one notify path.
    val commandS = Observable.mergeArray(
        goalCall.resultS.ofType(Failure::class.java),
        fetchS.ofType(Failure::class.java),
        goalLoadS.ofType(Failure::class.java),
        trackingServicesLoadS.ofType(Failure::class.java)
    ).mapToNotifyAppCommandS()

    // Only successful load values reach the output; their failures go out as commands.
    return GoalAppOutput(
        goalLoadS.successValues().shareStatesForever(),
        trackingServicesLoadS.successValues().shareStatesForever(),
        goalCall.inProgressS,
        dbChangeS
    ) to commandS
}
