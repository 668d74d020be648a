package com.talsatro.perfectgym.profile.contracts.details

import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ContractFreezeAppOutput
import com.talsatro.perfectgym.data.ContractFreezeLinkResponse
import com.talsatro.perfectgym.home.linkAppModel
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import io.reactivex.Observable
import io.reactivex.Single

/** Sent as the remote account id: this model's inputs carry none, so the server finds it by contract. */
private const val UNKNOWN_REMOTE_ACCOUNT_ID = 0L

/** Opens the gym's freeze page for the contract of a Freeze event, or the selected one if it names none. */
fun contractFreezeAppModel(
    contractEventS: Observable<AppEvent.User.Account.Contract>,
    tokenS: Observable<Optional<String>>,
    selectedContractIdS: Observable<Optional<String>>,
    apiContractFreezeLink: (token: String, remoteAccountId: Long, contractId: String) -> Single<ContractFreezeLinkResponse>
): Pair<ContractFreezeAppOutput, Observable<AppCommand>> {
    val contractIdS = contractEventS.ofType(AppEvent.User.Account.Contract.Freeze::class.java)
        .pairWithLatestFrom(selectedContractIdS.startWith(Optional<String>(null)))
        .map { (freeze, selected) -> (freeze.contractId.takeIf { it.isNotBlank() } ?: selected.value).optional }
        .filterNotNull()
    val (isBusyS, commandS) = linkAppModel(contractIdS, tokenS) { token, contractId ->
        apiContractFreezeLink(token, UNKNOWN_REMOTE_ACCOUNT_ID, contractId)
    }
    return ContractFreezeAppOutput(isBusyS) to commandS
}
