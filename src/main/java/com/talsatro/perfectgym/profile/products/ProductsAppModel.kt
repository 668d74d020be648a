package com.talsatro.perfectgym.profile.products

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchProductsSuccess
import com.talsatro.perfectgym.appresult.LoadFailure
import com.talsatro.perfectgym.appresult.LoadResult
import com.talsatro.perfectgym.appresult.LoadSuccess
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AvailableProduct
import com.talsatro.perfectgym.data.BoughtProduct
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbClub
import com.talsatro.perfectgym.data.DbProductCategory
import com.talsatro.perfectgym.data.ProductsAppOutput
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.db.loadFromDbSingle
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.isNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.jakewharton.rxrelay2.BehaviorRelay
import com.talsatro.perfectgym.util.subscribeForever
import io.reactivex.Observable
import io.reactivex.Single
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
    val chooseClubS = eventS.ofType(AppEvent.User.Products.ChooseClub::class.java)
        .map { it.clubId }
        .shareEventsForever()

    // The clubs of the selected company are the ones to choose from.
    val companyClubsS = Observables.combineLatest(clubsS, selectedCompanyIdS) { clubs, companyId ->
        clubs.filter { it.companyId == companyId.value }
    }
        .distinctUntilChanged()
        .shareStatesForever()

    // The home club of the active remote account of the selected company (else of the first one).
    val homeClubIdS = Observables.combineLatest(activeRemoteAccountsS, selectedCompanyIdS) { accounts, companyId ->
        (accounts.firstOrNull { it.companyId == companyId.value?.toString() } ?: accounts.firstOrNull())?.homeClubId.optional
    }

    // The chosen (or saved) club while it is one of the company's clubs (or they are not loaded
    // yet), else the home club.
    val selectedClubS = Observables.combineLatest(
        chooseClubS.map { it.optional }.startWith(oldSelectedClubIdForProducts.optional),
        homeClubIdS,
        companyClubsS
    ) { choice, homeClubId, clubs ->
        (choice.value?.takeIf { id -> clubs.isEmpty() || clubs.any { it.id == id } } ?: homeClubId.value).optional
    }
        .distinctUntilChanged()
        .shareStatesForever()

    // Fetched for the selected company when it or the 10-minute clock changes, and on refresh.
    val hasCompanyS = selectedCompanyIdS.map { it.isNotNull() }
    val triggerS = Observable.merge(
        Observables.combineLatest(currentTimeS, selectedCompanyIdS.distinctUntilChanged()) { _, _ -> },
        eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Products }.map { }
    )
        .filterByOther(hasCompanyS)
        .filterByOther(tokenS) { it.isNotNull() }
        .publish()
    // Loading is set before the fetch sees the trigger, so a result given at once clears it.
    val isLoadingS = BehaviorRelay.createDefault(false)
    triggerS.map { true }.subscribeForever(isLoadingS)
    val fetchOutput = dataRepo.fetchProductsData(tokenS, selectedCompanyIdS, triggerS)
    fetchOutput.streamS.map { false }.subscribeForever(isLoadingS)
    val fetchSuccessS = fetchOutput.streamS
        .ofType(FetchProductsSuccess::class.java)
        .map { }
        .shareEventsForever()
    triggerS.connect()

    val catalogResultS = selectedClubS.loadForClub(dbChangeS, dbLoadAvailableProducts)
    val categoriesResultS = selectedClubS.loadForClub(dbChangeS, dbLoadProductCategories)
    val boughtResultS = currentTimeS
        .switchMap { time -> loadList(dbChangeS) { dbLoadBoughtProducts(time) } }
        .shareStatesForever()

    val commandS = Observable.merge(
        chooseClubS.map<AppCommand> { AppCommand.SaveSelectedClubIdForProducts(it) },
        Observable.mergeArray(
            fetchOutput.streamS.ofType(Failure::class.java),
            catalogResultS.ofType(Failure::class.java),
            categoriesResultS.ofType(Failure::class.java),
            boughtResultS.ofType(Failure::class.java)
        ).mapToNotifyAppCommandS()
    )

    return ProductsAppOutput(
        selectedClubS,
        companyClubsS,
        categoriesResultS.values(),
        catalogResultS.values(),
        boughtResultS.values(),
        isLoadingS.distinctUntilChanged(),
        fetchSuccessS
    ) to commandS
}

private fun <T> loadList(dbChangeS: Observable<Unit>, load: () -> Single<List<T>>): Observable<LoadResult<List<T>>> =
    loadFromDbSingle(dbChangeS, load, { LoadSuccess(it) }, { LoadFailure(it) })

/** Loads for the selected club on every db change; no club gives an empty list. */
private fun <T> Observable<Optional<Long>>.loadForClub(
    dbChangeS: Observable<Unit>,
    load: (Long) -> Single<List<T>>
): Observable<LoadResult<List<T>>> = switchMap { club ->
    val clubId = club.value
    if (clubId == null) Observable.just<LoadResult<List<T>>>(LoadSuccess(emptyList()))
    else loadList(dbChangeS) { load(clubId) }
}.shareStatesForever()

@Suppress("UNCHECKED_CAST")
internal fun <T> Observable<out LoadResult<T>>.values(): Observable<T> =
    ofType(LoadSuccess::class.java).map { it.value as T }.shareStatesForever()
