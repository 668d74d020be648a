/*
 * Declares reactive entry points for the same data kinds as DataFetcher, taking RxJava streams
 * instead of ready-made trigger values and returning FetchOutputI. Every method takes a token
 * stream of Optional<String> and a Unit stream named triggerS. Methods that also take a company id
 * stream return outputs keyed by CompanyDataI, and those without one return outputs keyed by
 * TokenI. fetchClasses takes a list of ids and returns CompaniesI, while the booking methods take
 * a class id or a pair of Longs. The trigger and result types match those in DataFetcher one for
 * one.
 */
package com.talsatro.perfectgym.data.repo

import com.talsatro.perfectgym.appresult.FetchAccountSettingsResult
import com.talsatro.perfectgym.appresult.FetchActivitiesResult
import com.talsatro.perfectgym.appresult.FetchBookingDataResult
import com.talsatro.perfectgym.appresult.FetchClassBookingResult
import com.talsatro.perfectgym.appresult.FetchClassesParticipantsResult
import com.talsatro.perfectgym.appresult.FetchClassesRatingsResult
import com.talsatro.perfectgym.appresult.FetchClassesResult
import com.talsatro.perfectgym.appresult.FetchClubsResult
import com.talsatro.perfectgym.appresult.FetchCompanyDataResult
import com.talsatro.perfectgym.appresult.FetchDashboardResult
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.appresult.FetchGoalsResult
import com.talsatro.perfectgym.appresult.FetchPerfectScoreResult
import com.talsatro.perfectgym.appresult.FetchProductsResult
import com.talsatro.perfectgym.appresult.FetchPushNotificationsResult
import com.talsatro.perfectgym.appresult.FetchReferralsResult
import com.talsatro.perfectgym.appresult.FetchRemoteAccountContractsResult
import com.talsatro.perfectgym.appresult.FetchRemoteAccountsResult
import com.talsatro.perfectgym.appresult.FetchTrackingServicesResult
import com.talsatro.perfectgym.appresult.FetchTrainersResult
import com.talsatro.perfectgym.appresult.FetchWhoIsInClubResult
import com.talsatro.perfectgym.util.Optional

import io.reactivex.Observable

import kotlin.Pair
import kotlin.Unit

/**
 * Several names differ from DataFetcher's counterparts with the same result type. For example,
 * fetchBookingsData, fetchClubs, fetchWhoIsInHomeClub, bookClass and unbookClass correspond to
 * fetchBookingData, fetchClubsData, fetchWhoIsInClub, bookClasses and unbookClasses.
 */
interface DataRepo {

  /**
   * Token items are Optional<String>, so an absent token travels as an ordinary item rather than
   * as a null String. triggerS emits Unit, so its items carry no data of their own.
   */
  fun fetchAccountSettings(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchAccountSettingsResult>

  fun fetchActivities(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchActivitiesResult>

  /**
   * Despite the plural name, companyIdsS carries a single Optional<Long> per item, like companyIdS
   * elsewhere, and the output is keyed by CompanyDataI.
   */
  fun fetchBookingsData(
    tokenS: Observable<Optional<String>>,
    companyIdsS: Observable<Optional<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompanyDataI, FetchBookingDataResult>

  /**
   * companiesIdsS emits a whole List<Long> with no Optional wrapper, so this stream has no absent
   * value. An empty list is its only way to carry no ids.
   */
  fun fetchClasses(
    tokenS: Observable<Optional<String>>,
    companiesIdsS: Observable<List<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompaniesI, FetchClassesResult>

  fun fetchClassesParticipants(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchClassesParticipantsResult>

  fun fetchClassesRatings(
    tokenS: Observable<Optional<String>>,
    companyIdS: Observable<Optional<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompanyDataI, FetchClassesRatingsResult>

  fun fetchClubs(
    tokenS: Observable<Optional<String>>,
    companyIdS: Observable<Optional<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompanyDataI, FetchClubsResult>

  fun fetchCompanyData(
    tokenS: Observable<Optional<String>>,
    companyIdS: Observable<Optional<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompanyDataI, FetchCompanyDataResult>

  fun fetchDashboardData(
    tokenS: Observable<Optional<String>>,
    companyIdS: Observable<Optional<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompanyDataI, FetchDashboardResult>

  fun fetchGoalsData(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchGoalsResult>

  fun fetchLoginData(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchDataResult>

  /**
   * This method shares FetchDataResult with fetchLoginData and fetchNoMembershipData. Of the
   * three, only this one also takes a company id stream and is keyed by CompanyDataI.
   */
  fun fetchMembershipData(
    tokenS: Observable<Optional<String>>,
    companyIdS: Observable<Optional<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompanyDataI, FetchDataResult>

  fun fetchNoMembershipData(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchDataResult>

  /**
   * Like every method here, this returns FetchOutputI, the same declared type as
   * DataFetcher.fetchPerfectScore, which is the only DataFetcher method declared with the
   * interface type.
   */
  fun fetchPerfectScore(
    tokenS: Observable<Optional<String>>,
    companyIdS: Observable<Optional<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompanyDataI, FetchPerfectScoreResult>

  fun fetchProductsData(
    tokenS: Observable<Optional<String>>,
    companyIdS: Observable<Optional<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompanyDataI, FetchProductsResult>

  fun fetchPushNotifications(
    tokenS: Observable<Optional<String>>,
    companyIdS: Observable<Optional<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompanyDataI, FetchPushNotificationsResult>

  fun fetchReferrals(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchReferralsResult>

  fun fetchRemoteAccountContracts(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchRemoteAccountContractsResult>

  fun fetchRemoteAccounts(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchRemoteAccountsResult>

  fun fetchTrackingServices(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchTrackingServicesResult>

  fun fetchTrainers(
    tokenS: Observable<Optional<String>>,
    companyIdS: Observable<Optional<Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<CompanyDataI, FetchTrainersResult>

  /**
   * This method takes no company or club id stream, only the token and trigger streams, and its
   * output is keyed by TokenI.
   */
  fun fetchWhoIsInHomeClub(
    tokenS: Observable<Optional<String>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<TokenI, FetchWhoIsInClubResult>

  /**
   * classId emits plain Long rather than Optional, so every item is a concrete id. The output is
   * keyed by BookClassI.
   */
  fun bookClass(
    tokenS: Observable<Optional<String>>,
    classId: Observable<Long>,
    triggerS: Observable<Unit>
  ): FetchOutputI<BookClassI, FetchClassBookingResult>

  /**
   * bookingS emits Pair<Long, Long>. The output is keyed by UnbookClassI and shares
   * FetchClassBookingResult with bookClass.
   */
  fun unbookClass(
    tokenS: Observable<Optional<String>>,
    bookingS: Observable<Pair<Long, Long>>,
    triggerS: Observable<Unit>
  ): FetchOutputI<UnbookClassI, FetchClassBookingResult>
}
