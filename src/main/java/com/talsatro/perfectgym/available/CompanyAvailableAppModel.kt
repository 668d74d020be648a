package com.talsatro.perfectgym.available

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Instant

/**
 * Whether the company of the selected (active) membership may be used: it is active and its home
 * club's details load, and in the universal app it is visible there. With no membership selected,
 * or a company not yet known, nothing is unavailable.
 */
fun companyAvailableAppModel(
    allCompaniesS: Observable<List<DbCompany>>,
    allRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
    isUniversalS: Observable<Boolean>,
    dbLoadClubDetails: (clubId: Long, from: Instant, to: Instant) -> Maybe<ClubDetails>
): Pair<CompanyAvailableAppOutput, Observable<AppCommand>> {
    val selectedS = allRemoteAccountsS.map { accounts -> accounts.firstOrNull { it.isActive }.optional }
    val companyS = Observables.combineLatest(selectedS, allCompaniesS) { account, companies ->
        companies.find { it.id == account.value?.companyId }.optional
    }

    // A failed load is reported and does not count against the company.
    val clubLoadS = selectedS.map { it.value?.homeClubId.optional }
        .distinctUntilChanged()
        .switchMapSingle { (clubId) ->
            if (clubId == null) Single.just(LoadSuccess(true))
            else Maybe.defer { Instant.now().let { now -> dbLoadClubDetails(clubId, now, now) } }
                .map { true }
                .toSingle(false)
                .map<LoadResult<Boolean>> { LoadSuccess(it) }
                .onErrorReturn { LoadFailure(it) }
        }
        .shareStatesForever()
    val clubLoadsS = clubLoadS.map { (it as? LoadSuccess)?.value ?: true }

    val isSelectedCompanyActiveS = Observables.combineLatest(companyS, clubLoadsS) { company, clubLoads ->
        company.value?.isActive != false && clubLoads
    }.distinctUntilChanged().shareStatesForever()
    val isSelectedCompanyVisibleInUniversalS = Observables.combineLatest(companyS, isUniversalS) { company, isUniversal ->
        !isUniversal || company.value?.isVisibleInUniversal != false
    }.distinctUntilChanged().shareStatesForever()

    return CompanyAvailableAppOutput(isSelectedCompanyActiveS, isSelectedCompanyVisibleInUniversalS) to
        clubLoadS.ofType(Failure::class.java).mapToNotifyAppCommandS()
}
