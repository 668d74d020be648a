/*
 * Implements DataFetcher by wrapping each trigger, together with a fetcher from a top-level
 * factory in the fetchers package, in a new FetchOutput. The class holds only the API client and
 * database given at construction and keeps no other state. Every override calls its factory again
 * on each invocation, so calling the same method twice builds two separate FetchOutputs. Return
 * types are inferred from the FetchOutput constructor, so each factory's result must fit the
 * trigger and result types the interface declares.
 */
package com.talsatro.perfectgym.data.repo

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.repo.fetchers.accountSettingsFetcher
import com.talsatro.perfectgym.data.repo.fetchers.activitiesFetcher
import com.talsatro.perfectgym.data.repo.fetchers.bookClass
import com.talsatro.perfectgym.data.repo.fetchers.bookingFetcher
import com.talsatro.perfectgym.data.repo.fetchers.classesFetcher
import com.talsatro.perfectgym.data.repo.fetchers.classesParticipantsFetcher
import com.talsatro.perfectgym.data.repo.fetchers.classesRatingsFetcher
import com.talsatro.perfectgym.data.repo.fetchers.clubsFetcher
import com.talsatro.perfectgym.data.repo.fetchers.companyDataFetcher
import com.talsatro.perfectgym.data.repo.fetchers.dashboardFetcher
import com.talsatro.perfectgym.data.repo.fetchers.goalsFetcher
import com.talsatro.perfectgym.data.repo.fetchers.loginDataFetcher
import com.talsatro.perfectgym.data.repo.fetchers.membershipFetcher
import com.talsatro.perfectgym.data.repo.fetchers.noMembershipFetcher
import com.talsatro.perfectgym.data.repo.fetchers.perfectScoreFetcher
import com.talsatro.perfectgym.data.repo.fetchers.productsFetcher
import com.talsatro.perfectgym.data.repo.fetchers.pushNotificationsFetcher
import com.talsatro.perfectgym.data.repo.fetchers.referralsFetcher
import com.talsatro.perfectgym.data.repo.fetchers.remoteAccountDetailsFetcher
import com.talsatro.perfectgym.data.repo.fetchers.remoteAccountsFetcher
import com.talsatro.perfectgym.data.repo.fetchers.trackingServicesFetcher
import com.talsatro.perfectgym.data.repo.fetchers.trainersFetcher
import com.talsatro.perfectgym.data.repo.fetchers.unbookClass
import com.talsatro.perfectgym.data.repo.fetchers.whoIsInClubFetcher
import com.talsatro.perfectgym.db.PerfectGymDb

/**
 * api and db are public vals, fixed for the lifetime of the object. Every override passes them
 * straight into a fetcher factory.
 */
class PerfectGymDataFetcher(
  val api: PerfectGymApi,
  val db: PerfectGymDb
) : DataFetcher {

  /**
   * Every override is an expression body with no declared type, so its type is FetchOutput with
   * arguments inferred from the factory and trigger. If a factory's signature changes so that the
   * output no longer fits DataFetcher, compilation fails here.
   */
  override fun fetchAccountSettingsData(trigger: TokenI) =
      FetchOutput(accountSettingsFetcher(api, db), trigger)

  override fun fetchActivitiesData(trigger: TokenI) =
      FetchOutput(activitiesFetcher(api, db), trigger)

  override fun fetchBookingData(trigger: CompanyDataI) =
      FetchOutput(bookingFetcher(api, db), trigger)

  override fun fetchClassesData(trigger: CompaniesI) =
      FetchOutput(classesFetcher(api, db), trigger)

  override fun fetchClassesParticipants(trigger: TokenI) =
      FetchOutput(classesParticipantsFetcher(api, db), trigger)

  override fun fetchClassesRatings(trigger: CompanyDataI) =
      FetchOutput(classesRatingsFetcher(api, db), trigger)

  override fun fetchClubsData(trigger: CompanyDataI) =
      FetchOutput(clubsFetcher(api, db), trigger)

  override fun fetchCompanyData(trigger: CompanyDataI) =
      FetchOutput(companyDataFetcher(api, db), trigger)

  override fun fetchDashboardData(trigger: CompanyDataI) =
      FetchOutput(dashboardFetcher(api, db), trigger)

  override fun fetchGoalsData(trigger: TokenI) =
      FetchOutput(goalsFetcher(api, db), trigger)

  override fun fetchLoginData(trigger: TokenI) =
      FetchOutput(loginDataFetcher(api, db), trigger)

  override fun fetchMembershipData(trigger: CompanyDataI) =
      FetchOutput(membershipFetcher(api, db), trigger)

  override fun fetchNoMembershipData(trigger: TokenI) =
      FetchOutput(noMembershipFetcher(api, db), trigger)

  /**
   * The inferred FetchOutput narrows the FetchOutputI return type declared by the interface, which
   * an override is allowed to do.
   */
  override fun fetchPerfectScore(trigger: CompanyDataI) =
      FetchOutput(perfectScoreFetcher(api, db), trigger)

  override fun fetchProductsData(trigger: CompanyDataI) =
      FetchOutput(productsFetcher(api, db), trigger)

  override fun fetchPushNotifications(trigger: CompanyDataI) =
      FetchOutput(pushNotificationsFetcher(api, db), trigger)

  override fun fetchReferrals(trigger: TokenI) =
      FetchOutput(referralsFetcher(api, db), trigger)

  override fun fetchRemoteAccounts(trigger: TokenI) =
      FetchOutput(remoteAccountsFetcher(api, db), trigger)

  /**
   * fetchRemoteAccountContracts is served by remoteAccountDetailsFetcher. Because the factory name
   * differs from the method name, search by method name when tracing this path.
   */
  override fun fetchRemoteAccountContracts(trigger: TokenI) =
      FetchOutput(remoteAccountDetailsFetcher(api, db), trigger)

  override fun fetchTrackingServices(trigger: TokenI) =
      FetchOutput(trackingServicesFetcher(api, db), trigger)

  override fun fetchTrainers(trigger: CompanyDataI) =
      FetchOutput(trainersFetcher(api, db), trigger)

  /**
   * whoIsInClubFetcher, bookClass and unbookClass are the only factories given api alone. These
   * three paths receive no database handle from this class.
   */
  override fun fetchWhoIsInClub(trigger: TokenI) =
      FetchOutput(whoIsInClubFetcher(api), trigger)

  /**
   * Booking and cancellation use the same FetchOutput wrapping as the reads. The only thing that
   * distinguishes a write from a fetch here is which factory is chosen.
   */
  override fun bookClasses(trigger: BookClassI) =
      FetchOutput(bookClass(api), trigger)

  override fun unbookClasses(trigger: UnbookClassI) =
      FetchOutput(unbookClass(api), trigger)
}
