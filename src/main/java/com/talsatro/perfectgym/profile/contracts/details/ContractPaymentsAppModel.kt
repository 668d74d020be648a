package com.talsatro.perfectgym.profile.contracts.details

import com.jakewharton.rxrelay2.BehaviorRelay
import com.talsatro.perfectgym.appresult.ActionFailure
import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.toActionResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ContractPaymentsAppOutput
import com.talsatro.perfectgym.data.DbContractCharge
import com.talsatro.perfectgym.data.GeneratePaymentLinkResponse
import com.talsatro.perfectgym.data.OpenBrowserAppCommand
import com.talsatro.perfectgym.data.PaymentStatus
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.entitiesendpoint.GeneratePaymentLinkParams
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.subscribeForever
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Instant

/**
 * Pays an unpaid charge of the selected contract through a payment link, then checks the payment
 * on the 10-minute clock and when asked until the server reports it paid or failed.
 */
fun contractPaymentsAppModel(
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
    selectedContractIdS: Observable<Optional<String>>,
    contractChargeS: Observable<List<DbContractCharge>>,
    currentTimeS: Observable<Instant>,
    apiGeneratePaymentLink: (token: String, param: GeneratePaymentLinkParams) -> Single<GeneratePaymentLinkResponse>,
    apiGetPaymentStatus: (token: String, reference: String) -> Single<PaymentStatus>
): Pair<ContractPaymentsAppOutput, Observable<AppCommand>> {
    val payS = eventS.ofType(AppEvent.User.Products.PayContractCharge::class.java).shareEventsForever()

    val payResultS = payS
        .pairWithLatestFrom(Observables.combineLatest(tokenS, activeRemoteAccountsS, selectedContractIdS, contractChargeS) { token, accounts, contractId, charges ->
            PayState(token.value, accounts.firstOrNull()?.id, contractId.value, charges)
        })
        .switchMapSingle { (pay, state) ->
            val charge = state.charges.firstOrNull { it.id == pay.chargeId && it.contractId == state.contractId && !it.isPaid }
            when {
                state.token == null || state.remoteAccountId == null ->
                    Single.just<ActionResult<GeneratePaymentLinkResponse>>(ActionFailure("No membership selected", null))
                charge == null -> Single.just(ActionFailure("No unpaid charge of the selected contract", null))
                else -> apiGeneratePaymentLink(
                    state.token,
                    GeneratePaymentLinkParams(state.remoteAccountId, contractId = charge.contractId, contractChargeId = charge.id)
                ).toActionResult()
            }
        }
        .share()
    // Subscribed to the requests before the call is, so a result given at once ends the busy state.
    val paymentInProgressS = Observable.merge(payS.map { true }, payResultS.map { false })
        .startWith(false)
        .distinctUntilChanged()
        .shareStatesForever()
    val linkS = payResultS.ofType(ActionSuccess::class.java).map { it.value as GeneratePaymentLinkResponse }

    // The reference of the payment being checked; cleared once paid or failed.
    val referenceS = BehaviorRelay.createDefault(Optional<String>(null))
    linkS.map { it.reference.optional }.subscribeForever(referenceS)

    val checkResultS = Observable.merge(
        currentTimeS.map { },
        eventS.ofType(AppEvent.User.Products.CheckPaymentStatus::class.java).map { }
    )
        .pairWithLatestFrom(Observables.combineLatest(tokenS, referenceS))
        .map { (_, state) -> state }
        .filter { (token, reference) -> token.value != null && reference.value != null }
        .switchMapSingle { (token, reference) ->
            apiGetPaymentStatus(token.value!!, reference.value!!).map { it.copy(reference = reference.value) }.toActionResult()
        }
        .shareEventsForever()
    val statusS = checkResultS.ofType(ActionSuccess::class.java).map { it.value as PaymentStatus }
    statusS.filter { (it.isPaid || it.isFailed) && it.reference == referenceS.value?.value }.map { Optional<String>(null) }.subscribeForever(referenceS)

    val paymentStatusS = Observable.merge(linkS.map { PaymentStatus(it.reference, null) }, statusS)
        .map { it.optional }
        .startWith(Optional<PaymentStatus>(null))
        .shareStatesForever()

    val commandS = Observable.merge(
        linkS.map<AppCommand> { OpenBrowserAppCommand(it.url) },
        Observable.merge(payResultS.ofType(Failure::class.java), checkResultS.ofType(Failure::class.java)).mapToNotifyAppCommandS()
    )
    return ContractPaymentsAppOutput(paymentStatusS, paymentInProgressS) to commandS
}

private data class PayState(val token: String?, val remoteAccountId: Long?, val contractId: String?, val charges: List<DbContractCharge>)
