/*
 * Retrofit getters for every synced table. Each returns the rows of one table as a list, apart
 * from getAccount, which returns a single object. Most take a since value. The last block also
 * takes one companyId, so it is requested once per company. The constants keep the query names in
 * one place for all these declarations.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.*
import io.reactivex.Single
import retrofit2.http.*

private const val AUTH = "Authorization"
/**
 * Query name sent by every incremental getter. Changing it changes every request below at once.
 */
private const val SINCE = "since"
/**
 * Query name for the per-company getters. Each of those takes a single Long, unlike
 * ClassesApi.getClasses, which repeats the same name once per company.
 */
private const val COMPANY = "companyId"

/** Sync getters: what changed since `since` (epoch millis; 0 = all); company data per companyId. */
interface DataApi {
    /**
     * The only getter that returns one object rather than a list. It has no since, so the whole
     * account is fetched each time.
     */
    @GET("data/account") fun getAccount(@Header(AUTH) token: String): Single<DbAccount>
    /**
     * Also without since, so the full settings list comes back on every call.
     */
    @GET("data/accountNotificationsSettings") fun getAccountNotificationsSettings(@Header(AUTH) token: String): Single<List<DbAccountNotificationsSettings>>
    /**
     * Each incremental getter takes its own since, so a caller can hold a separate sync point per
     * table.
     */
    @GET("data/accountProducts") fun getAccountProducts(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbAccountProduct>>
    @GET("data/bookings") fun getBookings(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbBooking>>
    /**
     * Challenge data is split over six getters: challenges, attendances, joins, participants,
     * progresses and tracking services. Each one is synced independently.
     */
    @GET("data/challenges") fun getChallenges(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbChallenge>>
    @GET("data/challengesAttendances") fun getChallengesAttendances(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbChallengeAttendance>>
    @GET("data/challengesJoins") fun getChallengesJoins(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbChallengeJoin>>
    @GET("data/challengesParticipants") fun getChallengesParticipants(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbChallengeParticipant>>
    @GET("data/challengesProgresses") fun getChallengesProgresses(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbChallengeProgress>>
    @GET("data/challengesTrackingServices") fun getChallengesTrackingServices(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbChallengeTrackingService>>
    /**
     * Three class-related tables. These are account-wide and are not scoped by company.
     */
    @GET("data/classesParticipants") fun getClassesParticipants(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbClassesParticipant>>
    @GET("data/classesRatings") fun getClassesRatings(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbClassesRating>>
    @GET("data/classesVisits") fun getClassesVisits(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbClassesVisit>>
    /**
     * The competition getters mirror the six challenge getters table for table and take the same
     * parameters.
     */
    @GET("data/competitions") fun getCompetitions(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbCompetition>>
    @GET("data/competitionsAttendances") fun getCompetitionsAttendances(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbCompetitionAttendance>>
    @GET("data/competitionsJoins") fun getCompetitionsJoins(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbCompetitionJoin>>
    @GET("data/competitionsParticipants") fun getCompetitionsParticipants(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbCompetitionParticipant>>
    @GET("data/competitionsProgresses") fun getCompetitionsProgresses(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbCompetitionProgress>>
    @GET("data/competitionsTrackingServices") fun getCompetitionsTrackingServices(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbCompetitionTrackingService>>
    /**
     * Contract charges are synced account-wide. Filtering by contract happens on the client, as in
     * the account model.
     */
    @GET("data/contractCharges") fun getContractCharges(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbContractCharge>>
    /**
     * The three favourites tables are fetched incrementally. ClubsApi and ClassesApi only change
     * favourites and do not return the updated lists.
     */
    @GET("data/favouriteClassesTypes") fun getFavouriteClassesTypes(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbFavouriteClassType>>
    @GET("data/favouriteClubs") fun getFavouriteClubs(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbFavouriteClub>>
    @GET("data/favouriteTrainers") fun getFavouriteTrainers(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbFavouriteTrainer>>
    @GET("data/featureSettings") fun getFeatureSettings(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbFeatureSetting>>
    @GET("data/paymentPlans") fun getPaymentPlans(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbPaymentPlan>>
    /**
     * Like the account and notification settings, perfect scores take no since and are fetched
     * whole on every call.
     */
    @GET("data/perfectScores") fun getPerfectScores(@Header(AUTH) token: String): Single<List<DbPerfectScore>>
    @GET("data/perfectScoreLevels") fun getPerfectScoreLevels(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbPerfectScoreLevel>>
    /**
     * Four product tables, each with its own sync point.
     */
    @GET("data/products") fun getProducts(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbProduct>>
    @GET("data/productsCategories") fun getProductsCategories(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbProductCategory>>
    @GET("data/productProductCategories") fun getProductProductCategories(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbProductProductCategory>>
    @GET("data/productsClubs") fun getProductsClubs(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbProductClub>>
    @GET("data/pushNotifications") fun getPushNotifications(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbPushNotification>>
    /**
     * Three referral tables. Creating a referral is done through GoalApi.generateReferral.
     */
    @GET("data/referrals") fun getReferrals(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbReferral>>
    @GET("data/referralsPrizes") fun getReferralsPrizes(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbReferralPrize>>
    @GET("data/referralsRules") fun getReferralsRules(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbReferralRule>>
    /**
     * Contract rows from this getter and the remote accounts from getRemoteAccounts below are
     * separate tables with separate since values.
     */
    @GET("data/remoteAccountContracts") fun getRemoteAccountContracts(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbRemoteAccountContract>>
    @GET("data/activitiesConfigurations") fun getActivitiesConfigurations(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbActivityConfiguration>>
    @GET("data/classesTags") fun getClassesTags(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbClassesTag>>
    @GET("data/classesTypesRatingSummaries") fun getClassesTypesRatingSummaries(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbClassesTypesRatingSummary>>
    @GET("data/classesTypeTags") fun getClassesTypeTags(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbClassesTypeTag>>
    /**
     * Clubs and companies are fetched for the account as a whole. Only the block starting at
     * getClassesTypes is split by company.
     */
    @GET("data/clubs") fun getClubs(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbClub>>
    @GET("data/companies") fun getCompanies(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbCompany>>
    @GET("data/goals") fun getGoals(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbGoal>>
    @GET("data/goalsProgresses") fun getGoalsProgresses(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbGoalProgress>>
    @GET("data/remoteAccounts") fun getRemoteAccounts(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbRemoteAccount>>
    /**
     * Timeline and tracking-service tables, five in all, each with its own since.
     */
    @GET("data/timelineActivities") fun getTimelineActivities(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbTimelineActivity>>
    @GET("data/timelineActivitiesStats") fun getTimelineActivitiesStats(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbTimelineActivityStat>>
    @GET("data/trackingServices") fun getTrackingServices(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbTrackingService>>
    @GET("data/trackingServicesActivities") fun getTrackingServicesActivities(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbTrackingServiceActivity>>
    @GET("data/trackingServicesConnections") fun getTrackingServicesConnections(@Header(AUTH) token: String, @Query(SINCE) since: Long): Single<List<DbTrackingServiceConnection>>
    /**
     * From here on, every getter takes companyId and then since, and Retrofit writes the query in
     * that order. For example, getTrainers(token, 5, 0) requests
     * data/trainers?companyId=5&since=0. With 3 companies, the 10 getters in this block mean 30
     * requests for one full pass.
     */
    @GET("data/classesTypes") fun getClassesTypes(@Header(AUTH) token: String, @Query(COMPANY) companyId: Long, @Query(SINCE) since: Long): Single<List<DbClassesType>>
    @GET("data/clubsLimits") fun getClubsLimits(@Header(AUTH) token: String, @Query(COMPANY) companyId: Long, @Query(SINCE) since: Long): Single<List<DbClubLimit>>
    @GET("data/clubsPhotos") fun getClubsPhotos(@Header(AUTH) token: String, @Query(COMPANY) companyId: Long, @Query(SINCE) since: Long): Single<List<DbClubPhoto>>
    @GET("data/contacts") fun getContacts(@Header(AUTH) token: String, @Query(COMPANY) companyId: Long, @Query(SINCE) since: Long): Single<List<DbContact>>
    @GET("data/equipment") fun getEquipment(@Header(AUTH) token: String, @Query(COMPANY) companyId: Long, @Query(SINCE) since: Long): Single<List<DbEquipment>>
    @GET("data/openingHours") fun getOpeningHours(@Header(AUTH) token: String, @Query(COMPANY) companyId: Long, @Query(SINCE) since: Long): Single<List<DbOpeningHours>>
    @GET("data/openingHoursExceptions") fun getOpeningHoursExceptions(@Header(AUTH) token: String, @Query(COMPANY) companyId: Long, @Query(SINCE) since: Long): Single<List<DbOpeningHoursException>>
    @GET("data/trainers") fun getTrainers(@Header(AUTH) token: String, @Query(COMPANY) companyId: Long, @Query(SINCE) since: Long): Single<List<DbTrainer>>
    @GET("data/trainersClubs") fun getTrainersClubs(@Header(AUTH) token: String, @Query(COMPANY) companyId: Long, @Query(SINCE) since: Long): Single<List<DbTrainerClub>>
    @GET("data/urls") fun getUrls(@Header(AUTH) token: String, @Query(COMPANY) companyId: Long, @Query(SINCE) since: Long): Single<List<DbUrl>>
}
