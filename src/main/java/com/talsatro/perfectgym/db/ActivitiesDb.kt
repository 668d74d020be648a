/*
 * Loads tracking services and timeline activities from the db and joins them in memory with their
 * connections, activities, configurations and stats. The single-item loaders build the whole
 * joined list and then pick one id from it.
 */
package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.*

// The sync and the fetchers delete what the server marked deleted (isDeleted).

fun PerfectGymDb.loadTrackingServices(): Single<List<TrackingService>> = Single.fromCallable {
    // associateBy keeps one connection per service: when several share a trackingServiceId, the
    // last one loaded wins. A service with no connection gets null.
    val connections = loadAll<DbTrackingServiceConnection>().associateBy { it.trackingServiceId }
    loadAll<DbTrackingService>().sortedBy { it.name }.map { TrackingService(it, connections[it.id]) }
}

fun PerfectGymDb.loadTrackingServiceWithConfigurations(id: Long): Maybe<TrackingServiceWithConfigurations> =
    loadTrackingServicesWithConfigurations().flattenAsObservable { it }.filter { it.trackingService.service.id == id }.firstElement()

fun PerfectGymDb.loadTrackingServicesWithConfigurations(): Single<List<TrackingServiceWithConfigurations>> =
    loadTrackingServices().map { services ->
        val activities = loadAll<DbTrackingServiceActivity>().sortedBy { it.activityType }.groupBy { it.trackingServiceId }
        val configurations = loadAll<DbActivityConfiguration>().sortedBy { it.activityType }.groupBy { it.trackingServiceId }
        services.map { TrackingServiceWithConfigurations(it, activities[it.service.id].orEmpty(), configurations[it.service.id].orEmpty()) }
    }

/**
 * An empty types list means every type; otherwise only the listed types pass. Results are ordered
 * by start, newest first.
 */
fun PerfectGymDb.loadActivities(types: List<String>): Single<List<TimelineActivityWithStats>> = Single.fromCallable {
    val stats = loadAll<DbTimelineActivityStat>().groupBy { it.activityId }
    loadAll<DbTimelineActivity>()
        .filter { types.isEmpty() || it.type in types }
        .sortedByDescending { it.startDate.toInstant() }
        .map { TimelineActivityWithStats(it, stats[it.id].orEmpty()) }
}

/**
 * When no activity has this id, the Maybe completes empty.
 */
fun PerfectGymDb.loadActivityDetails(id: Long): Maybe<TimelineActivityWithStats> =
    loadActivities(emptyList()).flattenAsObservable { it }.filter { it.activity.id == id }.firstElement()
