/*
 * Reads perfect-score entities and stores the single settings record, each wrapped so the work
 * runs on subscription.
 */
package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.*
import io.reactivex.*

fun PerfectGymDb.loadPerfectScores(): Single<List<DbPerfectScore>> = Single.fromCallable { loadAll<DbPerfectScore>() }

fun PerfectGymDb.loadPerfectScoreLevels(): Single<List<DbPerfectScoreLevel>> = Single.fromCallable { loadAll<DbPerfectScoreLevel>() }

/**
 * When nothing is stored, a default-constructed settings object is returned.
 */
fun PerfectGymDb.loadPerfectScoreSettings(): Single<DbPerfectScoreSettings> =
    Single.fromCallable { loadAll<DbPerfectScoreSettings>().firstOrNull() ?: DbPerfectScoreSettings() }

/**
 * The fixed id 1 means each save replaces the one settings row.
 */
fun PerfectGymDb.savePerfectScoreSettings(settings: DbPerfectScoreSettings): Completable =
    Completable.fromAction { saveAll(listOf(settings)) { 1 } }
