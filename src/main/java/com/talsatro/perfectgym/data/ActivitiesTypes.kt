package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

// Timeline activities: what the user's tracking services recorded, each with its stats.
data class DbTimelineActivity(
    val id: Long,
    val type: String,
    val name: String?,
    val startDate: String,
    val endDate: String?,
    val trackingServiceId: Long?,
    val isDeleted: Boolean = false
)

data class DbTimelineActivityStat(val id: Long, val activityId: Long, val type: String, val value: Double, val isDeleted: Boolean = false)

data class TimelineActivityWithStats(val activity: DbTimelineActivity, val stats: List<DbTimelineActivityStat>)

// Tracking services (integrations): an OAuth 2 service gives the authorizationUrl to open, an
// OAuth 1 service none (its page comes from requestToken). A connection is the user's link to one;
// each activity type a service records has the user's configuration: imported or not.
data class DbTrackingService(val id: Long, val name: String, val authorizationUrl: String?, val isDeleted: Boolean = false)

data class DbTrackingServiceActivity(val id: Long, val trackingServiceId: Long, val activityType: String, val isDeleted: Boolean = false)

data class DbTrackingServiceConnection(val id: Long, val trackingServiceId: Long, val isDeleted: Boolean = false)

data class DbActivityConfiguration(
    val id: Long,
    val trackingServiceId: Long,
    val activityType: String,
    val isEnabled: Boolean,
    val isDeleted: Boolean = false
)

data class TrackingService(val service: DbTrackingService, val connection: DbTrackingServiceConnection?) {
    val id: Long get() = service.id
    val isConnected: Boolean get() = connection != null
}

data class TrackingServiceWithConfigurations(
    val trackingService: TrackingService,
    val activities: List<DbTrackingServiceActivity>,
    val configurations: List<DbActivityConfiguration>
)

data class RequestTokenResponse(val authorizationUrl: String)

class ConnectIntegrationResponse

data class ActivitiesAppOutput(
    val selectedActivityTypesS: Observable<List<String>>,
    val activitiesS: Observable<List<TimelineActivityWithStats>>,
    val activityDetailsS: Observable<Optional<TimelineActivityWithStats>>,
    val deleteActivityInProgressS: Observable<Boolean>,
    val deleteActivityFailureS: Observable<Failure>,
    val dbChangedS: Observable<Unit>
)

data class IntegrationsAppOutput(
    val trackingServicesS: Observable<List<TrackingService>>,
    val trackingServiceDetailsS: Observable<Optional<TrackingServiceWithConfigurations>>,
    val connectIntegrationInProgressS: Observable<Boolean>,
    val disconnectIntegrationInProgressS: Observable<Boolean>,
    val switchConfigurationInProgressS: Observable<Boolean>,
    val dbChangeS: Observable<Unit>
)
