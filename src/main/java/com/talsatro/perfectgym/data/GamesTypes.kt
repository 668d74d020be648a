package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

// Club games: challenges and competitions. The joins, attendances (the user's standing) and
// progresses are the user's own; participants are everyone's standings; the tracking services are
// those whose activities count in the game (the user joins with one of them).
data class DbChallenge(
    val id: Long,
    val name: String,
    val description: String?,
    val startDate: String,
    val endDate: String,
    val isDeleted: Boolean = false
)

data class DbChallengeAttendance(val id: Long, val challengeId: Long, val position: Int?, val value: Double, val isDeleted: Boolean = false)

data class DbChallengeJoin(val id: Long, val challengeId: Long, val trackingServiceId: Long, val isDeleted: Boolean = false)

data class DbChallengeParticipant(val id: Long, val challengeId: Long, val name: String, val position: Int, val value: Double, val isDeleted: Boolean = false)

data class DbChallengeProgress(val id: Long, val challengeId: Long, val date: String, val value: Double, val isDeleted: Boolean = false)

data class DbChallengeTrackingService(val id: Long, val challengeId: Long, val trackingServiceId: Long, val isDeleted: Boolean = false)

data class DbCompetition(
    val id: Long,
    val name: String,
    val description: String?,
    val startDate: String,
    val endDate: String,
    val isDeleted: Boolean = false
)

data class DbCompetitionAttendance(val id: Long, val competitionId: Long, val position: Int?, val value: Double, val isDeleted: Boolean = false)

data class DbCompetitionJoin(val id: Long, val competitionId: Long, val trackingServiceId: Long, val isDeleted: Boolean = false)

data class DbCompetitionParticipant(val id: Long, val competitionId: Long, val name: String, val position: Int, val value: Double, val isDeleted: Boolean = false)

data class DbCompetitionProgress(val id: Long, val competitionId: Long, val date: String, val value: Double, val isDeleted: Boolean = false)

data class DbCompetitionTrackingService(val id: Long, val competitionId: Long, val trackingServiceId: Long, val isDeleted: Boolean = false)

/** A joined challenge not ended yet. */
data class ActiveChallenge(val challenge: DbChallenge, val join: DbChallengeJoin, val attendance: DbChallengeAttendance?)

/** A challenge not joined and not ended, with the tracking services it can be joined with. */
data class AvailableChallenge(val challenge: DbChallenge, val trackingServiceIds: List<Long>)

/** A joined challenge that has ended. */
data class PastChallenge(val challenge: DbChallenge, val attendance: DbChallengeAttendance?)

/** A challenge with everything its screen shows; isStarted and isEnded as of the time it was loaded for. */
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

data class CompetitionDetails(
    val competition: DbCompetition,
    val join: DbCompetitionJoin?,
    val attendance: DbCompetitionAttendance?,
    val participants: List<DbCompetitionParticipant>,
    val progresses: List<DbCompetitionProgress>,
    val trackingServiceIds: List<Long>,
    val isEnded: Boolean
)

class JoinChallengeResponse

class JoinCompetitionResponse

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
