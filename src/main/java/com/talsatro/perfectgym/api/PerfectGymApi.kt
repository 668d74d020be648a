/*
 * Builds three whole snapshots of server data, for the membership, the non-membership and one
 * company's data. Each snapshot zips many single-table requests, each given its own field of the
 * timestamps object, and maps the results by position into one data object. Without a token, each
 * one returns a default empty object and sends no requests. PerfectGymApi at the end joins the
 * per-feature interfaces that declare these requests, so the extension functions here can call all
 * of them.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.CompanyData
import com.talsatro.perfectgym.data.CompanyTimestamps
import com.talsatro.perfectgym.data.DbActivityConfiguration
import com.talsatro.perfectgym.data.DbChallengeTrackingService
import com.talsatro.perfectgym.data.DbClassesTag
import com.talsatro.perfectgym.data.DbClassesTypeTag
import com.talsatro.perfectgym.data.DbClassesTypesRatingSummary
import com.talsatro.perfectgym.data.DbClub
import com.talsatro.perfectgym.data.DbCompany
import com.talsatro.perfectgym.data.DbGoal
import com.talsatro.perfectgym.data.DbGoalProgress
import com.talsatro.perfectgym.data.DbRemoteAccount
import com.talsatro.perfectgym.data.DbTimelineActivity
import com.talsatro.perfectgym.data.DbTimelineActivityStat
import com.talsatro.perfectgym.data.DbTrackingService
import com.talsatro.perfectgym.data.DbTrackingServiceActivity
import com.talsatro.perfectgym.data.DbTrackingServiceConnection
import com.talsatro.perfectgym.data.MembershipData
import com.talsatro.perfectgym.data.NoMembershipData
import com.talsatro.perfectgym.data.Timestamps

import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * The zipper gets the results in the order of the request list, so list[i] is the result of the
 * i-th request and is passed to the i-th MembershipData parameter; for example list[0] is the
 * account products and list[33] the remote account contracts. Adding, removing or moving a request
 * means changing the matching index and parameter. The casts to List<Nothing> are unchecked:
 * List<Nothing> fits any list parameter and generics are erased, so a wrong order fails only when
 * an element is used. If any request fails, the zipped Single fails with that error and no partial
 * data is returned. getPerfectScores is the only request here called without a timestamp.
 */
fun PerfectGymApi.getMembershipData(token: String?, timestamps: Timestamps): Single<MembershipData> =
        when {
            // With no token nothing is requested and the model gets an empty MembershipData.
            token == null -> Single.just(MembershipData())
            else -> Single.zip(listOf(
                    getAccountProducts(token, timestamps.accountProducts),
                    getBookings(token, timestamps.booking),
                    getChallenges(token, timestamps.challenges),
                    getChallengesAttendances(token, timestamps.challengesAttendances),
                    getChallengesJoins(token, timestamps.challengesJoins),
                    getChallengesParticipants(token, timestamps.challengesParticipants),
                    getChallengesProgresses(token, timestamps.challengesProgresses),
                    getChallengesTrackingServices(token, timestamps.challengesTrackingServices),
                    getClassesParticipants(token, timestamps.classesParticipant),
                    getClassesRatings(token, timestamps.classesRatings),
                    getClassesVisits(token, timestamps.classesVisits),
                    getCompetitions(token, timestamps.competitions),
                    getCompetitionsAttendances(token, timestamps.competitionsAttendances),
                    getCompetitionsJoins(token, timestamps.competitionsJoins),
                    getCompetitionsParticipants(token, timestamps.competitionsParticipants),
                    getCompetitionsProgresses(token, timestamps.competitionsProgresses),
                    getCompetitionsTrackingServices(token, timestamps.competitionsTrackingServices),
                    getContractCharges(token, timestamps.contractCharges),
                    getFavouriteClassesTypes(token, timestamps.favouriteClasses),
                    getFavouriteClubs(token, timestamps.favouriteClubs),
                    getFavouriteTrainers(token, timestamps.favouriteTrainers),
                    getFeatureSettings(token, timestamps.featureSettings),
                    getPaymentPlans(token, timestamps.remotePaymentPlans),
                    getPerfectScores(token),
                    getPerfectScoreLevels(token, timestamps.perfectScoreLevels),
                    getProducts(token, timestamps.products),
                    getProductsCategories(token, timestamps.productsCategories),
                    getProductProductCategories(token, timestamps.productProductCategories),
                    getProductsClubs(token, timestamps.productsClubs),
                    getPushNotifications(token, timestamps.notifications),
                    getReferrals(token, timestamps.referrals),
                    getReferralsPrizes(token, timestamps.referralsPrizes),
                    getReferralsRules(token, timestamps.referralsRules),
                    getRemoteAccountContracts(token, timestamps.remoteAccountContracts)
            ), Function<Array<Any?>, MembershipData> { list ->
                MembershipData(
                        list[0] as List<Nothing>,
                        list[1] as List<Nothing>,
                        list[2] as List<Nothing>,
                        list[3] as List<Nothing>,
                        list[4] as List<Nothing>,
                        list[5] as List<Nothing>,
                        list[6] as List<Nothing>,
                        list[7] as List<Nothing>,
                        list[8] as List<Nothing>,
                        list[9] as List<Nothing>,
                        list[10] as List<Nothing>,
                        list[11] as List<Nothing>,
                        list[12] as List<Nothing>,
                        list[13] as List<Nothing>,
                        list[14] as List<Nothing>,
                        list[15] as List<Nothing>,
                        list[16] as List<Nothing>,
                        list[17] as List<Nothing>,
                        list[18] as List<Nothing>,
                        list[19] as List<Nothing>,
                        list[20] as List<Nothing>,
                        list[21] as List<Nothing>,
                        list[22] as List<Nothing>,
                        list[23] as List<Nothing>,
                        list[24] as List<Nothing>,
                        list[25] as List<Nothing>,
                        list[26] as List<Nothing>,
                        list[27] as List<Nothing>,
                        list[28] as List<Nothing>,
                        list[29] as List<Nothing>,
                        list[30] as List<Nothing>,
                        list[31] as List<Nothing>,
                        list[32] as List<Nothing>,
                        list[33] as List<Nothing>)
            })
        }

/**
 * Named arguments make the mapping readable, but the indexes must still follow the request list:
 * clubs is list[5] and companies is list[6] because getClubs comes before getCompanies, even
 * though the arguments are written the other way round. The types in the casts name the expected
 * element types but are not checked at runtime.
 */
fun PerfectGymApi.getNoMembershipData(token: String?, timestamps: Timestamps): Single<NoMembershipData> =
        when {
            // No token means no requests and an empty NoMembershipData.
            token == null -> Single.just(NoMembershipData())
            else -> Single.zip(listOf(
                    getActivitiesConfigurations(token, timestamps.activityConfiguration),
                    getChallengesTrackingServices(token, timestamps.challengesTrackingServices),
                    getClassesTags(token, timestamps.classTag),
                    getClassesTypesRatingSummaries(token, timestamps.classesTypesRatingSummaries),
                    getClassesTypeTags(token, timestamps.classTypeTag),
                    getClubs(token, timestamps.club),
                    getCompanies(token, timestamps.companies),
                    getGoals(token, timestamps.goals),
                    getGoalsProgresses(token, timestamps.goalsProgresses),
                    getRemoteAccounts(token, timestamps.remoteAccounts),
                    getTimelineActivities(token, timestamps.timelineActivity),
                    getTimelineActivitiesStats(token, timestamps.timelineActivityStat),
                    getTrackingServices(token, timestamps.trackingService),
                    getTrackingServicesActivities(token, timestamps.trackingServiceActivity),
                    getTrackingServicesConnections(token, timestamps.trackingServiceConnection)
            ), Function<Array<Any?>, NoMembershipData> { list ->
                NoMembershipData(
                        activitiesConfigurations = list[0] as List<DbActivityConfiguration>,
                        challengesTrackingServices = list[1] as List<DbChallengeTrackingService>,
                        classesTags = list[2] as List<DbClassesTag>,
                        classesTypesRatingSummaries = list[3] as List<DbClassesTypesRatingSummary>,
                        classesTypesTags = list[4] as List<DbClassesTypeTag>,
                        companies = list[6] as List<DbCompany>,
                        clubs = list[5] as List<DbClub>,
                        goals = list[7] as List<DbGoal>,
                        goalsProgresses = list[8] as List<DbGoalProgress>,
                        remoteAccounts = list[9] as List<DbRemoteAccount>,
                        timelineActivities = list[10] as List<DbTimelineActivity>,
                        timelineActivityStats = list[11] as List<DbTimelineActivityStat>,
                        trackingServices = list[12] as List<DbTrackingService>,
                        trackingServicesActivities = list[13] as List<DbTrackingServiceActivity>,
                        trackingServicesConnections = list[14] as List<DbTrackingServiceConnection>)
            })
        }

/**
 * Every request is scoped to companyId and uses that company's own timestamps, so one call fetches
 * one company's tables; the ten results map by position to the CompanyData parameters, with
 * list[0] the class types and list[9] the urls.
 */
fun PerfectGymApi.getCompanyData(token: String?, companyId: Long, timestamps: CompanyTimestamps): Single<CompanyData> =
        when {
            // No token means no requests and an empty CompanyData, whatever the companyId.
            token == null -> Single.just(CompanyData())
            else -> Single.zip(listOf(
                    getClassesTypes(token, companyId, timestamps.classType),
                    getClubsLimits(token, companyId, timestamps.clubLimit),
                    getClubsPhotos(token, companyId, timestamps.clubPhoto),
                    getContacts(token, companyId, timestamps.contact),
                    getEquipment(token, companyId, timestamps.equipment),
                    getOpeningHours(token, companyId, timestamps.openingHours),
                    getOpeningHoursExceptions(token, companyId, timestamps.openingHoursExceptions),
                    getTrainers(token, companyId, timestamps.trainer),
                    getTrainersClubs(token, companyId, timestamps.trainerClub),
                    getUrls(token, companyId, timestamps.url)
            ), Function<Array<Any?>, CompanyData> { list ->
                CompanyData(
                        list[0] as List<Nothing>,
                        list[1] as List<Nothing>,
                        list[2] as List<Nothing>,
                        list[3] as List<Nothing>,
                        list[4] as List<Nothing>,
                        list[5] as List<Nothing>,
                        list[6] as List<Nothing>,
                        list[7] as List<Nothing>,
                        list[8] as List<Nothing>,
                        list[9] as List<Nothing>)
            })
        }

/** The whole API: one sub-interface per feature, joined for Retrofit. */
interface PerfectGymApi : AuthApi, AccountApi, ClubsApi, ClassesApi, ProfileApi, ProductsApi, DataApi
