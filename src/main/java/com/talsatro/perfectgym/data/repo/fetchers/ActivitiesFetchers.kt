/*
 * Fetches timeline activities and tracking-service data as whole collections and saves each list
 * by id. After the saves, flatMap runs clearDeletedData, and the success result is emitted only
 * when that completes.
 */
package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.repo.TokenI
import com.talsatro.perfectgym.db.*
import io.reactivex.Observable
import io.reactivex.rxkotlin.Singles

// since = 0: whole collections, with what the server marked deleted, which then goes from the db.

fun activitiesFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchActivitiesResult> = {
    fetchWithToken { token ->
        Singles.zip(api.getTimelineActivities(token, 0L), api.getTimelineActivitiesStats(token, 0L)) { activities, stats ->
            db.saveAll(activities) { it.id }
            // clearDeletedData starts only after this zip function returns. It removes every
            // stored entity whose JSON is marked deleted, of any type, not only the ones saved
            // here.
            db.saveAll(stats) { it.id }
        }.flatMap { db.clearDeletedData().toSingleDefault(FetchActivitiesSuccess) }
    }
}

/**
 * Four requests are zipped, so nothing is saved unless all four succeed.
 */
fun trackingServicesFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchTrackingServicesResult> = {
    fetchWithToken { token ->
        Singles.zip(
            api.getTrackingServices(token, 0L),
            api.getTrackingServicesActivities(token, 0L),
            api.getTrackingServicesConnections(token, 0L),
            api.getActivitiesConfigurations(token, 0L)
        ) { services, activities, connections, configurations ->
            db.saveAll(services) { it.id }
            db.saveAll(activities) { it.id }
            db.saveAll(connections) { it.id }
            db.saveAll(configurations) { it.id }
        }.flatMap { db.clearDeletedData().toSingleDefault(FetchTrackingServicesSuccess) }
    }
}
