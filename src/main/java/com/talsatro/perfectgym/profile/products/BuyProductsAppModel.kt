/*
 * Keeps product purchases as pending orders in the db until their payments settle. A Buy event
 * asks for a payment link at the selected club and saves the order. A clock tick or a
 * CheckPaymentStatus event checks every stored order and deletes the ones that are paid or failed,
 * and ClearPendingOrders deletes them all. Each such write signals writeS, while the pending-order
 * list loads through loadResultS on the incoming dbChangeS.
 */
package com.talsatro.perfectgym.profile.products

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.entitiesendpoint.GeneratePaymentLinkParams
import com.talsatro.perfectgym.home.linkCommandS
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Instant

fun buyProductsAppModel(
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    currentTimeS: Observable<Instant>,
    dbChangeS: Observable<Unit>,
    activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
    selectedClubS: Observable<Optional<Long>>,
    apiGeneratePaymentLink: (token: String, param: GeneratePaymentLinkParams) -> Single<GeneratePaymentLinkResponse>,
    apiGetPaymentStatus: (token: String, reference: String) -> Single<PaymentStatus>,
    dbLoadPendingOrders: () -> Single<List<PendingOrder>>,
    dbLoadDbPendingOrders: () -> Single<List<DbPendingOrder>>,
    dbSavePendingOrders: (pendingOrders: List<DbPendingOrder>) -> Completable,
    dbClearPendingOrders: () -> Completable,
    dbDeletePendingOrder: (reference: String) -> Completable
): Pair<BuyProductsAppOutput, Observable<AppCommand>> {
    // A payment link for the product at the selected club; the order is kept until paid or failed.
    val buy = eventS.ofType(AppEvent.User.Products.Buy::class.java)
        .pairWithLatestFrom(Observables.combineLatest(activeRemoteAccountsS, selectedClubS))
        .callWithToken(tokenS) { token, (event, state) ->
            val remoteAccountId = checkNotNull(state.first.firstOrNull()) { "No membership selected" }.id
            // Both checks throw IllegalStateException inside the call when no active account or no
            // club is selected.
            val clubId = checkNotNull(state.second.value) { "No club selected" }
            // The order is saved only after the link comes back, and the link is passed on after
            // the save. If the save fails, the whole call fails.
            apiGeneratePaymentLink(token, GeneratePaymentLinkParams(remoteAccountId, event.productId, clubId))
                .flatMap { dbSavePendingOrders(listOf(DbPendingOrder(it.reference, event.productId))).toSingleDefault(it) }
        }

    // Each pending order's status, on the 10-minute clock and when asked: true when deleted (paid or failed).
    val checkResultS = Observable.merge(currentTimeS.map { }, eventS.ofType(AppEvent.User.Products.CheckPaymentStatus::class.java))
        .mapToLatestFrom(tokenS)
        .filterNotNull()
        .switchMap { token ->
            dbLoadDbPendingOrders()
                .flattenAsObservable { it }
                .flatMapSingle { order ->
                    apiGetPaymentStatus(token, order.reference)
                        .flatMap { status ->
                            if (status.isPaid || status.isFailed) dbDeletePendingOrder(order.reference).toSingleDefault(true)
                            else Single.just(false)
                        }
                        .toActionResult()
                }
                .onErrorReturn { ActionFailure(it.message, it) }
        }
        .shareEventsForever()

    // A successful clear maps to true, so deletedS counts it as a deletion.
    val clearResultS = eventS.ofType(AppEvent.User.Products.ClearPendingOrders::class.java)
        .switchMapSingle { dbClearPendingOrders().toSingleDefault(true).toActionResult() }
        .shareEventsForever()

    val pendingOrdersResultS = loadResultS(dbChangeS, dbLoadPendingOrders)
    // Buy commands come from the link; failed checks, clears and loads become notify commands.
    val commandS = Observable.merge(
        buy.linkCommandS(),
        Observable.mergeArray(checkResultS, clearResultS, pendingOrdersResultS).ofType(Failure::class.java).mapToNotifyAppCommandS()
    )
    // A check that left an order pending gives ActionSuccess(false) and is dropped; a deleted
    // order or a clear gives true.
    val deletedS = Observable.merge(checkResultS, clearResultS).filter { it == ActionSuccess(true) }.map { }
    // Signals each db write: an order saved by a successful buy, or a deletion.
    val writeS = Observable.merge(buy.successS(), deletedS).shareEventsForever()
    return BuyProductsAppOutput(pendingOrdersResultS.successValues(), writeS) to commandS
}
