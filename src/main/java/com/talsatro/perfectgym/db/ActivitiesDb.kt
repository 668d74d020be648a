package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.DbActivityConfiguration
import com.talsatro.perfectgym.data.DbTimelineActivity
import com.talsatro.perfectgym.data.DbTimelineActivityStat
import com.talsatro.perfectgym.data.DbTrackingService
import com.talsatro.perfectgym.data.DbTrackingServiceActivity
import com.talsatro.perfectgym.data.DbTrackingServiceConnection
import com.talsatro.perfectgym.data.TimelineActivityWithStats
import com.talsatro.perfectgym.data.TrackingService
import com.talsatro.perfectgym.data.TrackingServiceWithConfigurations
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.Maybe
import io.reactivex.Single

/** Replaces every stored entity of this kind with items, in one transaction (a fetch of a whole collection). */
inline fun <reified T : Any> PerfectGymDb.replaceAll(items: List<T>, noinline id: (T) -> Any) = writableDatabase.run {
    beginTransaction()
    try {
        clear(T::class.java)
        saveAll(items, id)
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

/** Tracking services by name, each with the user's connection to it if any. */
fun PerfectGymDb.loadTrackingServices(): Single<List<TrackingService>> = Single.fromCallable { trackingServices() }

/** Empty when the tracking service is missing. */
fun PerfectGymDb.loadTrackingServiceWithConfigurations(id: Long): Maybe<TrackingServiceWithConfigurations> = Maybe.fromCallable {
    trackingServices().firstOrNull { it.id == id }?.let { withConfigurations(it) }
}

fun PerfectGymDb.loadTrackingServicesWithConfigurations(): Single<List<TrackingServiceWithConfigurations>> = Single.fromCallable {
    trackingServices().map { withConfigurations(it) }
}

private fun PerfectGymDb.trackingServices(): List<TrackingService> {
    val connections = loadAll<DbTrackingServiceConnection>().filter { !it.isDeleted }.associateBy { it.trackingServiceId }
    return loadAll<DbTrackingService>().filter { !it.isDeleted }.sortedBy { it.name }.map { TrackingService(it, connections[it.id]) }
}

private fun PerfectGymDb.withConfigurations(service: TrackingService) = TrackingServiceWithConfigurations(
    service,
    loadAll<DbTrackingServiceActivity>().filter { it.trackingServiceId == service.id && !it.isDeleted }.sortedBy { it.activityType },
    loadAll<DbActivityConfiguration>().filter { it.trackingServiceId == service.id && !it.isDeleted }.sortedBy { it.activityType }
)

/** Activities of the given types (all types when none is given), the newest first, with their stats. */
fun PerfectGymDb.loadActivities(types: List<String>): Single<List<TimelineActivityWithStats>> = Single.fromCallable {
    val stats = loadAll<DbTimelineActivityStat>().filter { !it.isDeleted }.groupBy { it.activityId }
    loadAll<DbTimelineActivity>()
        .filter { !it.isDeleted && (types.isEmpty() || it.type in types) }
        .sortedByDescending { it.startDate.toInstant() }
        .map { TimelineActivityWithStats(it, stats[it.id].orEmpty()) }
}

/** Empty when the activity is missing. */
fun PerfectGymDb.loadActivityDetails(id: Long): Maybe<TimelineActivityWithStats> = Maybe.fromCallable {
    loadAll<DbTimelineActivity>().firstOrNull { it.id == id && !it.isDeleted }?.let { activity ->
        TimelineActivityWithStats(activity, loadAll<DbTimelineActivityStat>().filter { it.activityId == id && !it.isDeleted })
    }
}
