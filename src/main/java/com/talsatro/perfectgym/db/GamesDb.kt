package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.ActiveChallenge
import com.talsatro.perfectgym.data.AvailableChallenge
import com.talsatro.perfectgym.data.ChallengeDetails
import com.talsatro.perfectgym.data.CompetitionDetails
import com.talsatro.perfectgym.data.DbChallenge
import com.talsatro.perfectgym.data.DbChallengeAttendance
import com.talsatro.perfectgym.data.DbChallengeJoin
import com.talsatro.perfectgym.data.DbChallengeParticipant
import com.talsatro.perfectgym.data.DbChallengeProgress
import com.talsatro.perfectgym.data.DbChallengeTrackingService
import com.talsatro.perfectgym.data.DbCompetition
import com.talsatro.perfectgym.data.DbCompetitionAttendance
import com.talsatro.perfectgym.data.DbCompetitionJoin
import com.talsatro.perfectgym.data.DbCompetitionParticipant
import com.talsatro.perfectgym.data.DbCompetitionProgress
import com.talsatro.perfectgym.data.DbCompetitionTrackingService
import com.talsatro.perfectgym.data.PastChallenge
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.Single
import org.threeten.bp.Instant

private fun PerfectGymDb.challenges() = loadAll<DbChallenge>().filter { !it.isDeleted }

private fun PerfectGymDb.challengeJoins() = loadAll<DbChallengeJoin>().filter { !it.isDeleted }.associateBy { it.challengeId }

private fun PerfectGymDb.challengeAttendances() = loadAll<DbChallengeAttendance>().filter { !it.isDeleted }.associateBy { it.challengeId }

private fun DbChallenge.isEnded(now: Instant) = !endDate.toInstant().isAfter(now)

/** Joined challenges not ended at currentTime, the soonest to end first. */
fun PerfectGymDb.loadActiveChallenges(currentTime: Instant): Single<List<ActiveChallenge>> = Single.fromCallable {
    val joins = challengeJoins()
    val attendances = challengeAttendances()
    challenges().filter { !it.isEnded(currentTime) }
        .mapNotNull { c -> joins[c.id]?.let { ActiveChallenge(c, it, attendances[c.id]) } }
        .sortedBy { it.challenge.endDate.toInstant() }
}

/** Challenges not joined and not ended at currentTime, the soonest to start first. */
fun PerfectGymDb.loadAvailableChallenges(currentTime: Instant): Single<List<AvailableChallenge>> = Single.fromCallable {
    val joins = challengeJoins()
    val services = loadAll<DbChallengeTrackingService>().filter { !it.isDeleted }.groupBy({ it.challengeId }, { it.trackingServiceId })
    challenges().filter { !it.isEnded(currentTime) && it.id !in joins }
        .sortedBy { it.startDate.toInstant() }
        .map { AvailableChallenge(it, services[it.id].orEmpty()) }
}

/** Joined challenges ended by currentTime, the latest to end first. */
fun PerfectGymDb.loadPastChallenges(currentTime: Instant): Single<List<PastChallenge>> = Single.fromCallable {
    val joins = challengeJoins()
    val attendances = challengeAttendances()
    challenges().filter { it.isEnded(currentTime) && it.id in joins }
        .sortedByDescending { it.endDate.toInstant() }
        .map { PastChallenge(it, attendances[it.id]) }
}

/** Competitions running at currentTime, the newest first. */
fun PerfectGymDb.loadActiveCompetitions(currentTime: Instant): Single<List<DbCompetition>> = Single.fromCallable {
    loadAll<DbCompetition>()
        .filter { !it.isDeleted && !it.startDate.toInstant().isAfter(currentTime) && it.endDate.toInstant().isAfter(currentTime) }
        .sortedByDescending { it.startDate.toInstant() }
}

/** Errors when the challenge is missing. */
fun PerfectGymDb.loadChallengeDetails(challengeId: Long, currentTime: Instant): Single<ChallengeDetails> = Single.fromCallable {
    val challenge = challenges().firstOrNull { it.id == challengeId } ?: throw NoSuchElementException("Challenge $challengeId not found")
    ChallengeDetails(
        challenge,
        challengeJoins()[challengeId],
        challengeAttendances()[challengeId],
        loadAll<DbChallengeParticipant>().filter { it.challengeId == challengeId && !it.isDeleted }.sortedBy { it.position },
        loadAll<DbChallengeProgress>().filter { it.challengeId == challengeId && !it.isDeleted }.sortedBy { it.date.toInstant() },
        loadAll<DbChallengeTrackingService>().filter { it.challengeId == challengeId && !it.isDeleted }.map { it.trackingServiceId },
        !challenge.startDate.toInstant().isAfter(currentTime),
        challenge.isEnded(currentTime)
    )
}

/** The competition started last by currentTime; errors when none has started. */
fun PerfectGymDb.loadNewestCompetitionDetails(currentTime: Instant): Single<CompetitionDetails> = Single.fromCallable {
    val competition = loadAll<DbCompetition>()
        .filter { !it.isDeleted && !it.startDate.toInstant().isAfter(currentTime) }
        .maxByOrNull { it.startDate.toInstant() } ?: throw NoSuchElementException("No competition")
    val id = competition.id
    CompetitionDetails(
        competition,
        loadAll<DbCompetitionJoin>().firstOrNull { it.competitionId == id && !it.isDeleted },
        loadAll<DbCompetitionAttendance>().firstOrNull { it.competitionId == id && !it.isDeleted },
        loadAll<DbCompetitionParticipant>().filter { it.competitionId == id && !it.isDeleted }.sortedBy { it.position },
        loadAll<DbCompetitionProgress>().filter { it.competitionId == id && !it.isDeleted }.sortedBy { it.date.toInstant() },
        loadAll<DbCompetitionTrackingService>().filter { it.competitionId == id && !it.isDeleted }.map { it.trackingServiceId },
        !competition.endDate.toInstant().isAfter(currentTime)
    )
}
