package com.talsatro.perfectgym.profile.products

import com.talsatro.perfectgym.appresult.ActionFailure
import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.LoadFailure
import com.talsatro.perfectgym.appresult.LoadSuccess
import com.talsatro.perfectgym.appresult.toActionResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.BuyProductsAppOutput
import com.talsatro.perfectgym.data.DbPendingOrder
import com.talsatro.perfectgym.data.GeneratePaymentLinkResponse
import com.talsatro.perfectgym.data.OpenBrowserAppCommand
import com.talsatro.perfectgym.data.PaymentStatus
import com.talsatro.perfectgym.data.PendingOrder
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.db.loadFromDbSingle
import com.talsatro.perfectgym.entitiesendpoint.GeneratePaymentLinkParams
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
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
    val buyS = eventS.ofType(AppEvent.User.Products.Buy::class.java).shareEventsForever()

    // A payment link for the product at the selected club; the order is kept until paid or failed.
    val buyResultS = buyS
        .pairWithLatestFrom(Observables.combineLatest(tokenS, activeRemoteAccountsS, selectedClubS))
        .flatMapSingle { (buy, state) ->
            val (token, accounts, club) = state
            val remoteAccountId = accounts.firstOrNull()?.id
            val clubId = club.value
            if (token.value == null || remoteAccountId == null || clubId == null) {
                Single.just<ActionResult<GeneratePaymentLinkResponse>>(ActionFailure("No membership or club selected", null))
            } else {
                apiGeneratePaymentLink(token.value, GeneratePaymentLinkParams(remoteAccountId, buy.productId, clubId))
                    .flatMap { link -> dbSavePendingOrders(listOf(DbPendingOrder(link.reference, buy.productId))).toSingleDefault(link) }
                    .toActionResult()
            }
        }
        .share()
    // Subscribed to the requests before the call is, so a result given at once ends the busy state.
    val buyInProgressS = Observable.merge(buyS.map { true }, buyResultS.map { false })
        .startWith(false)
        .distinctUntilChanged()
        .shareStatesForever()

    // Every pending order's status, on the 10-minute clock and when asked; paid or failed ones are deleted.
    val checkResultS = Observable.merge(
        currentTimeS.map { },
        eventS.ofType(AppEvent.User.Products.CheckPaymentStatus::class.java).map { }
    )
        .mapToLatestFrom(tokenS)
        .filterNotNull()
        .switchMap { token ->
            dbLoadDbPendingOrders()
                .flattenAsObservable { it }
                .flatMapSingle { order ->
                    apiGetPaymentStatus(token, order.reference)
                        .flatMap { status ->
                            if (status.isPaid || status.isFailed) dbDeletePendingOrder(order.reference).toSingleDefault(status)
                            else Single.just(status)
                        }
                        .toActionResult()
                }
                .onErrorReturn { ActionFailure(it.message, it) }
        }
        .shareEventsForever()

    val clearResultS = eventS.ofType(AppEvent.User.Products.ClearPendingOrders::class.java)
        .switchMapSingle { dbClearPendingOrders().toSingleDefault(Unit).toActionResult() }
        .shareEventsForever()

    val buySuccessS = buyResultS.ofType(ActionSuccess::class.java).map { it.value as GeneratePaymentLinkResponse }
    val writeS = Observable.merge(
        buySuccessS.map { },
        checkResultS.ofType(ActionSuccess::class.java).filter { (it.value as PaymentStatus).let { s -> s.isPaid || s.isFailed } }.map { },
        clearResultS.ofType(ActionSuccess::class.java).map { }
    ).shareEventsForever()

    val pendingOrdersResultS = loadFromDbSingle(dbChangeS, dbLoadPendingOrders, { LoadSuccess(it) }, { LoadFailure(it) })
        .shareStatesForever()

    val commandS = Observable.merge(
        buySuccessS.map<AppCommand> { OpenBrowserAppCommand(it.url) },
        Observable.mergeArray(
            buyResultS.ofType(Failure::class.java),
            checkResultS.ofType(Failure::class.java),
            clearResultS.ofType(Failure::class.java),
            pendingOrdersResultS.ofType(Failure::class.java)
        ).mapToNotifyAppCommandS()
    )

    return BuyProductsAppOutput(pendingOrdersResultS.values(), buyInProgressS, writeS) to commandS
}
