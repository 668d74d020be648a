/*
 * Debug actions travel inside AppEvent.Debug; the extensions pull them out of the event stream,
 * and pull fake user locations out of those actions.
 */
package com.talsatro.perfectgym.util

import android.location.Location
import com.talsatro.perfectgym.data.AppEvent
import io.reactivex.Observable

sealed class DebugAction {
    object UpdateAuth : DebugAction()
    object UpdateRemoteAccountDetails : DebugAction()
    object UpdateRemoteAccountPhoto : DebugAction()
    data class FakeUserLocation(val location: Location) : DebugAction()
}

/**
 * Events of every other kind are dropped.
 */
fun Observable<AppEvent>.toDebugActionS(): Observable<DebugAction> = ofType(AppEvent.Debug::class.java).map { it.action }

fun Observable<DebugAction>.toFakeUserLocationS(): Observable<Location> =
    ofType(DebugAction.FakeUserLocation::class.java).map { it.location }

enum class LifecycleCallbackType { CREATE, RESUME, PAUSE, DESTROY }
