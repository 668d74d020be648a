/*
 * Builds the account feature as a graph of streams. The user's account, remote accounts, their
 * contracts and contract charges are loaded from the local store, with reloadDataRequestS passed
 * as the reload trigger. Select, discover, update and photo events become API calls made with the
 * latest token. A successful select or discover triggers a fetch of remote accounts, and a
 * successful update or photo upload triggers a fetch of account settings. Failures from every
 * load, call and fetch are merged into one command stream. The states and events the screens read
 * are packed into AccountAppOutput.
 */
package com.talsatro.perfectgym.account

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.Account.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.entitiesendpoint.UpdateAccountParams
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The first field holds the screen-facing streams. The last three hold success events that other
 * parts of the app may react to: discover success, logout and select success, in that positional
 * order from the return statement below.
 */
data class AccountsAppModelOutput(
    val output: AccountAppOutput,
    val commandS: Observable<AppCommand>,
    val accountRefreshRequestS: Observable<Unit>,
    val userDataRefreshS: Observable<Unit>,
    val membershipDataRefreshS: Observable<Unit>
)

fun accountsAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    logoutS: Observable<Unit>,
    allCompaniesS: Observable<List<DbCompany>>,
    isUniversalS: Observable<Boolean>,
    apiUpdateAccount: (String, UpdateAccountParams) -> Single<UpdateAccountResponse>,
    apiUpdateAccountPhoto: (String, File) -> Single<UpdateAccountResponse>,
    apiSelectRemoteAccount: (String, Long) -> Single<EmptyResponse>,
    apiDiscoverRemoteAccount: (String, Long, String) -> Single<EmptyResponse>,
    dbLoadUserAccount: () -> Maybe<DbAccount>,
    dbLoadRemoteAccountsDetails: () -> Single<List<RemoteAccountDetails>>,
    dbLoadRemoteAccountContracts: (List<String>) -> Single<List<RemoteAccountContract>>,
    dbLoadContractCharges: () -> Single<List<DbContractCharge>>,
    reloadDataRequestS: Observable<Unit>,
    scheduler: Scheduler
): AccountsAppModelOutput {
    /**
     * Maybe.toSingle with a default turns "no stored account" into an empty Optional rather than
     * an error, so a missing account is still a successful load.
     */
    val userAccountLoadS = loadResultS(reloadDataRequestS) { dbLoadUserAccount().map { it.optional }.toSingle(Optional(null)) }
    val remoteAccountsLoadS = loadResultS(reloadDataRequestS, dbLoadRemoteAccountsDetails)
    val allRemoteAccountsS = remoteAccountsLoadS.successValues().shareStatesForever()
    /**
     * Derived from allRemoteAccountsS, so it updates whenever that list does. Both views stay
     * available: inactive accounts remain in the full list.
     */
    val activeRemoteAccountsS = allRemoteAccountsS.map { it.filter(RemoteAccountDetails::isActive) }.shareStatesForever()
    /**
     * Contracts are loaded for the company ids of the active accounts only. Load failures come
     * back as a separate stream and are merged into commandS below.
     */
    val (contractsS, contractsFailureS) = activeRemoteAccountsS.loadEach { accounts ->
        dbLoadRemoteAccountContracts(accounts.map { it.companyId })
    }
    val chargesLoadS = loadResultS(reloadDataRequestS, dbLoadContractCharges)

    /**
     * The remote account id carried by the event is sent as the path id of the select call.
     */
    val selectCall = eventS.ofType(SelectRemoteAccount::class.java)
        .callWithToken(tokenS) { token, event -> apiSelectRemoteAccount(token, event.id) }
    // A company known to be inactive, or hidden in the universal app, is refused at once.
    val unavailableCompanyIdsS = Observables.combineLatest(allCompaniesS, isUniversalS) { companies, isUniversal ->
        companies.filter { !it.isActive || isUniversal && !it.isVisibleInUniversal }.map { it.id }
    }
    /**
     * startWith(emptyList) gives the pairing a value before companies have loaded, so an early
     * discover event is not refused. Example: if company "12" is inactive, a discover for "12"
     * fails at once without a request, and the IllegalStateException flows out as an ordinary call
     * failure.
     */
    val discoverCall = eventS.ofType(DiscoverRemoteAccount::class.java)
        .pairWithLatestFrom(unavailableCompanyIdsS.startWith(emptyList<String>()))
        .callWithToken(tokenS) { token, (event, unavailableIds) ->
            if (event.companyId in unavailableIds) Single.error(IllegalStateException("This company is not available"))
            else apiDiscoverRemoteAccount(token, event.companyId.toLong(), event.email)
        }
    /**
     * Only the first and last names from the event reach the API.
     */
    val updateCall = eventS.ofType(UpdateAccount::class.java)
        .map { UpdateAccountParams(it.firstName, it.lastName) }
        .callWithToken(tokenS, apiUpdateAccount)
    val photoCall = eventS.ofType(UpdatePhoto::class.java).map { it.file }.callWithToken(tokenS, apiUpdateAccountPhoto)
    /**
     * Reused three times: as a fetch trigger, as an output event and to clear the selected
     * contract.
     */
    val selectSuccessS = selectCall.successS()
    val discoverSuccessS = discoverCall.successS()

    /**
     * Three sources trigger the same fetch, so the list is refreshed after a manual refresh and
     * after any account change the server accepted.
     */
    val remoteAccountsTriggerS = Observable.merge(
        // A double tap on refresh fetches once.
        eventS.ofType(AppEvent.RefreshRemoteAccounts::class.java).throttleFirst(1, TimeUnit.SECONDS, scheduler).map { },
        selectSuccessS,
        discoverSuccessS
    ).shareEventsForever()
    // Subscribed to the trigger before the fetch, so "started" comes before a result.
    val remoteAccountsStartedS = remoteAccountsTriggerS.map { true }.shareEventsForever()
    val remoteAccountsFetch = dataRepo.fetchRemoteAccounts(tokenS, remoteAccountsTriggerS)
    /**
     * Account settings are fetched again after an explicit refresh or after a successful name
     * update or photo upload, so the shown profile follows the server's copy.
     */
    val accountSettingsFetch = dataRepo.fetchAccountSettings(
        tokenS,
        Observable.merge(
            eventS.ofType(AppEvent.RefreshAccountSettings::class.java).map { },
            updateCall.successS(),
            photoCall.successS()
        )
    )

    // Forgotten on logout and when another membership is selected.
    val selectedContractIdS = Observable.merge(
        eventS.ofType(Contract.ChooseContract::class.java).map { it.contractId.optional },
        Observable.merge(logoutS, selectSuccessS).map { Optional<String>(null) }
    ).startWith(Optional<String>(null)).distinctUntilChanged().shareStatesForever()

    /**
     * Both fetches are merged so their failures reach commandS and their successes become a single
     * "data fetched" event in the output.
     */
    val fetchResultS = Observable.merge(accountSettingsFetch.streamS, remoteAccountsFetch.streamS)
    /**
     * ofType(Failure) keeps only failure values, so success results from the same streams never
     * become commands. Adding a new load or call here is what makes its errors visible to the
     * user.
     */
    val commandS = Observable.mergeArray<Any>(
        userAccountLoadS, remoteAccountsLoadS, contractsFailureS, chargesLoadS, selectCall.resultS, discoverCall.resultS,
        updateCall.resultS, photoCall.resultS, fetchResultS
    ).ofType(Failure::class.java).mapToNotifyAppCommandS()

    /**
     * The charges for the selected contract are the stored charges whose contractId equals the
     * selected id. With nothing selected, id.value is null, so only charges with a null contractId
     * match. The refresh indicator becomes true when a trigger fires and false on each emission of
     * the remote-accounts fetch, starting at false. The saving indicator is true while either the
     * update call or the photo call is in progress.
     */
    return AccountsAppModelOutput(
        AccountAppOutput(
            userAccountLoadS.successValues().shareStatesForever(),
            activeRemoteAccountsS,
            allRemoteAccountsS,
            contractsS,
            selectedContractIdS,
            Observables.combineLatest(selectedContractIdS, chargesLoadS.successValues()) { id, charges ->
                charges.filter { it.contractId == id.value }
            }.shareStatesForever(),
            fetchResultS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever(),
            selectSuccessS,
            Observables.combineLatest(updateCall.inProgressS, photoCall.inProgressS) { a, b -> a || b }.shareStatesForever(),
            remoteAccountsStartedS.mergeWith(remoteAccountsFetch.streamS.map { false }).startWith(false).shareStatesForever(),
            selectCall.inProgressS
        ),
        commandS,
        discoverSuccessS,
        logoutS,
        selectSuccessS
    )
}

/**
 * Picks the first active account in list order and parses its company id. If there is no active
 * account, or the id is not numeric, the result is an empty Optional. Example: [inactive "3",
 * active "7", active "9"] gives 7.
 */
fun Observable<List<RemoteAccountDetails>>.mapToSelectedCompanyId(): Observable<Optional<Long>> =
    map { accounts -> accounts.firstOrNull { it.isActive }?.companyId?.toLongOrNull().optional }

/** A logged-in user without an active membership. */
fun isUserAGuest(account: DbAccount?, remoteAccounts: List<RemoteAccountDetails>): Boolean =
    account != null && remoteAccounts.none { it.isActive }
