package com.talsatro.perfectgym.clubgames

import com.talsatro.perfectgym.Module
import com.talsatro.perfectgym.appresult.ActionFailure
import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.LoadFailure
import com.talsatro.perfectgym.appresult.LoadResult
import com.talsatro.perfectgym.appresult.LoadSuccess
import com.talsatro.perfectgym.appresult.toActionResult
import com.talsatro.perfectgym.data.ActiveChallenge
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AvailableChallenge
import com.talsatro.perfectgym.data.ChallengeDetails
import com.talsatro.perfectgym.data.ClubGamesAppOutput
import com.talsatro.perfectgym.data.CompetitionDetails
import com.talsatro.perfectgym.data.DbCompetition
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.JoinChallengeResponse
import com.talsatro.perfectgym.data.JoinCompetitionResponse
import com.talsatro.perfectgym.data.PastChallenge
import com.talsatro.perfectgym.util.DebugAction
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.loadEach
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.orEmptyWhenMissing
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.threeten.bp.Instant

/**
 * Challenges and competitions as of the current time, reloaded on the clock, on db reloads, on
 * entering or choosing the games module, on debug actions and after a successful join, drop or
 * leave (the server's new state comes with the app's data sync). Returns the output and the
 * failures, which the app reports.
 */
fun clubGamesAppModel(
    eventS: Observable<AppEvent.User.Games>,
    chooseModuleS: Observable<AppEvent.User.ChooseModule>,
    debugActionS: Observable<DebugAction>,
    moduleS: Observable<Module>,
    reloadDataRequestS: Observable<Unit>,
    currentTimeS: Observable<Instant>,
    tokenS: Observable<Optional<String>>,
    scheduler: Scheduler,
    dbLoadActiveChallenges: (currentTime: Instant) -> Single<List<ActiveChallenge>>,
    dbLoadAvailableChallenges: (currentTime: Instant) -> Single<List<AvailableChallenge>>,
    dbLoadPastChallenges: (currentTime: Instant) -> Single<List<PastChallenge>>,
    dbLoadActiveCompetitions: (currentTime: Instant) -> Single<List<DbCompetition>>,
    dbLoadChallengeDetails: (challengeId: Long, currentTime: Instant) -> Single<ChallengeDetails>,
    dbLoadNewestCompetitionDetails: (currentTime: Instant) -> Single<CompetitionDetails>,
    apiJoinChallenge: (token: String, challengeId: Long, trackingServiceId: Long) -> Single<JoinChallengeResponse>,
    apiDropChallenge: (token: String, challengeId: Long) -> Single<EmptyResponse>,
    apiJoinCompetition: (token: String, competitionId: Long, trackingServiceId: Long) -> Single<JoinCompetitionResponse>,
    apiLeaveCompetition: (token: String, competitionId: Long) -> Single<EmptyResponse>
): Pair<ClubGamesAppOutput, Observable<Failure>> {
    val (joinChallengeResultS, joinChallengeInProgressS) = eventS
        .ofType(AppEvent.User.Games.JoinChallenge::class.java)
        .callApi(tokenS) { token, it -> apiJoinChallenge(token, it.challengeId, it.trackingServiceId).timeLimit(scheduler) }
    val (joinCompetitionResultS, joinCompetitionInProgressS) = eventS
        .ofType(AppEvent.User.Games.JoinCompetition::class.java)
        .callApi(tokenS) { token, it -> apiJoinCompetition(token, it.competitionId, it.trackingServiceId).timeLimit(scheduler) }
    val (dropChallengeResultS, dropChallengeInProgressS) = eventS
        .ofType(AppEvent.User.Games.DropChallenge::class.java)
        .callApi(tokenS) { token, it -> apiDropChallenge(token, it.challengeId).timeLimit(scheduler) }
    val (leaveCompetitionResultS, leaveCompetitionInProgressS) = eventS
        .ofType(AppEvent.User.Games.LeaveCompetition::class.java)
        .callApi(tokenS) { token, it -> apiLeaveCompetition(token, it.competitionId).timeLimit(scheduler) }
    val actionResultS = Observable.merge(joinChallengeResultS, joinCompetitionResultS, dropChallengeResultS, leaveCompetitionResultS)

    val timeS = currentTimeS.shareStatesForever()
    val reloadS = Observable.mergeArray(
        reloadDataRequestS,
        moduleS.filter { it == Module.GAMES }.map { },
        chooseModuleS.filter { it.module == Module.GAMES }.map { },
        debugActionS.map { },
        actionResultS.ofType(ActionSuccess::class.java).map { }
    )
    // The time to load for: each clock tick, and the latest tick again on every reload.
    val loadTimeS = Observable.merge(timeS, reloadS.mapToLatestFrom(timeS)).shareStatesForever()

    val (activeChallengesS, activeChallengesFailureS) = loadTimeS.loadEach(dbLoadActiveChallenges)
    val (availableChallengesS, availableChallengesFailureS) = loadTimeS.loadEach(dbLoadAvailableChallenges)
    val (pastChallengesS, pastChallengesFailureS) = loadTimeS.loadEach(dbLoadPastChallenges)
    val (activeCompetitionsS, activeCompetitionsFailureS) = loadTimeS.loadEach(dbLoadActiveCompetitions)
    val (newestCompetitionDetailsS, newestCompetitionFailureS) = loadTimeS
        .loadEach { dbLoadNewestCompetitionDetails(it).orEmptyWhenMissing() }

    val chosenChallengeIdS = eventS
        .ofType(AppEvent.User.Games.ChooseChallenge::class.java)
        .map { it.challengeId.optional }
        .startWith(Optional<Long>(null))
    val (challengeDetailsS, challengeDetailsFailureS) = Observables.combineLatest(chosenChallengeIdS, loadTimeS)
        .loadEach { (id, time) ->
            id.value?.let { dbLoadChallengeDetails(it, time).orEmptyWhenMissing() } ?: Single.just(Optional<ChallengeDetails>(null))
        }

    val joinGameInProgressS = Observables
        .combineLatest(joinChallengeInProgressS, joinCompetitionInProgressS) { challenge, competition -> challenge || competition }
        .distinctUntilChanged()
        .shareStatesForever()

    val failureS = Observable.mergeArray(
        actionResultS.ofType(Failure::class.java),
        activeChallengesFailureS,
        availableChallengesFailureS,
        pastChallengesFailureS,
        activeCompetitionsFailureS,
        newestCompetitionFailureS,
        challengeDetailsFailureS
    )

    return ClubGamesAppOutput(
        activeChallengesS,
        availableChallengesS,
        pastChallengesS,
        activeCompetitionsS,
        challengeDetailsS,
        newestCompetitionDetailsS,
        joinGameInProgressS,
        dropChallengeInProgressS,
        leaveCompetitionInProgressS
    ) to failureS
}

// Helpers shared by the games, activities and integrations models.

/**
 * Calls the API with the latest token for each request (no token gives a failure): the results,
 * and whether a call is running (from a request until every call has its result).
 */
fun <E, T> Observable<E>.callApi(
    tokenS: Observable<Optional<String>>,
    call: (token: String, request: E) -> Single<T>
): Pair<Observable<ActionResult<T>>, Observable<Boolean>> {
    // An empty value marks a call's start; each call ends with its result.
    val stateS = pairWithLatestFrom(tokenS)
        .flatMap { (request, token) ->
            val value = token.value
            val resultS = if (value == null) Single.just<ActionResult<T>>(ActionFailure("Not logged in", null))
            else Single.defer { call(value, request) }.toActionResult()
            resultS.map { it.optional }.toObservable().startWith(Optional<ActionResult<T>>(null))
        }
        .shareEventsForever()
    val inProgressS = stateS
        .map { if (it.value == null) 1 else -1 }
        .scan(0) { running, change -> running + change }
        .map { it > 0 }
        .distinctUntilChanged()
        .shareStatesForever()
    return stateS.filterNotNull() to inProgressS
}

/** A call without an answer within a minute (timed on scheduler) fails. */
fun <T> Single<T>.timeLimit(scheduler: Scheduler): Single<T> =
    ambWith(Single.timer(1, TimeUnit.MINUTES, scheduler).flatMap { Single.error<T>(TimeoutException("No answer")) })

