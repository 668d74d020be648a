package com.talsatro.perfectgym.profile.contracts

import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.BuyContractAppOutput
import com.talsatro.perfectgym.data.CreateContractLinkResponse
import com.talsatro.perfectgym.entitiesendpoint.GenerateCreateContractLinkParams
import com.talsatro.perfectgym.home.linkAppModel
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable
import io.reactivex.Single

/** Opens the gym's page for a new contract at the club of a Buy event. */
fun buyContractAppModel(
    contractEventS: Observable<AppEvent.User.Account.Contract>,
    tokenS: Observable<Optional<String>>,
    apiGenerateCreateContractLink: (token: String, param: GenerateCreateContractLinkParams) -> Single<CreateContractLinkResponse>
): Pair<BuyContractAppOutput, Observable<AppCommand>> {
    val (isBusyS, commandS) = linkAppModel(
        contractEventS.ofType(AppEvent.User.Account.Contract.Buy::class.java).map { GenerateCreateContractLinkParams(it.clubId) },
        tokenS,
        apiGenerateCreateContractLink
    )
    return BuyContractAppOutput(isBusyS) to commandS
}
