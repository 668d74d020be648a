package com.talsatro.perfectgym.data

/** What a sync of the selected membership brings, in the order getMembershipData asks for it. */
data class MembershipData(
    val accountProducts: List<DbAccountProduct> = emptyList(), val bookings: List<DbBooking> = emptyList(),
    val challenges: List<DbChallenge> = emptyList(),
    val challengesAttendances: List<DbChallengeAttendance> = emptyList(),
    val challengesJoins: List<DbChallengeJoin> = emptyList(),
    val challengesParticipants: List<DbChallengeParticipant> = emptyList(),
    val challengesProgresses: List<DbChallengeProgress> = emptyList(),
    val challengesTrackingServices: List<DbChallengeTrackingService> = emptyList(),
    val classesParticipants: List<DbClassesParticipant> = emptyList(),
    val classesRatings: List<DbClassesRating> = emptyList(),
    val classesVisits: List<DbClassesVisit> = emptyList(),
    val competitions: List<DbCompetition> = emptyList(),
    val competitionsAttendances: List<DbCompetitionAttendance> = emptyList(),
    val competitionsJoins: List<DbCompetitionJoin> = emptyList(),
    val competitionsParticipants: List<DbCompetitionParticipant> = emptyList(),
    val competitionsProgresses: List<DbCompetitionProgress> = emptyList(),
    val competitionsTrackingServices: List<DbCompetitionTrackingService> = emptyList(),
    val contractCharges: List<DbContractCharge> = emptyList(),
    val favouriteClassesTypes: List<DbFavouriteClassType> = emptyList(),
    val favouriteClubs: List<DbFavouriteClub> = emptyList(),
    val favouriteTrainers: List<DbFavouriteTrainer> = emptyList(),
    val featureSettings: List<DbFeatureSetting> = emptyList(),
    val paymentPlans: List<DbPaymentPlan> = emptyList(),
    val perfectScores: List<DbPerfectScore> = emptyList(),
    val perfectScoreLevels: List<DbPerfectScoreLevel> = emptyList(),
    val products: List<DbProduct> = emptyList(),
    val productsCategories: List<DbProductCategory> = emptyList(),
    val productProductCategories: List<DbProductProductCategory> = emptyList(),
    val productsClubs: List<DbProductClub> = emptyList(),
    val pushNotifications: List<DbPushNotification> = emptyList(),
    val referrals: List<DbReferral> = emptyList(), val referralsPrizes: List<DbReferralPrize> = emptyList(),
    val referralsRules: List<DbReferralRule> = emptyList(),
    val remoteAccountContracts: List<DbRemoteAccountContract> = emptyList()
)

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

/** What a sync of one company's data brings. */
data class CompanyData(
    val classesTypes: List<DbClassesType> = emptyList(), val clubsLimits: List<DbClubLimit> = emptyList(),
    val clubsPhotos: List<DbClubPhoto> = emptyList(), val contacts: List<DbContact> = emptyList(),
    val equipment: List<DbEquipment> = emptyList(), val openingHours: List<DbOpeningHours> = emptyList(),
    val openingHoursExceptions: List<DbOpeningHoursException> = emptyList(),
    val trainers: List<DbTrainer> = emptyList(), val trainersClubs: List<DbTrainerClub> = emptyList(),
    val urls: List<DbUrl> = emptyList()
)

/**
 * The last sync time (epoch millis, 0 = never) of each kind, sent as `since`. One is stored for the
 * user's own data and one for each company's membership data.
 */
data class Timestamps(
    val accountProducts: Long = 0, val booking: Long = 0, val challenges: Long = 0,
    val challengesAttendances: Long = 0, val challengesJoins: Long = 0, val challengesParticipants: Long = 0,
    val challengesProgresses: Long = 0, val challengesTrackingServices: Long = 0,
    val classesParticipant: Long = 0, val classesRatings: Long = 0, val classesVisits: Long = 0,
    val competitions: Long = 0, val competitionsAttendances: Long = 0, val competitionsJoins: Long = 0,
    val competitionsParticipants: Long = 0, val competitionsProgresses: Long = 0,
    val competitionsTrackingServices: Long = 0, val contractCharges: Long = 0,
    val favouriteClasses: Long = 0, val favouriteClubs: Long = 0, val favouriteTrainers: Long = 0,
    val featureSettings: Long = 0, val remotePaymentPlans: Long = 0, val perfectScoreLevels: Long = 0,
    val products: Long = 0, val productsCategories: Long = 0, val productProductCategories: Long = 0,
    val productsClubs: Long = 0, val notifications: Long = 0, val referrals: Long = 0,
    val referralsPrizes: Long = 0, val referralsRules: Long = 0, val remoteAccountContracts: Long = 0,
    val activityConfiguration: Long = 0, val classTag: Long = 0, val classesTypesRatingSummaries: Long = 0,
    val classTypeTag: Long = 0, val club: Long = 0, val companies: Long = 0, val goals: Long = 0,
    val goalsProgresses: Long = 0, val remoteAccounts: Long = 0, val timelineActivity: Long = 0,
    val timelineActivityStat: Long = 0, val trackingService: Long = 0, val trackingServiceActivity: Long = 0,
    val trackingServiceConnection: Long = 0
)

/** The last sync time (epoch millis) of each kind of one company's data; one stored per company. */
data class CompanyTimestamps(
    val classType: Long = 0, val clubLimit: Long = 0, val clubPhoto: Long = 0, val contact: Long = 0,
    val equipment: Long = 0, val openingHours: Long = 0, val openingHoursExceptions: Long = 0,
    val trainer: Long = 0, val trainerClub: Long = 0, val url: Long = 0
)

/** Timestamps whose every field is t: what a successful sync started at t stores. */
fun syncedTimestamps(t: Long) = Timestamps(t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t, t)

fun syncedCompanyTimestamps(t: Long) = CompanyTimestamps(t, t, t, t, t, t, t, t, t, t)
