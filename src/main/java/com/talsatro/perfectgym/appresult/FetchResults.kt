/*
 * Result types for data fetches. Each fetch kind has its own result interface, and its success
 * object extends FetchDataSuccess and implements that interface. The single FetchDataFailure class
 * implements every interface, so one failure type serves all fetch kinds. Callers can pick out
 * successes of any kind with one FetchDataSuccess type check. Only the perfect score and
 * who-is-in-club successes carry data.
 */
package com.talsatro.perfectgym.appresult

import com.talsatro.perfectgym.data.PerfectScoresResponse

/**
 * The common supertype of FetchDataSuccess and FetchDataFailure.
 */
interface FetchDataResult
/**
 * Open so each fetch kind can extend it; ClassesAppModel filters streams with
 * ofType(FetchDataSuccess) to catch a success of any kind.
 */
open class FetchDataSuccess : FetchDataResult
/**
 * Extends only FetchDataSuccess, so it fits no per-kind result interface.
 */
object FetchLoginDataSuccess : FetchDataSuccess()
/** hasMembership: an active remote account is stored after the save. */
class FetchNoMembershipDataSuccess(val hasMembership: Boolean) : FetchDataSuccess()
/**
 * Carries no data, unlike the no-membership success, which reports whether an active account
 * exists.
 */
object FetchMembershipDataSuccess : FetchDataSuccess()

/**
 * Each interface below is implemented by exactly one success object and by FetchDataFailure.
 */
interface FetchAccountSettingsResult
interface FetchActivitiesResult
interface FetchBookingDataResult
interface FetchClassBookingResult
interface FetchClassesParticipantsResult
interface FetchClassesRatingsResult
interface FetchClassesResult
interface FetchClubsResult
interface FetchCompanyDataResult
interface FetchDashboardResult
interface FetchGoalsResult
interface FetchPerfectScoreResult
interface FetchProductsResult
interface FetchPushNotificationsResult
interface FetchReferralsResult
interface FetchRemoteAccountContractsResult
interface FetchRemoteAccountsResult
interface FetchTrackingServicesResult
interface FetchTrainersResult
interface FetchWhoIsInClubResult
object FetchAccountSettingsSuccess : FetchDataSuccess(), FetchAccountSettingsResult
object FetchActivitiesSuccess : FetchDataSuccess(), FetchActivitiesResult
object FetchBookingDataSuccess : FetchDataSuccess(), FetchBookingDataResult
object FetchClassBookingSuccess : FetchDataSuccess(), FetchClassBookingResult
object FetchClassesParticipantsSuccess : FetchDataSuccess(), FetchClassesParticipantsResult
object FetchClassesRatingsSuccess : FetchDataSuccess(), FetchClassesRatingsResult
object FetchClassesSuccess : FetchDataSuccess(), FetchClassesResult
object FetchClubsSuccess : FetchDataSuccess(), FetchClubsResult
object FetchCompanyDataSuccess : FetchDataSuccess(), FetchCompanyDataResult
object FetchDashboardSuccess : FetchDataSuccess(), FetchDashboardResult
object FetchGoalsSuccess : FetchDataSuccess(), FetchGoalsResult
/**
 * Carries the response so the caller can use the fetched scores without reading them back from the
 * database.
 */
data class FetchPerfectScoreSuccess(val data: PerfectScoresResponse) : FetchDataSuccess(), FetchPerfectScoreResult
object FetchProductsSuccess : FetchDataSuccess(), FetchProductsResult
object FetchPushNotificationsSuccess : FetchDataSuccess(), FetchPushNotificationsResult
object FetchReferralsSuccess : FetchDataSuccess(), FetchReferralsResult
object FetchRemoteAccountContractsSuccess : FetchDataSuccess(), FetchRemoteAccountContractsResult
object FetchRemoteAccountsSuccess : FetchDataSuccess(), FetchRemoteAccountsResult
object FetchTrackingServicesSuccess : FetchDataSuccess(), FetchTrackingServicesResult
object FetchTrainersSuccess : FetchDataSuccess(), FetchTrainersResult
/**
 * Returns the fetched list of people directly to the caller.
 */
data class FetchWhoIsInClubSuccess(val people: List<com.talsatro.perfectgym.data.PeopleInClub>) : FetchDataSuccess(), FetchWhoIsInClubResult

/**
 * Code is optional and defaults to null; message and throwable may also be null.
 */
class FetchDataFailure(message: String?, throwable: Throwable?, code: Int? = null) : Failure(message, throwable, code),
    FetchDataResult, FetchAccountSettingsResult, FetchActivitiesResult, FetchBookingDataResult, FetchClassBookingResult, FetchClassesParticipantsResult, FetchClassesRatingsResult, FetchClassesResult, FetchClubsResult, FetchCompanyDataResult, FetchDashboardResult, FetchGoalsResult, FetchPerfectScoreResult, FetchProductsResult, FetchPushNotificationsResult, FetchReferralsResult, FetchRemoteAccountContractsResult, FetchRemoteAccountsResult, FetchTrackingServicesResult, FetchTrainersResult, FetchWhoIsInClubResult
