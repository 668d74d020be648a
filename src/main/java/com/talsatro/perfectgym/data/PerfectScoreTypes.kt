/*
 * Models the perfect-score feature: the current month's points, the levels reached with promotion
 * and demotion dates, a local display setting and the feature's output streams.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.profile.perfectscore.PerfectScoreLevelType
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

/** Points earned in the current month. */
data class DbPerfectScore(val id: Long, val points: Int)

/** A level the user reached; demotionDate is null while it holds. */
data class DbPerfectScoreLevel(val id: Long, val type: PerfectScoreLevelType, val promotionDate: String, val demotionDate: String?)

/**
 * showCalculation defaults to false when nothing is stored.
 */
data class DbPerfectScoreSettings(val showCalculation: Boolean = false)

/**
 * The server reply wraps the score rows in one list.
 */
data class PerfectScoresResponse(val perfectScores: List<DbPerfectScore>)

/**
 * currentLevelS is Optional, so it is empty while no level is held; levelTypesS lists the level
 * types.
 */
data class PerfectScoreAppOutput(
    val levelTypesS: Observable<List<PerfectScoreLevelType>>,
    val currentMonthTotalS: Observable<Int>,
    val currentLevelS: Observable<Optional<DbPerfectScoreLevel>>,
    val settingsS: Observable<DbPerfectScoreSettings>,
    val isLoadingS: Observable<Boolean>,
    val dbChangeS: Observable<Unit>
)
