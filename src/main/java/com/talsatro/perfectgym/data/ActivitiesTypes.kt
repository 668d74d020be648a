/*
 * Defines data types for the activity timeline and for tracking-service integrations, plus the
 * outputs of those two models. The Db types carry an isDeleted flag that defaults to false. The
 * plain types pair the Db types up: an activity with its stats, a service with its possible
 * connection, and a service with its activities and per-type configurations.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

data class DbTimelineActivity(val id: Long, val type: String, val name: String?, val startDate: String, val isDeleted: Boolean = false)

/**
 * activityId ties a stat to its DbTimelineActivity.
 */
data class DbTimelineActivityStat(val id: Long, val activityId: Long, val isDeleted: Boolean = false)

data class TimelineActivityWithStats(val activity: DbTimelineActivity, val stats: List<DbTimelineActivityStat>)

// Tracking services (integrations): an OAuth 1 service has no authorizationUrl (requestToken gives
// it). Each activity type a service records has the user's configuration: imported or not.
data class DbTrackingService(val id: Long, val name: String, val authorizationUrl: String?, val isDeleted: Boolean = false)

data class DbTrackingServiceActivity(val id: Long, val trackingServiceId: Long, val activityType: String, val isDeleted: Boolean = false)

/**
 * A stored connection links to its service by trackingServiceId.
 */
data class DbTrackingServiceConnection(val id: Long, val trackingServiceId: Long, val isDeleted: Boolean = false)

data class DbActivityConfiguration(
    val id: Long,
    val trackingServiceId: Long,
    val activityType: String,
    val isEnabled: Boolean,
    val isDeleted: Boolean = false
)

/**
 * A null connection means that no connection is stored for the service.
 */
data class TrackingService(val service: DbTrackingService, val connection: DbTrackingServiceConnection?)

data class TrackingServiceWithConfigurations(
    val trackingService: TrackingService,
    val activities: List<DbTrackingServiceActivity>,
    val configurations: List<DbActivityConfiguration>
)

/**
 * Answers RequestToken, supplying the authorization URL that an OAuth 1 service's
 * DbTrackingService lacks.
 */
data class RequestTokenResponse(val authorizationUrl: String)

class ConnectIntegrationResponse

/**
 * selectedActivityTypesS is what SaveSelectedActivityTypes stores. Delete failures come as their
 * own stream, not as commands.
 */
data class ActivitiesAppOutput(
    val selectedActivityTypesS: Observable<List<String>>,
    val activitiesS: Observable<List<TimelineActivityWithStats>>,
    val activityDetailsS: Observable<Optional<TimelineActivityWithStats>>,
    val deleteActivityInProgressS: Observable<Boolean>,
    val deleteActivityFailureS: Observable<Failure>,
    val dbChangedS: Observable<Unit>
)

/**
 * Each integration action has its own progress flag.
 */
data class IntegrationsAppOutput(
    val trackingServicesS: Observable<List<TrackingService>>,
    val trackingServiceDetailsS: Observable<Optional<TrackingServiceWithConfigurations>>,
    val connectIntegrationInProgressS: Observable<Boolean>,
    val disconnectIntegrationInProgressS: Observable<Boolean>,
    val switchConfigurationInProgressS: Observable<Boolean>,
    val dbChangeS: Observable<Unit>
)
