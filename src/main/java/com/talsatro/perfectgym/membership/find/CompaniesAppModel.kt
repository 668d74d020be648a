package com.talsatro.perfectgym.membership.find

import com.talsatro.perfectgym.util.loadResultS
import com.talsatro.perfectgym.util.successValues
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables

/**
 * The companies from the db, those the user may see (in the universal app the ones visible there,
 * in a white label all) and the one chosen on the find-membership screen.
 */
fun companiesAppModel(
    chooseCompanyS: Observable<AppEvent.User.Account.ChooseMembershipCompany>,
    isUniversalS: Observable<Boolean>,
    reloadDataRequestS: Observable<Unit>,
    dbLoadCompanies: () -> Single<List<DbCompany>>
): Pair<CompaniesAppOutput, Observable<AppCommand>> {
    val loadS = loadResultS(reloadDataRequestS, dbLoadCompanies)
    val allCompaniesS = loadS.successValues().shareStatesForever()
    val visibleCompaniesS = Observables.combineLatest(allCompaniesS, isUniversalS) { companies, isUniversal ->
        if (isUniversal) companies.filter { it.isVisibleInUniversal } else companies
    }.shareStatesForever()
    val chosenCompanyS = Observables.combineLatest(chooseCompanyS.map { it.companyId }, allCompaniesS) { id, companies ->
        companies.find { it.id == id }.optional
    }.startWith(null.optional).distinctUntilChanged().shareStatesForever()
    return CompaniesAppOutput(allCompaniesS, visibleCompaniesS, chosenCompanyS) to
        loadS.ofType(Failure::class.java).mapToNotifyAppCommandS()
}
