package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.FetchActivitiesResult
import com.talsatro.perfectgym.appresult.FetchActivitiesSuccess
import com.talsatro.perfectgym.appresult.FetchTrackingServicesResult
import com.talsatro.perfectgym.appresult.FetchTrackingServicesSuccess
import com.talsatro.perfectgym.data.repo.TokenI
import com.talsatro.perfectgym.db.PerfectGymDb
import com.talsatro.perfectgym.db.replaceAll
import io.reactivex.Observable
import io.reactivex.rxkotlin.Singles

// since = 0: these fetches get whole collections, which replace the stored ones (so what the
// server no longer has, e.g. a deleted activity or a dropped connection, goes too).

fun activitiesFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchActivitiesResult> = {
    fetchWithToken<FetchActivitiesResult> { token ->
        Singles.zip(api.getTimelineActivities(token, 0L), api.getTimelineActivitiesStats(token, 0L)) { activities, stats ->
            db.replaceAll(activities) { it.id }
            db.replaceAll(stats) { it.id }
            FetchActivitiesSuccess
        }
    }
}

fun trackingServicesFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchTrackingServicesResult> = {
    fetchWithToken<FetchTrackingServicesResult> { token ->
        Singles.zip(
            api.getTrackingServices(token, 0L),
            api.getTrackingServicesActivities(token, 0L),
            api.getTrackingServicesConnections(token, 0L),
            api.getActivitiesConfigurations(token, 0L)
        ) { services, activities, connections, configurations ->
            db.replaceAll(services) { it.id }
            db.replaceAll(activities) { it.id }
            db.replaceAll(connections) { it.id }
            db.replaceAll(configurations) { it.id }
            FetchTrackingServicesSuccess
        }
    }
}
