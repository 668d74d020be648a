/*
 * Turns a contract Buy event into a create-contract link call for the event's club, using the
 * current token. The output carries the call's in-progress state, and the commands come from its
 * result through linkCommandS.
 */
package com.talsatro.perfectgym.profile.contracts

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.entitiesendpoint.GenerateCreateContractLinkParams
import com.talsatro.perfectgym.home.linkCommandS
import com.talsatro.perfectgym.util.*
import io.reactivex.*

fun buyContractAppModel(
    contractEventS: Observable<AppEvent.User.Account.Contract>,
    tokenS: Observable<Optional<String>>,
    apiGenerateCreateContractLink: (token: String, param: GenerateCreateContractLinkParams) -> Single<LinkResponse>
): Pair<BuyContractAppOutput, Observable<AppCommand>> {
    val call = contractEventS.ofType(AppEvent.User.Account.Contract.Buy::class.java)
        .map { GenerateCreateContractLinkParams(it.clubId) }
        .callWithToken(tokenS, apiGenerateCreateContractLink)
    return BuyContractAppOutput(call.inProgressS) to call.linkCommandS()
}
