package com.talsatro.perfectgym.profile.contracts.details

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.home.linkCommandS
import com.talsatro.perfectgym.util.*
import io.reactivex.*

/**
 * Opens the gym's freeze page for the contract of a Freeze event, or the selected one if it names none,
 * of the event's remote account.
 */
fun contractFreezeAppModel(
    contractEventS: Observable<AppEvent.User.Account.Contract>,
    tokenS: Observable<Optional<String>>,
    selectedContractIdS: Observable<Optional<String>>,
    apiContractFreezeLink: (token: String, remoteAccountId: Long, contractId: String) -> Single<LinkResponse>
): Pair<ContractFreezeAppOutput, Observable<AppCommand>> {
    val call = contractEventS.ofType(AppEvent.User.Account.Contract.Freeze::class.java)
        .pairWithLatestFrom(selectedContractIdS.startWith(Optional<String>(null)))
        .map { (freeze, selected) -> (freeze.contractId.takeIf { it.isNotBlank() } ?: selected.value)?.let { freeze.remoteAccountId to it }.optional }
        .filterNotNull()
        .callWithToken(tokenS) { token, (remoteAccountId, contractId) -> apiContractFreezeLink(token, remoteAccountId, contractId) }
    return ContractFreezeAppOutput(call.inProgressS) to call.linkCommandS()
}
