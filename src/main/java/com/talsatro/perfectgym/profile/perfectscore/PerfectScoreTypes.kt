package com.talsatro.perfectgym.profile.perfectscore

import com.talsatro.perfectgym.data.*
import io.reactivex.Observable

data class PerfectScoreAppModelOutput(val output: PerfectScoreAppOutput, val commandS: Observable<AppCommand>)

/** Levels from the lowest; a level holds while the user earns its monthly points. */
enum class PerfectScoreLevelType(val monthlyNeededPoints: Int) {
    Green(0), Bronze(40), Silver(80), Gold(120), Platinum(160)
}
