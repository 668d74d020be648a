/*
 * Produces the products screen state: the selected club, its catalog and categories, and the
 * bought products. The club is the one the user chose, or else a home club, and the catalog and
 * categories reload when the club or the db changes. The repo fetch runs for the selected company
 * on a clock tick, a company change or a Products refresh, and only while both a token and a
 * company are present. A successful fetch is passed out as a db change.
 */
package com.talsatro.perfectgym.profile.products

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Instant

fun productsAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    currentTimeS: Observable<Instant>,
    clubsS: Observable<List<DbClub>>,
    activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
    selectedCompanyIdS: Observable<Optional<Long>>,
    oldSelectedClubIdForProducts: Long?,
    dbChangeS: Observable<Unit>,
    dbLoadBoughtProducts: (currentTime: Instant) -> Single<List<BoughtProduct>>,
    dbLoadAvailableProducts: (clubId: Long) -> Single<List<AvailableProduct>>,
    dbLoadProductCategories: (clubId: Long) -> Single<List<DbProductCategory>>
): Pair<ProductsAppOutput, Observable<AppCommand>> {
    // Shared because it feeds both the club selection and the save command.
    val chooseClubS = eventS.ofType(AppEvent.User.Products.ChooseClub::class.java).map { it.clubId }.shareEventsForever()

    // The chosen (or saved) club while it is one of the selected company's clubs (or they are not
    // loaded yet), else the home club of the company's active remote account (else of the first).
    val selectedClubS = Observables.combineLatest(
        chooseClubS.map { it.optional }.startWith(oldSelectedClubIdForProducts.optional),
        clubsS,
        activeRemoteAccountsS,
        selectedCompanyIdS
    ) { choice, clubs, accounts, companyId ->
        val companyClubs = clubs.filter { it.companyId == companyId.value }
        // Account company ids are strings, so the long id is compared through toString; for
        // example, 12 is compared as "12".
        val homeClubId = (accounts.firstOrNull { it.companyId == companyId.value?.toString() } ?: accounts.firstOrNull())?.homeClubId
        (choice.value?.takeIf { id -> companyClubs.isEmpty() || companyClubs.any { it.id == id } } ?: homeClubId).optional
    }
        .distinctUntilChanged()
        .shareStatesForever()

    // Fetched for the selected company when it or the 10-minute clock changes, and on refresh.
    val triggerS = Observable.merge(
        Observables.combineLatest(currentTimeS, selectedCompanyIdS.distinctUntilChanged()) { _, _ -> },
        eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Products }.map { }
    ).filterByOther(Observables.combineLatest(tokenS, selectedCompanyIdS) { token, company ->
        token.isNotNull() && company.isNotNull()
    })
    val fetchS = dataRepo.fetchProductsData(tokenS, selectedCompanyIdS, triggerS).streamS

    // With no club, the catalog is an empty list and no db call is made.
    val (catalogS, catalogFailureS) = selectedClubS.loadOnChange(dbChangeS) { club ->
        club.value?.let(dbLoadAvailableProducts) ?: Single.just(emptyList())
    }
    val (categoriesS, categoriesFailureS) = selectedClubS.loadOnChange(dbChangeS) { club ->
        club.value?.let(dbLoadProductCategories) ?: Single.just(emptyList())
    }
    // Bought products depend on the time, so each clock tick loads them again as well.
    val (boughtS, boughtFailureS) = currentTimeS.loadOnChange(dbChangeS, dbLoadBoughtProducts)

    val commandS = Observable.merge(
        chooseClubS.map { AppCommand.SaveSelectedClubIdForProducts(it) },
        Observable.mergeArray(fetchS.ofType(Failure::class.java), catalogFailureS, categoriesFailureS, boughtFailureS).mapToNotifyAppCommandS()
    )
    // Only fetch successes leave this model as db changes.
    val dbChangeOutS = fetchS.ofType(FetchProductsSuccess::class.java).map { }.shareEventsForever()
    return ProductsAppOutput(selectedClubS, categoriesS, catalogS, boughtS, dbChangeOutS) to commandS
}

/** Loads for each value and again on every db change. */
private fun <K : Any, T> Observable<K>.loadOnChange(dbChangeS: Observable<Unit>, load: (K) -> Single<T>) =
    Observables.combineLatest(this, dbChangeS.startWith(Unit)) { key, _ -> key }.loadEach(load)
