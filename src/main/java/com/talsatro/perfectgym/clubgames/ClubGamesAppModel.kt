/*
 * Builds the club games output. It loads active, available and past challenges, active
 * competitions, the newest competition details and the chosen challenge's details from the db as
 * of an Instant, and it runs the join, drop and leave API calls. Every load runs on each clock
 * tick, and again on reload triggers, which reuse the latest tick. Failures of calls and loads are
 * merged into one Failure stream returned beside the output, not turned into commands here.
 */
package com.talsatro.perfectgym.clubgames

import com.talsatro.perfectgym.Module
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.Games
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.TimeUnit
import org.threeten.bp.Instant

/**
 * Games as of each clock tick, and of the latest tick on reloads (at most one a second, timed on
 * scheduler). Joins, drops and leaves reach the db through the data sync.
 */
fun clubGamesAppModel(
    eventS: Observable<Games>,
    chooseModuleS: Observable<AppEvent.User.ChooseModule>,
    debugActionS: Observable<DebugAction>,
    moduleS: Observable<Module>,
    reloadDataRequestS: Observable<Unit>,
    currentTimeS: Observable<Instant>,
    tokenS: Observable<Optional<String>>,
    scheduler: Scheduler,
    dbLoadActiveChallenges: (Instant) -> Single<List<ActiveChallenge>>,
    dbLoadAvailableChallenges: (Instant) -> Single<List<AvailableChallenge>>,
    dbLoadPastChallenges: (Instant) -> Single<List<PastChallenge>>,
    dbLoadActiveCompetitions: (Instant) -> Single<List<DbCompetition>>,
    dbLoadChallengeDetails: (Long, Instant) -> Single<ChallengeDetails>,
    dbLoadNewestCompetitionDetails: (Instant) -> Single<CompetitionDetails>,
    apiJoinChallenge: (String, Long, Long) -> Single<JoinChallengeResponse>,
    apiDropChallenge: (String, Long) -> Single<EmptyResponse>,
    apiJoinCompetition: (String, Long, Long) -> Single<JoinCompetitionResponse>,
    apiLeaveCompetition: (String, Long) -> Single<EmptyResponse>
): Pair<ClubGamesAppOutput, Observable<Failure>> {
    // Both join kinds share one call, so joinCall.inProgressS covers challenges and competitions
    // alike. Responses are mapped to Unit so both branches have one type. The else branch may cast
    // because the filter lets only the two join events through.
    val joinCall = eventS.filter { it is Games.JoinChallenge || it is Games.JoinCompetition }.callWithToken(tokenS) { token, event ->
        if (event is Games.JoinChallenge) apiJoinChallenge(token, event.challengeId, event.trackingServiceId).map { }
        else (event as Games.JoinCompetition).run { apiJoinCompetition(token, competitionId, trackingServiceId).map { } }
    }
    // Drop and leave each get their own call, and so their own in-progress flag.
    val dropCall = eventS.ofType(Games.DropChallenge::class.java)
        .callWithToken(tokenS) { token, event -> apiDropChallenge(token, event.challengeId) }
    val leaveCall = eventS.ofType(Games.LeaveCompetition::class.java)
        .callWithToken(tokenS) { token, event -> apiLeaveCompetition(token, event.competitionId) }

    // Reload triggers are a data reload request, the Games module being current or chosen, and any
    // debug action. throttleLatest lets one through at once and then at most the latest one per
    // second, e.g. three triggers within 200 ms give the first now and the third a second later.
    val reloadS = Observable.mergeArray(
        reloadDataRequestS,
        moduleS.filter { it == Module.GAMES }.map { },
        chooseModuleS.filter { it.module == Module.GAMES }.map { },
        debugActionS.map { }
    ).throttleLatest(1, TimeUnit.SECONDS, scheduler)
    // A reload repeats the latest clock time rather than taking a new one, so every load stays
    // keyed by an Instant.
    val loadTimeS = Observable.merge(currentTimeS, reloadS.mapToLatestFrom(currentTimeS)).shareStatesForever()

    // Each loadEach result is a pair: first the values for the output, second the failures merged
    // below.
    val activeChallenges = loadTimeS.loadEach(dbLoadActiveChallenges)
    val availableChallenges = loadTimeS.loadEach(dbLoadAvailableChallenges)
    val pastChallenges = loadTimeS.loadEach(dbLoadPastChallenges)
    val activeCompetitions = loadTimeS.loadEach(dbLoadActiveCompetitions)
    val newestCompetitionDetails = loadTimeS.loadEach { dbLoadNewestCompetitionDetails(it).orEmptyWhenMissing() }
    // The null start lets details emit, as an empty Optional, before any challenge is chosen.
    val chosenChallengeIdS = eventS.ofType(Games.ChooseChallenge::class.java).map { it.challengeId }.startWithNull()
    // Reloads on a new chosen id or a new load time. With no id no db call runs, and an empty
    // Optional is emitted.
    val challengeDetails = Observables.combineLatest(chosenChallengeIdS, loadTimeS).loadEach { (id, time) ->
        id.value?.let { dbLoadChallengeDetails(it, time).orEmptyWhenMissing() } ?: Single.just(Optional<ChallengeDetails>(null))
    }

    // Call results are filtered down to failures here, while the loads' second streams are taken
    // as they come.
    val failureS = Observable.mergeArray(
        Observable.merge(joinCall.resultS, dropCall.resultS, leaveCall.resultS).ofType(Failure::class.java),
        activeChallenges.second,
        availableChallenges.second,
        pastChallenges.second,
        activeCompetitions.second,
        newestCompetitionDetails.second,
        challengeDetails.second
    )

    return ClubGamesAppOutput(
        activeChallenges.first,
        availableChallenges.first,
        pastChallenges.first,
        activeCompetitions.first,
        challengeDetails.first,
        newestCompetitionDetails.first,
        joinCall.inProgressS,
        dropCall.inProgressS,
        leaveCall.inProgressS
    ) to failureS
}
