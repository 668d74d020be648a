/*
 * Declares one method per kind of fetched data or booking action. Each method takes a trigger
 * value and returns a FetchOutput whose first type argument is that same trigger type and whose
 * second is a result type. PerfectGymDataFetcher implements these methods by pairing the trigger
 * with a fetcher built from its API client and database. The signature therefore shows which kind
 * of input each fetch starts from.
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

/**
 * TokenI, CompanyDataI, CompaniesI, BookClassI and UnbookClassI are the five trigger kinds used
 * here, and each method's output is keyed by its own trigger kind.
 */
interface DataFetcher {

  fun fetchAccountSettingsData(trigger: TokenI): FetchOutput<TokenI, FetchAccountSettingsResult>

  fun fetchActivitiesData(trigger: TokenI): FetchOutput<TokenI, FetchActivitiesResult>

  fun fetchBookingData(trigger: CompanyDataI): FetchOutput<CompanyDataI, FetchBookingDataResult>

  /**
   * This is the only method that takes CompaniesI. DataRepo's fetchClasses, which returns that
   * trigger type, takes a list of company ids rather than a single optional id.
   */
  fun fetchClassesData(trigger: CompaniesI): FetchOutput<CompaniesI, FetchClassesResult>

  fun fetchClassesParticipants(trigger: TokenI): FetchOutput<TokenI, FetchClassesParticipantsResult>

  fun fetchClassesRatings(trigger: CompanyDataI): FetchOutput<CompanyDataI, FetchClassesRatingsResult>

  fun fetchClubsData(trigger: CompanyDataI): FetchOutput<CompanyDataI, FetchClubsResult>

  fun fetchCompanyData(trigger: CompanyDataI): FetchOutput<CompanyDataI, FetchCompanyDataResult>

  fun fetchDashboardData(trigger: CompanyDataI): FetchOutput<CompanyDataI, FetchDashboardResult>

  fun fetchGoalsData(trigger: TokenI): FetchOutput<TokenI, FetchGoalsResult>

  /**
   * fetchLoginData, fetchMembershipData and fetchNoMembershipData all return FetchDataResult, so
   * their outputs differ only in trigger type. Membership data is keyed by CompanyDataI, and the
   * other two are keyed by TokenI.
   */
  fun fetchLoginData(trigger: TokenI): FetchOutput<TokenI, FetchDataResult>

  fun fetchMembershipData(trigger: CompanyDataI): FetchOutput<CompanyDataI, FetchDataResult>

  fun fetchNoMembershipData(trigger: TokenI): FetchOutput<TokenI, FetchDataResult>

  /**
   * This method is declared as FetchOutputI rather than FetchOutput. PerfectGymDataFetcher's
   * override returns a FetchOutput, which Kotlin accepts because an override may narrow its return
   * type to a subtype.
   */
  fun fetchPerfectScore(trigger: CompanyDataI): FetchOutputI<CompanyDataI, FetchPerfectScoreResult>

  fun fetchProductsData(trigger: CompanyDataI): FetchOutput<CompanyDataI, FetchProductsResult>

  fun fetchPushNotifications(trigger: CompanyDataI): FetchOutput<CompanyDataI, FetchPushNotificationsResult>

  fun fetchReferrals(trigger: TokenI): FetchOutput<TokenI, FetchReferralsResult>

  fun fetchRemoteAccountContracts(trigger: TokenI): FetchOutput<TokenI, FetchRemoteAccountContractsResult>

  fun fetchRemoteAccounts(trigger: TokenI): FetchOutput<TokenI, FetchRemoteAccountsResult>

  fun fetchTrackingServices(trigger: TokenI): FetchOutput<TokenI, FetchTrackingServicesResult>

  fun fetchTrainers(trigger: CompanyDataI): FetchOutput<CompanyDataI, FetchTrainersResult>

  fun fetchWhoIsInClub(trigger: TokenI): FetchOutput<TokenI, FetchWhoIsInClubResult>

  /**
   * bookClasses and unbookClasses share FetchClassBookingResult, so a booking and a cancellation
   * differ only in their trigger type.
   */
  fun bookClasses(trigger: BookClassI): FetchOutput<BookClassI, FetchClassBookingResult>

  fun unbookClasses(trigger: UnbookClassI): FetchOutput<UnbookClassI, FetchClassBookingResult>
}
