package com.talsatro.perfectgym.profile.products

import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.toActionResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AvailableProduct
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DiscountedPricesAppOutput
import com.talsatro.perfectgym.data.DiscountedProductPrice
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.entitiesendpoint.DiscountedProductPriceParams
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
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
    val refreshS = eventS.ofType(AppEvent.User.Refresh::class.java)
        .filter { it.type == DataType.Products }
        .mapToLatestFrom(requestS)

    val callS = Observable.merge(requestS, refreshS).shareEventsForever()
    val resultS = callS
        .switchMapSingle { (token, club, productIds) ->
            val clubId = club.value
            if (token.value == null || clubId == null || productIds.isEmpty()) {
                Single.just<ActionResult<List<DiscountedProductPrice>>>(ActionSuccess(emptyList()))
            } else {
                apiGetDiscountedProductPrice(token.value, DiscountedProductPriceParams(clubId, productIds)).toActionResult()
            }
        }
        .share()
    // Subscribed to the calls before the api is, so a result given at once ends the loading state.
    val isLoadingS = Observable.merge(callS.map { true }, resultS.map { false })
        .startWith(false)
        .distinctUntilChanged()
        .shareStatesForever()

    // A failed call leaves no prices, so none of another club's stay shown.
    val pricesS = resultS
        .map { (it as? ActionSuccess)?.value ?: emptyList() }
        .startWith(emptyList<DiscountedProductPrice>())
        .shareStatesForever()

    return DiscountedPricesAppOutput(pricesS, isLoadingS) to resultS.ofType(Failure::class.java).mapToNotifyAppCommandS()
}
