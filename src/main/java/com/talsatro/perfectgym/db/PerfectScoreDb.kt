package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.DbPerfectScore
import com.talsatro.perfectgym.data.DbPerfectScoreLevel
import com.talsatro.perfectgym.data.DbPerfectScoreSettings
import io.reactivex.Completable
import io.reactivex.Single

fun PerfectGymDb.loadPerfectScores(): Single<List<DbPerfectScore>> = Single.fromCallable { loadAll<DbPerfectScore>() }

fun PerfectGymDb.loadPerfectScoreLevels(): Single<List<DbPerfectScoreLevel>> = Single.fromCallable { loadAll<DbPerfectScoreLevel>() }

fun PerfectGymDb.loadPerfectScoreSettings(): Single<DbPerfectScoreSettings> =
    Single.fromCallable { loadAll<DbPerfectScoreSettings>().firstOrNull() ?: DbPerfectScoreSettings() }

fun PerfectGymDb.savePerfectScoreSettings(settings: DbPerfectScoreSettings): Completable =
    Completable.fromAction { saveAll(listOf(settings)) { 1 } }
