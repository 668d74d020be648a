package com.talsatro.perfectgym.profile.goal

import com.talsatro.perfectgym.appresult.ActionFailure
import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchGoalsSuccess
import com.talsatro.perfectgym.appresult.LoadFailure
import com.talsatro.perfectgym.appresult.LoadSuccess
import com.talsatro.perfectgym.appresult.toActionResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.CreateGoalParam
import com.talsatro.perfectgym.data.CreateGoalResponse
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.EndGoalResponse
import com.talsatro.perfectgym.data.GoalAppOutput
import com.talsatro.perfectgym.data.GoalWithProgresses
import com.talsatro.perfectgym.data.TrackingServiceWithConfigurations
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.db.loadFromDbSingle
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** A goal action that gets no answer within this time fails, so goalInProgressS can't stay on. */
const val GOAL_ACTION_TIMEOUT_SECONDS = 30L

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
    fun Single<*>.send() = map { }.timeout(GOAL_ACTION_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler).toActionResult()

    // Each action gives an empty value when it starts and its result when it ends.
    val actionS = Observable.merge(
        eventS.ofType(AppEvent.User.Goal.Create::class.java).pairWithLatestFrom(tokenS).map { (event, token) ->
            token.value?.let { apiCreateGoal(it, event.param).send() } ?: notLoggedIn()
        },
        eventS.ofType(AppEvent.User.Goal.End::class.java).pairWithLatestFrom(tokenS).map { (event, token) ->
            token.value?.let { apiEndGoal(it, event.goalId).send() } ?: notLoggedIn()
        }
    )
        .flatMap { it.map { result -> result.optional }.toObservable().startWith(Optional(null)) }
        .shareEventsForever()
    val actionResultS = actionS.filterNotNull().shareEventsForever()
    val actionSuccessS = actionResultS.ofType(ActionSuccess::class.java).map { }

    val goalInProgressS = actionS.map { it.value == null }.startWith(false).distinctUntilChanged().shareStatesForever()

    // A changed goal is fetched again so the db holds what the server has now.
    val fetchTriggerS = eventS.ofType(AppEvent.User.Refresh::class.java)
        .filter { it.type == DataType.Goals }
        .map { }
        .mergeWith(actionSuccessS)
        .shareEventsForever()
    val fetchResultS = dataRepo.fetchGoalsData(tokenS, fetchTriggerS).streamS.shareEventsForever()

    val dbChangeS = Observable.merge(actionSuccessS, fetchResultS.ofType(FetchGoalsSuccess::class.java).map { })
        .shareEventsForever()

    val goalLoadS = loadFromDbSingle(
        reloadDataRequestS,
        { dbLoadGoal().map { it.optional }.toSingle(Optional(null)) },
        { LoadSuccess(it) },
        ::LoadFailure
    ).shareStatesForever()
    val trackingServicesLoadS = loadFromDbSingle(
        reloadDataRequestS,
        dbLoadTrackingServicesWithConfigurations,
        { LoadSuccess(it) },
        ::LoadFailure
    ).shareStatesForever()

    @Suppress("UNCHECKED_CAST")
    val goalS = goalLoadS.ofType(LoadSuccess::class.java)
        .map { it.value as Optional<GoalWithProgresses> }
        .shareStatesForever()
    @Suppress("UNCHECKED_CAST")
    val trackingServicesS = trackingServicesLoadS.ofType(LoadSuccess::class.java)
        .map { it.value as List<TrackingServiceWithConfigurations> }
        .shareStatesForever()

    val commandS = Observable.mergeArray(
        actionResultS.ofType(Failure::class.java),
        fetchResultS.ofType(Failure::class.java),
        goalLoadS.ofType(Failure::class.java),
        trackingServicesLoadS.ofType(Failure::class.java)
    ).mapToNotifyAppCommandS().shareEventsForever()

    return GoalAppOutput(goalS, trackingServicesS, goalInProgressS, dbChangeS) to commandS
}

private fun notLoggedIn(): Single<ActionResult<Unit>> = Single.just(ActionFailure("Not logged in", null))
