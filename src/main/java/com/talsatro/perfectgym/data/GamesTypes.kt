/*
 * Models club games, challenges and competitions, as two parallel sets of db rows (game,
 * attendance, join, participant, progress and tracking-service link), each keyed to its game by id
 * and carrying an isDeleted flag. Views built from these rows split challenges into active
 * (joined), available (with tracking service ids) and past, and give per-game details with
 * participants, progress and start and end state. Join replies carry no data, and
 * ClubGamesAppOutput exposes the lists, the details and the in-progress flags of join, drop and
 * leave.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

// Club games. Joins and attendances (standings) are the user's own, participants everyone's.
data class DbChallenge(val id: Long, val name: String, val startDate: String, val endDate: String, val isDeleted: Boolean = false)

/**
 * The user's own standing in one challenge, found by challengeId.
 */
data class DbChallengeAttendance(val id: Long, val challengeId: Long, val isDeleted: Boolean = false)

data class DbChallengeJoin(val id: Long, val challengeId: Long, val isDeleted: Boolean = false)

/**
 * position is this participant's place among everyone in the challenge.
 */
data class DbChallengeParticipant(val id: Long, val challengeId: Long, val position: Int, val isDeleted: Boolean = false)

/**
 * One row per progress entry, dated by an ISO date string.
 */
data class DbChallengeProgress(val id: Long, val challengeId: Long, val date: String, val isDeleted: Boolean = false)

/**
 * Links a challenge to a tracking service; AvailableChallenge and ChallengeDetails carry these
 * links as trackingServiceIds.
 */
data class DbChallengeTrackingService(val id: Long, val challengeId: Long, val trackingServiceId: Long, val isDeleted: Boolean = false)

data class DbCompetition(val id: Long, val name: String, val startDate: String, val endDate: String, val isDeleted: Boolean = false)

data class DbCompetitionAttendance(val id: Long, val competitionId: Long, val isDeleted: Boolean = false)

data class DbCompetitionJoin(val id: Long, val competitionId: Long, val isDeleted: Boolean = false)

data class DbCompetitionParticipant(val id: Long, val competitionId: Long, val position: Int, val isDeleted: Boolean = false)

data class DbCompetitionProgress(val id: Long, val competitionId: Long, val date: String, val isDeleted: Boolean = false)

data class DbCompetitionTrackingService(val id: Long, val competitionId: Long, val trackingServiceId: Long, val isDeleted: Boolean = false)

/**
 * An active challenge always has a join, while its attendance may be null.
 */
data class ActiveChallenge(val challenge: DbChallenge, val join: DbChallengeJoin, val attendance: DbChallengeAttendance?)

data class AvailableChallenge(val challenge: DbChallenge, val trackingServiceIds: List<Long>)

data class PastChallenge(val challenge: DbChallenge, val attendance: DbChallengeAttendance?)

/**
 * join and attendance are null when the user has none; isStarted and isEnded are not fields of
 * DbChallenge and are supplied with the details.
 */
data class ChallengeDetails(
    val challenge: DbChallenge,
    val join: DbChallengeJoin?,
    val attendance: DbChallengeAttendance?,
    val participants: List<DbChallengeParticipant>,
    val progresses: List<DbChallengeProgress>,
    val trackingServiceIds: List<Long>,
    val isStarted: Boolean,
    val isEnded: Boolean
)

/**
 * Like ChallengeDetails but with no isStarted flag.
 */
data class CompetitionDetails(
    val competition: DbCompetition,
    val join: DbCompetitionJoin?,
    val attendance: DbCompetitionAttendance?,
    val participants: List<DbCompetitionParticipant>,
    val progresses: List<DbCompetitionProgress>,
    val trackingServiceIds: List<Long>,
    val isEnded: Boolean
)

/**
 * Has no fields, since a join carries nothing back.
 */
class JoinChallengeResponse

class JoinCompetitionResponse

/**
 * Competitions are listed as bare rows and only the newest one has a details stream; challenge
 * details are Optional and may be empty.
 */
data class ClubGamesAppOutput(
    val activeChallengesS: Observable<List<ActiveChallenge>>,
    val availableChallengesS: Observable<List<AvailableChallenge>>,
    val pastChallengesS: Observable<List<PastChallenge>>,
    val activeCompetitionsS: Observable<List<DbCompetition>>,
    val challengeDetailsS: Observable<Optional<ChallengeDetails>>,
    val newestCompetitionDetailsS: Observable<Optional<CompetitionDetails>>,
    val joinGameInProgressS: Observable<Boolean>,
    val dropChallengeInProgressS: Observable<Boolean>,
    val leaveCompetitionInProgressS: Observable<Boolean>
)
