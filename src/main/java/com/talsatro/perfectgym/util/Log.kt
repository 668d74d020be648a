/*
 * Logging helpers that write everything under one app tag, with the caller's tag going into the
 * message.
 */
package com.talsatro.perfectgym.util

import android.util.Log
import io.reactivex.Observable

enum class LogLevel(val priority: Int) { VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), ERROR(Log.ERROR) }

private const val TAG = "PerfectGym"

fun logError(tag: String, throwable: Throwable) {
    Log.e(TAG, tag, throwable)
}

/**
 * doOnEach logs errors and completion as well as values, at the chosen priority.
 */
fun <T> Observable<T>.logAny(tag: String, level: LogLevel = LogLevel.DEBUG): Observable<T> =
    doOnEach { Log.println(level.priority, TAG, "$tag: $it") }

fun <T> Observable<T>.logOnNext(tag: String): Observable<T> = doOnNext { Log.d(TAG, "$tag: $it") }
