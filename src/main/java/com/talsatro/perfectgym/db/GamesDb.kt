/*
 * Reads challenge and competition entities from the store and sorts them into active, available,
 * past and detail views, each measured against the currentTime passed in. Every function wraps its
 * reads in Single.fromCallable, so nothing is read until subscription, on whatever scheduler the
 * caller picks. Joins and attendances are loaded once per call, indexed by challenge id and then
 * looked up for each challenge. Dates are kept as text and parsed with toInstant for every
 * comparison and sort.
 */
package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.Single
import org.threeten.bp.Instant

// The sync removes what the server marked deleted, so the loads need not filter on isDeleted.

private fun PerfectGymDb.challengeJoins() = loadAll<DbChallengeJoin>().associateBy { it.challengeId }

/**
 * associateBy keeps the last entity for each challengeId, so if two rows share a challenge only
 * one of them is kept.
 */
private fun PerfectGymDb.challengeAttendances() = loadAll<DbChallengeAttendance>().associateBy { it.challengeId }

/**
 * The comparison is strict: an end date equal to currentTime is not after it, so a challenge
 * ending exactly now counts as past, not active.
 */
private fun String.isAfter(time: Instant) = toInstant().isAfter(time)

/**
 * Active means not yet ended and joined; mapNotNull drops challenges with no join, while the
 * attendance may be null. Sorted with the soonest end first.
 */
fun PerfectGymDb.loadActiveChallenges(currentTime: Instant): Single<List<ActiveChallenge>> = Single.fromCallable {
    val joins = challengeJoins()
    val attendances = challengeAttendances()
    loadAll<DbChallenge>().filter { it.endDate.isAfter(currentTime) }
        .mapNotNull { c -> joins[c.id]?.let { ActiveChallenge(c, it, attendances[c.id]) } }
        .sortedBy { it.challenge.endDate.toInstant() }
}

fun PerfectGymDb.loadAvailableChallenges(currentTime: Instant): Single<List<AvailableChallenge>> = Single.fromCallable {
    val joins = challengeJoins()
    val services = loadAll<DbChallengeTrackingService>().groupBy({ it.challengeId }, { it.trackingServiceId })
    // Available means not ended and not joined, whether or not it has started yet. A challenge
    // with no tracking-service rows gets an empty list through orEmpty.
    loadAll<DbChallenge>().filter { it.endDate.isAfter(currentTime) && it.id !in joins }
        .sortedBy { it.startDate.toInstant() }
        .map { AvailableChallenge(it, services[it.id].orEmpty()) }
}

fun PerfectGymDb.loadPastChallenges(currentTime: Instant): Single<List<PastChallenge>> = Single.fromCallable {
    val joins = challengeJoins()
    val attendances = challengeAttendances()
    // Past means ended (end at or before now) and joined, newest end first. An ended challenge
    // that was never joined appears in none of the three lists.
    loadAll<DbChallenge>().filter { !it.endDate.isAfter(currentTime) && it.id in joins }
        .sortedByDescending { it.endDate.toInstant() }
        .map { PastChallenge(it, attendances[it.id]) }
}

/**
 * A competition is active when it started at or before now and ends strictly after now. For
 * example, start 10:00 and end 12:00 is included at 10:00 but not at 12:00.
 */
fun PerfectGymDb.loadActiveCompetitions(currentTime: Instant): Single<List<DbCompetition>> = Single.fromCallable {
    loadAll<DbCompetition>()
        .filter { !it.startDate.isAfter(currentTime) && it.endDate.isAfter(currentTime) }
        .sortedByDescending { it.startDate.toInstant() }
}

/** Errors when the challenge is missing. */
fun PerfectGymDb.loadChallengeDetails(challengeId: Long, currentTime: Instant): Single<ChallengeDetails> = Single.fromCallable {
    // first throws NoSuchElementException when no challenge has the id, and fromCallable turns
    // that into the Single's error.
    val challenge = loadAll<DbChallenge>().first { it.id == challengeId }
    // The two booleans are whether it has started (start at or before now) and whether it has
    // ended (end at or before now). Participants are ordered by position and progress by date.
    ChallengeDetails(
        challenge,
        challengeJoins()[challengeId],
        challengeAttendances()[challengeId],
        loadAll<DbChallengeParticipant>().filter { it.challengeId == challengeId }.sortedBy { it.position },
        loadAll<DbChallengeProgress>().filter { it.challengeId == challengeId }.sortedBy { it.date.toInstant() },
        loadAll<DbChallengeTrackingService>().filter { it.challengeId == challengeId }.map { it.trackingServiceId },
        !challenge.startDate.isAfter(currentTime),
        !challenge.endDate.isAfter(currentTime)
    )
}

/** The competition started last; errors when none has started. */
fun PerfectGymDb.loadNewestCompetitionDetails(currentTime: Instant): Single<CompetitionDetails> = Single.fromCallable {
    // Among competitions that have started, the one with the latest start wins, even if it has
    // already ended. For example, with starts of last week, yesterday and tomorrow, yesterday's is
    // picked.
    val competition = loadAll<DbCompetition>().filter { !it.startDate.isAfter(currentTime) }.maxByOrNull { it.startDate.toInstant() }
        ?: throw NoSuchElementException()
    val id = competition.id
    // Join and attendance are the first stored match for the id, or null. The last flag tells
    // whether the competition has ended.
    CompetitionDetails(
        competition,
        loadAll<DbCompetitionJoin>().firstOrNull { it.competitionId == id },
        loadAll<DbCompetitionAttendance>().firstOrNull { it.competitionId == id },
        loadAll<DbCompetitionParticipant>().filter { it.competitionId == id }.sortedBy { it.position },
        loadAll<DbCompetitionProgress>().filter { it.competitionId == id }.sortedBy { it.date.toInstant() },
        loadAll<DbCompetitionTrackingService>().filter { it.competitionId == id }.map { it.trackingServiceId },
        !competition.endDate.isAfter(currentTime)
    )
}
