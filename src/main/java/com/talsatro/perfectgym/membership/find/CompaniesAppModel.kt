/*
 * Loads companies from the database, exposes all of them and those visible in universal mode, and
 * tracks the chosen company. Load failures become notify commands.
 */
package com.talsatro.perfectgym.membership.find

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables

fun companiesAppModel(
    chooseCompanyS: Observable<AppEvent.User.Account.ChooseMembershipCompany>,
    isUniversalS: Observable<Boolean>,
    reloadDataRequestS: Observable<Unit>,
    dbLoadCompanies: () -> Single<List<DbCompany>>
): Pair<CompaniesAppOutput, Observable<AppCommand>> {
    val loadS = loadResultS(reloadDataRequestS, dbLoadCompanies)
    val allCompaniesS = loadS.successValues().shareStatesForever()
    // In universal mode only companies with isVisibleInUniversal are shown; otherwise all are.
    val visibleCompaniesS = Observables.combineLatest(allCompaniesS, isUniversalS) { companies, isUniversal ->
        if (isUniversal) companies.filter { it.isVisibleInUniversal } else companies
    }.shareStatesForever()
    // The chosen id is looked up again whenever the list reloads; an id not found gives empty. The
    // stream starts empty and drops repeats.
    val chosenCompanyS = Observables.combineLatest(chooseCompanyS, allCompaniesS) { event, companies ->
        companies.find { it.id == event.companyId }.optional
    }.startWith(Optional<DbCompany>(null)).distinctUntilChanged().shareStatesForever()
    return CompaniesAppOutput(allCompaniesS, visibleCompaniesS, chosenCompanyS) to
        loadS.ofType(Failure::class.java).mapToNotifyAppCommandS()
}
