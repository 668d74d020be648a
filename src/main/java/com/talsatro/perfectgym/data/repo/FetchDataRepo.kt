/*
 * Turns caller-supplied RxJava input streams into fetch outputs for each kind of remote data and
 * for booking or unbooking classes. Every method pairs a deferred call into the shared DataFetcher
 * with an input holder that bundles the token, id and trigger streams, then wraps both in a
 * FetchOutput. The repo never subscribes to any stream itself, so when and how often a fetch runs
 * is up to FetchOutput and the holder it receives. Methods differ only in which fetcher call they
 * defer to and which holder groups their inputs.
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
 * Holds no state apart from dataFetcher, which every method shares. Each call builds a new
 * FetchOutput and a new input holder, so calling the same method twice yields two independent
 * outputs over the same source streams.
 */
class FetchDataRepo(private val dataFetcher: DataFetcher) : DataRepo {

    /**
     * The lambda is not run here; FetchOutput decides when to call it. Inside it, `this` is the
     * lambda's receiver if FetchOutput's parameter declares one, and this repo otherwise;
     * whichever it is goes to the fetcher, whose result exposes the streamS stream. The token
     * stream carries Optional<String>, so an absent token is a normal value that the holder and
     * fetcher must handle, not an error.
     */
    override fun fetchAccountSettings(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchAccountSettingsResult> = FetchOutput(
        { dataFetcher.fetchAccountSettingsData(this).streamS }, TokenT(tokenS, triggerS)
    )

    override fun fetchActivities(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchActivitiesResult> = FetchOutput(
        { dataFetcher.fetchActivitiesData(this).streamS }, TokenT(tokenS, triggerS)
    )

    /**
     * Unlike the other company-scoped methods, this one builds a BookClassFetchT instead of a
     * CompanyDataT, though the output is still typed by CompanyDataI. The company id comes first,
     * then the token, then the trigger, matching CompanyDataT's argument order.
     */
    override fun fetchBookingsData(tokenS: Observable<Optional<String>>, companyIdsS: Observable<Optional<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompanyDataI, FetchBookingDataResult> = FetchOutput(
        { dataFetcher.fetchBookingData(this).streamS }, BookClassFetchT(companyIdsS, tokenS, triggerS)
    )

    /**
     * Takes a plain List<Long> of company ids rather than an Optional single id, and passes it
     * unchanged to CompaniesT. Whether an empty list is allowed depends on CompaniesT and the
     * fetcher, not on this method.
     */
    override fun fetchClasses(tokenS: Observable<Optional<String>>, companiesIdsS: Observable<List<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompaniesI, FetchClassesResult> = FetchOutput(
        { dataFetcher.fetchClassesData(this).streamS }, CompaniesT(companiesIdsS, tokenS, triggerS)
    )

    override fun fetchClassesParticipants(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchClassesParticipantsResult> = FetchOutput(
        { dataFetcher.fetchClassesParticipants(this).streamS }, TokenT(tokenS, triggerS)
    )

    /**
     * CompanyDataT takes the company id stream before the token stream, which is the reverse of
     * this method's parameter order. Swapping them would not compile, because the element types
     * differ.
     */
    override fun fetchClassesRatings(tokenS: Observable<Optional<String>>, companyIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompanyDataI, FetchClassesRatingsResult> = FetchOutput(
        { dataFetcher.fetchClassesRatings(this).streamS }, CompanyDataT(companyIdS, tokenS, triggerS)
    )

    override fun fetchClubs(tokenS: Observable<Optional<String>>, companyIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompanyDataI, FetchClubsResult> = FetchOutput(
        { dataFetcher.fetchClubsData(this).streamS }, CompanyDataT(companyIdS, tokenS, triggerS)
    )

    override fun fetchCompanyData(tokenS: Observable<Optional<String>>, companyIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompanyDataI, FetchCompanyDataResult> = FetchOutput(
        { dataFetcher.fetchCompanyData(this).streamS }, CompanyDataT(companyIdS, tokenS, triggerS)
    )

    override fun fetchDashboardData(tokenS: Observable<Optional<String>>, companyIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompanyDataI, FetchDashboardResult> = FetchOutput(
        { dataFetcher.fetchDashboardData(this).streamS }, CompanyDataT(companyIdS, tokenS, triggerS)
    )

    override fun fetchGoalsData(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchGoalsResult> = FetchOutput(
        { dataFetcher.fetchGoalsData(this).streamS }, TokenT(tokenS, triggerS)
    )

    /**
     * Login, membership and no-membership fetches all produce the general FetchDataResult rather
     * than a dedicated result type. Login and no-membership take only a token, while membership
     * also takes a company id.
     */
    override fun fetchLoginData(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchDataResult> = FetchOutput(
        { dataFetcher.fetchLoginData(this).streamS }, TokenT(tokenS, triggerS)
    )

    override fun fetchMembershipData(tokenS: Observable<Optional<String>>, companyIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompanyDataI, FetchDataResult> = FetchOutput(
        { dataFetcher.fetchMembershipData(this).streamS }, CompanyDataT(companyIdS, tokenS, triggerS)
    )

    /**
     * No company id is needed here, so this method uses TokenT, like the other token-only fetches.
     */
    override fun fetchNoMembershipData(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchDataResult> = FetchOutput(
        { dataFetcher.fetchNoMembershipData(this).streamS }, TokenT(tokenS, triggerS)
    )

    override fun fetchPerfectScore(tokenS: Observable<Optional<String>>, companyIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompanyDataI, FetchPerfectScoreResult> = FetchOutput(
        { dataFetcher.fetchPerfectScore(this).streamS }, CompanyDataT(companyIdS, tokenS, triggerS)
    )

    override fun fetchProductsData(tokenS: Observable<Optional<String>>, companyIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompanyDataI, FetchProductsResult> = FetchOutput(
        { dataFetcher.fetchProductsData(this).streamS }, CompanyDataT(companyIdS, tokenS, triggerS)
    )

    override fun fetchPushNotifications(tokenS: Observable<Optional<String>>, companyIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompanyDataI, FetchPushNotificationsResult> = FetchOutput(
        { dataFetcher.fetchPushNotifications(this).streamS }, CompanyDataT(companyIdS, tokenS, triggerS)
    )

    override fun fetchReferrals(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchReferralsResult> = FetchOutput(
        { dataFetcher.fetchReferrals(this).streamS }, TokenT(tokenS, triggerS)
    )

    override fun fetchRemoteAccounts(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchRemoteAccountsResult> = FetchOutput(
        { dataFetcher.fetchRemoteAccounts(this).streamS }, TokenT(tokenS, triggerS)
    )

    override fun fetchRemoteAccountContracts(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchRemoteAccountContractsResult> = FetchOutput(
        { dataFetcher.fetchRemoteAccountContracts(this).streamS }, TokenT(tokenS, triggerS)
    )

    override fun fetchTrackingServices(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchTrackingServicesResult> = FetchOutput(
        { dataFetcher.fetchTrackingServices(this).streamS }, TokenT(tokenS, triggerS)
    )

    override fun fetchTrainers(tokenS: Observable<Optional<String>>, companyIdS: Observable<Optional<Long>>, triggerS: Observable<Unit>): FetchOutputI<CompanyDataI, FetchTrainersResult> = FetchOutput(
        { dataFetcher.fetchTrainers(this).streamS }, CompanyDataT(companyIdS, tokenS, triggerS)
    )

    /**
     * The public name says "home club", but it delegates to the fetcher's fetchWhoIsInClub with
     * only a token and trigger. Whatever club is used is therefore chosen downstream, not by
     * anything this method passes.
     */
    override fun fetchWhoIsInHomeClub(tokenS: Observable<Optional<String>>, triggerS: Observable<Unit>): FetchOutputI<TokenI, FetchWhoIsInClubResult> = FetchOutput(
        { dataFetcher.fetchWhoIsInClub(this).streamS }, TokenT(tokenS, triggerS)
    )

    /**
     * The class id stream is a non-optional Long, so every emitted value is a concrete id.
     * BookClassT receives it with the token and trigger, and the fetcher's bookClasses produces
     * the booking result.
     */
    override fun bookClass(tokenS: Observable<Optional<String>>, classId: Observable<Long>, triggerS: Observable<Unit>): FetchOutputI<BookClassI, FetchClassBookingResult> = FetchOutput(
        { dataFetcher.bookClasses(this).streamS }, BookClassT(classId, tokenS, triggerS)
    )

    /**
     * Both Long values of each pair go unchanged into UnbookClassT, and their meaning is set there
     * and in the fetcher. Unbooking returns the same FetchClassBookingResult type as booking, so
     * callers can handle both outcomes alike.
     */
    override fun unbookClass(tokenS: Observable<Optional<String>>, bookingS: Observable<Pair<Long, Long>>, triggerS: Observable<Unit>): FetchOutputI<UnbookClassI, FetchClassBookingResult> = FetchOutput(
        { dataFetcher.unbookClasses(this).streamS }, UnbookClassT(bookingS, tokenS, triggerS)
    )

}
