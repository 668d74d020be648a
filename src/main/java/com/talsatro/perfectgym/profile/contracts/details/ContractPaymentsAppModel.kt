/*
 * Runs two chained calls. A PayContractCharge event asks for a payment link, and the reference of
 * the latest link is later checked for its status. Each check is triggered by a clock tick or a
 * CheckPaymentStatus event, and the status output keeps the result of the last successful check.
 */
package com.talsatro.perfectgym.profile.contracts.details

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.entitiesendpoint.GeneratePaymentLinkParams
import com.talsatro.perfectgym.home.linkCommandS
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Instant

/**
 * Pays an unpaid charge of the selected contract through a payment link, then checks the last
 * payment's status on the 10-minute clock and when asked.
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
    val pay = eventS.ofType(AppEvent.User.Products.PayContractCharge::class.java)
        .pairWithLatestFrom(Observables.combineLatest(activeRemoteAccountsS, selectedContractIdS, contractChargeS))
        .callWithToken(tokenS) { token, (event, state) ->
            val (accounts, contractId, charges) = state
            // Throws IllegalStateException when no unpaid charge has the event's id under the
            // selected contract, for example when the charge is already paid or belongs to another
            // contract.
            val charge = checkNotNull(charges.firstOrNull { it.id == event.chargeId && it.contractId == contractId.value && !it.isPaid }) {
                "No unpaid charge of the selected contract"
            }
            // The first active remote account is the one charged.
            val remoteAccountId = checkNotNull(accounts.firstOrNull()) { "No membership selected" }.id
            apiGeneratePaymentLink(token, GeneratePaymentLinkParams(remoteAccountId, contractId = charge.contractId, contractChargeId = charge.id))
        }
    // Only the reference of the latest successful link is checked, so the payment of an earlier
    // link is no longer followed once a new link exists.
    val check = Observable.merge(currentTimeS.map { }, eventS.ofType(AppEvent.User.Products.CheckPaymentStatus::class.java))
        .mapToLatestFrom(pay.resultS.ofType(ActionSuccess::class.java).map { it.value as GeneratePaymentLinkResponse })
        .filterByOther(tokenS) { it.isNotNull() }
        .callWithToken(tokenS) { token, link -> apiGetPaymentStatus(token, link.reference) }
    // Starts empty. A failed check emits nothing here, so the last known status stays.
    val statusS = check.resultS.ofType(ActionSuccess::class.java)
        .map { (it.value as PaymentStatus).optional }
        .startWith(Optional<PaymentStatus>(null))
        .shareStatesForever()
    // Failed checks become notify commands.
    val commandS = Observable.merge(pay.linkCommandS(), check.resultS.ofType(Failure::class.java).mapToNotifyAppCommandS())
    return ContractPaymentsAppOutput(statusS) to commandS
}
