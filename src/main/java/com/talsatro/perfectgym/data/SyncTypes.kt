package com.talsatro.perfectgym.data

/** What a sync of the selected membership brings: one list per getter (the save needs no names). */
class MembershipData(vararg val lists: List<Any>)

/** What a sync of the user's own data brings, with or without a membership. */
data class NoMembershipData(
    val activitiesConfigurations: List<DbActivityConfiguration> = emptyList(),
    val challengesTrackingServices: List<DbChallengeTrackingService> = emptyList(),
    val classesTags: List<DbClassesTag> = emptyList(),
    val classesTypesRatingSummaries: List<DbClassesTypesRatingSummary> = emptyList(),
    val classesTypesTags: List<DbClassesTypeTag> = emptyList(), val clubs: List<DbClub> = emptyList(),
    val companies: List<DbCompany> = emptyList(), val goals: List<DbGoal> = emptyList(),
    val goalsProgresses: List<DbGoalProgress> = emptyList(),
    val remoteAccounts: List<DbRemoteAccount> = emptyList(),
    val timelineActivities: List<DbTimelineActivity> = emptyList(),
    val timelineActivityStats: List<DbTimelineActivityStat> = emptyList(),
    val trackingServices: List<DbTrackingService> = emptyList(),
    val trackingServicesActivities: List<DbTrackingServiceActivity> = emptyList(),
    val trackingServicesConnections: List<DbTrackingServiceConnection> = emptyList()
)

/** What a sync of one company's data brings: one list per getter, as MembershipData. */
class CompanyData(vararg val lists: List<Any>)

/** The start (epoch millis) of the last successful sync under id: "user", "membership<company id>", "company<...>". */
data class DbSyncTime(val id: String, val time: Long)

/** The `since` of each getter of a sync: its one stored sync time t (0 = never). */
class Timestamps(t: Long) {
    val accountProducts = t
    val booking = t
    val challenges = t
    val challengesAttendances = t
    val challengesJoins = t
    val challengesParticipants = t
    val challengesProgresses = t
    val challengesTrackingServices = t
    val classesParticipant = t
    val classesRatings = t
    val classesVisits = t
    val competitions = t
    val competitionsAttendances = t
    val competitionsJoins = t
    val competitionsParticipants = t
    val competitionsProgresses = t
    val competitionsTrackingServices = t
    val contractCharges = t
    val favouriteClasses = t
    val favouriteClubs = t
    val favouriteTrainers = t
    val featureSettings = t
    val remotePaymentPlans = t
    val perfectScoreLevels = t
    val products = t
    val productsCategories = t
    val productProductCategories = t
    val productsClubs = t
    val notifications = t
    val referrals = t
    val referralsPrizes = t
    val referralsRules = t
    val remoteAccountContracts = t
    val activityConfiguration = t
    val classTag = t
    val classesTypesRatingSummaries = t
    val classTypeTag = t
    val club = t
    val companies = t
    val goals = t
    val goalsProgresses = t
    val remoteAccounts = t
    val timelineActivity = t
    val timelineActivityStat = t
    val trackingService = t
    val trackingServiceActivity = t
    val trackingServiceConnection = t
}

class CompanyTimestamps(t: Long) {
    val classType = t
    val clubLimit = t
    val clubPhoto = t
    val contact = t
    val equipment = t
    val openingHours = t
    val openingHoursExceptions = t
    val trainer = t
    val trainerClub = t
    val url = t
}
