/*
 * Results of loading and saving perfect score data. Each operation has its own interface, with a
 * success that holds the loaded database values and a failure built from one throwable.
 */
package com.talsatro.perfectgym.appresult

import com.talsatro.perfectgym.data.*

interface LoadPerfectScoreResult
data class LoadPerfectScoreSuccess(val perfectScores: List<DbPerfectScore>) : LoadPerfectScoreResult
/**
 * The failure message is taken from throwable.message, so it may be null, and no code is passed.
 */
class LoadPerfectScoreFailure(throwable: Throwable) : Failure(throwable.message, throwable), LoadPerfectScoreResult

interface LoadPerfectScoreLevelsResult
data class LoadPerfectScoreLevelsSuccess(val levels: List<DbPerfectScoreLevel>) : LoadPerfectScoreLevelsResult
class LoadPerfectScoreLevelsFailure(throwable: Throwable) : Failure(throwable.message, throwable), LoadPerfectScoreLevelsResult

interface LoadPerfectScoreSettingsResult
data class LoadPerfectScoreSettingsSuccess(val perfectScoreSettings: DbPerfectScoreSettings) : LoadPerfectScoreSettingsResult
class LoadPerfectScoreSettingsFailure(throwable: Throwable) : Failure(throwable.message, throwable), LoadPerfectScoreSettingsResult

interface SavePerfectScoreSettingsResult
/**
 * A save returns nothing, so its success is a singleton.
 */
object SavePerfectScoreSettingsSuccess : SavePerfectScoreSettingsResult
class SavePerfectScoreSettingsFailure(throwable: Throwable) : Failure(throwable.message, throwable), SavePerfectScoreSettingsResult
