/*
 * Decides whether the active remote account's company is usable and whether it may be shown in the
 * universal app. A failed home club load becomes a notify command. The first active account picks
 * both the company and the home club.
 */
package com.talsatro.perfectgym.available

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Instant

/** A company not yet known is not unavailable; a missing home club is. */
fun companyAvailableAppModel(
    allCompaniesS: Observable<List<DbCompany>>,
    allRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
    isUniversalS: Observable<Boolean>,
    dbLoadClubDetails: (clubId: Long, from: Instant, to: Instant) -> Maybe<ClubDetails>
): Pair<CompanyAvailableAppOutput, Observable<AppCommand>> {
    // With no active account, this emits an empty Optional.
    val selectedS = allRemoteAccountsS.map { accounts -> accounts.firstOrNull { it.isActive }.optional }
    // Recomputes whenever the account or the company list changes. An unknown company yields an
    // empty Optional.
    val companyS = Observables.combineLatest(selectedS, allCompaniesS) { account, companies ->
        companies.find { it.id == account.value?.companyId }.optional
    }
    // Each account value starts a load whose results and failures arrive on separate streams.
    val (hasHomeClubS, failureS) = selectedS.loadEach { account ->
        val clubId = account.value?.homeClubId
        // With no home club id, the account counts as having a home club. Otherwise the details
        // are looked up for the single instant now, and an empty Maybe gives false.
        if (clubId == null) Single.just(true)
        else Instant.now().let { dbLoadClubDetails(clubId, it, it) }.isEmpty.map { !it }
    }

    // The first flag is true when the company is unknown or its isActive is not false, and the
    // home club check passed. The second flag is true outside the universal app, or when
    // isVisibleInUniversal is not false.
    return CompanyAvailableAppOutput(
        // A failed load is reported and does not count against the company.
        Observables.combineLatest(companyS, hasHomeClubS.mergeWith(failureS.map { true })) { company, hasHomeClub ->
            company.value?.isActive != false && hasHomeClub
        }.distinctUntilChanged().shareStatesForever(),
        Observables.combineLatest(companyS, isUniversalS) { company, isUniversal ->
            !isUniversal || company.value?.isVisibleInUniversal != false
        }.distinctUntilChanged().shareStatesForever()
    ) to failureS.mapToNotifyAppCommandS()
}
