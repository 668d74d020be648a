package com.talsatro.perfectgym.profile.products

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.entitiesendpoint.DiscountedProductPriceParams
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.TimeUnit

/** The member's discounted prices of the selected club's catalog, asked again on a products refresh. */
fun discountedPricesAppModel(
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    selectedClubS: Observable<Optional<Long>>,
    catalogS: Observable<List<AvailableProduct>>,
    apiGetDiscountedProductPrice: (token: String, param: DiscountedProductPriceParams) -> Single<List<DiscountedProductPrice>>,
    scheduler: Scheduler
): Pair<DiscountedPricesAppOutput, Observable<AppCommand>> {
    // A club change reloads the catalog too, so the request waits for both to settle.
    val requestS = Observables.combineLatest(tokenS, selectedClubS, catalogS.map { list -> list.map { it.product.id } })
        .distinctUntilChanged()
        .debounce(300, TimeUnit.MILLISECONDS, scheduler)
        .shareStatesForever()
    val refreshS = eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Products }.mapToLatestFrom(requestS)
    val resultS = Observable.merge(requestS, refreshS)
        .switchMapSingle { (token, club, productIds) ->
            val clubId = club.value
            val call = if (token.value == null || clubId == null || productIds.isEmpty()) Single.just(emptyList())
            else apiGetDiscountedProductPrice(token.value, DiscountedProductPriceParams(clubId, productIds))
            call.toActionResult()
        }
        .shareEventsForever()
    // A failed call leaves no prices, so none of another club's stay shown.
    val pricesS = resultS.map { (it as? ActionSuccess)?.value ?: emptyList() }
        .startWith(emptyList<DiscountedProductPrice>())
        .shareStatesForever()
    return DiscountedPricesAppOutput(pricesS) to resultS.ofType(Failure::class.java).mapToNotifyAppCommandS()
}
