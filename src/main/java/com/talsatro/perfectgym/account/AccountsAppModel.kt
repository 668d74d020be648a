package com.talsatro.perfectgym.account

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.db.loadFromDbSingle
import com.talsatro.perfectgym.entitiesendpoint.UpdateAccountParams
import com.talsatro.perfectgym.util.*
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import java.io.File
import java.util.concurrent.TimeUnit

data class AccountsAppModelOutput(
    val output: AccountAppOutput,
    val commandS: Observable<AppCommand>,
    val accountRefreshRequestS: Observable<Unit>,
    val userDataRefreshS: Observable<Unit>,
    val membershipDataRefreshS: Observable<Unit>
)

/**
 * The user account and memberships from the db; selecting, discovering and refreshing memberships,
 * updating the account, and the chosen contract with its charges.
 */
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
    val userAccountLoadS = loadResultS(reloadDataRequestS) { dbLoadUserAccount().map { it.optional }.toSingle(Optional(null)) }
    val userAccountS = userAccountLoadS.successValues().shareStatesForever()
    val remoteAccountsLoadS = loadResultS(reloadDataRequestS, dbLoadRemoteAccountsDetails)
    val allRemoteAccountsS = remoteAccountsLoadS.successValues().shareStatesForever()
    val activeRemoteAccountsS = allRemoteAccountsS.map { it.filter(RemoteAccountDetails::isActive) }.shareStatesForever()

    // Contracts of the active memberships, reloaded when those change or the db does.
    val contractsLoadS = activeRemoteAccountsS
        .map { accounts -> accounts.map { it.companyId } }
        .distinctUntilChanged()
        .switchMap { companyIds -> loadResultS(reloadDataRequestS) { dbLoadRemoteAccountContracts(companyIds) } }
        .shareStatesForever()
    val chargesLoadS = loadResultS(reloadDataRequestS, dbLoadContractCharges)

    // A membership or its discovery is refused at once when its company is known to be
    // unavailable in this app.
    val companiesStateS = Observables.combineLatest(allCompaniesS.startWith(emptyList<DbCompany>()), isUniversalS)
    val selectCall = eventS.ofType(AppEvent.User.Account.SelectRemoteAccount::class.java)
        .pairWithLatestFrom(Observables.combineLatest(allRemoteAccountsS.startWith(emptyList<RemoteAccountDetails>()), companiesStateS))
        .callWithToken(tokenS) { token, (event, state) ->
            val (accounts, companiesState) = state
            val companyId = accounts.find { it.id == event.id }?.companyId
            if (companyId != null && companiesState.isUnavailable(companyId)) unavailableError()
            else apiSelectRemoteAccount(token, event.id)
        }
    val discoverCall = eventS.ofType(AppEvent.User.Account.DiscoverRemoteAccount::class.java)
        .pairWithLatestFrom(companiesStateS)
        .callWithToken(tokenS) { token, (event, companiesState) ->
            if (companiesState.isUnavailable(event.companyId)) unavailableError()
            else apiDiscoverRemoteAccount(token, event.companyId.toLong(), event.email)
        }
    val updateCall = eventS.ofType(AppEvent.User.Account.UpdateAccount::class.java)
        .map { UpdateAccountParams(it.firstName, it.lastName) }
        .callWithToken(tokenS, apiUpdateAccount)
    val photoCall = eventS.ofType(AppEvent.User.Account.UpdatePhoto::class.java)
        .map { it.file }
        .callWithToken(tokenS, apiUpdateAccountPhoto)

    val selectSuccessS = selectCall.successS()
    val discoverSuccessS = discoverCall.successS()
    val updateSuccessS = Observable.merge(updateCall.successS(), photoCall.successS())

    // Refresh requests are throttled so a double tap fetches once.
    val accountSettingsTriggerS = Observable.merge(
        eventS.ofType(AppEvent.RefreshAccountSettings::class.java).throttleFirst(1, TimeUnit.SECONDS, scheduler).map { },
        updateSuccessS
    ).shareEventsForever()
    val remoteAccountsTriggerS = Observable.merge(
        eventS.ofType(AppEvent.RefreshRemoteAccounts::class.java).throttleFirst(1, TimeUnit.SECONDS, scheduler).map { },
        selectSuccessS,
        discoverSuccessS
    ).shareEventsForever()
    // Subscribed to the trigger before the fetches, so "started" comes before a result.
    val remoteAccountsStartedS = remoteAccountsTriggerS.map { true }.shareEventsForever()
    val accountSettingsFetch = dataRepo.fetchAccountSettings(tokenS, accountSettingsTriggerS)
    val remoteAccountsFetch = dataRepo.fetchRemoteAccounts(tokenS, remoteAccountsTriggerS)
    val contractsFetch = dataRepo.fetchRemoteAccountContracts(tokenS, remoteAccountsTriggerS)
    val refreshRemoteAccountsInProgressS = Observables.combineLatest(
        Observable.merge(remoteAccountsStartedS, remoteAccountsFetch.streamS.map { false }).startWith(false),
        Observable.merge(remoteAccountsStartedS, contractsFetch.streamS.map { false }).startWith(false)
    ) { accounts, contracts -> accounts || contracts }
        .distinctUntilChanged()
        .shareStatesForever()

    // The chosen contract is forgotten on logout and when another membership is selected.
    val selectedContractIdS = Observable.merge(
        eventS.ofType(AppEvent.User.Account.Contract.ChooseContract::class.java).map { it.contractId.optional },
        logoutS.map { Optional<String>(null) },
        selectSuccessS.map { Optional<String>(null) }
    )
        .startWith(Optional<String>(null))
        .distinctUntilChanged()
        .shareStatesForever()
    val contractChargeS = Observables.combineLatest(selectedContractIdS, chargesLoadS.successValues()) { id, charges ->
        charges.filter { it.contractId == id.value }
    }.shareStatesForever()

    val dbChangeS = Observable.mergeArray(
        accountSettingsFetch.streamS.ofType(FetchDataSuccess::class.java).map { },
        remoteAccountsFetch.streamS.ofType(FetchDataSuccess::class.java).map { },
        contractsFetch.streamS.ofType(FetchDataSuccess::class.java).map { },
        selectSuccessS,
        discoverSuccessS,
        updateSuccessS
    ).shareEventsForever()

    val commandS = Observable.mergeArray(
        userAccountLoadS.ofType(Failure::class.java),
        remoteAccountsLoadS.ofType(Failure::class.java),
        contractsLoadS.ofType(Failure::class.java),
        chargesLoadS.ofType(Failure::class.java),
        selectCall.resultS.ofType(Failure::class.java),
        discoverCall.resultS.ofType(Failure::class.java),
        updateCall.resultS.ofType(Failure::class.java),
        photoCall.resultS.ofType(Failure::class.java),
        accountSettingsFetch.streamS.ofType(Failure::class.java),
        remoteAccountsFetch.streamS.ofType(Failure::class.java),
        contractsFetch.streamS.ofType(Failure::class.java)
    ).mapToNotifyAppCommandS()

    return AccountsAppModelOutput(
        AccountAppOutput(
            userAccountS,
            activeRemoteAccountsS,
            allRemoteAccountsS,
            contractsLoadS.successValues().shareStatesForever(),
            selectedContractIdS,
            contractChargeS,
            dbChangeS,
            selectSuccessS,
            Observables.combineLatest(updateCall.inProgressS, photoCall.inProgressS) { a, b -> a || b }.distinctUntilChanged().shareStatesForever(),
            refreshRemoteAccountsInProgressS,
            selectCall.inProgressS
        ),
        commandS,
        // A discovered membership brings new data: everything is fetched again.
        discoverSuccessS,
        logoutS,
        // The data of the former membership is cleared.
        selectSuccessS
    )
}

/** The company id of the active (selected) membership, if any. */
fun Observable<List<RemoteAccountDetails>>.mapToSelectedCompanyId(): Observable<Optional<Long>> =
    map { accounts -> accounts.firstOrNull { it.isActive }?.companyId?.toLongOrNull().optional }

/** A logged-in user without an active membership. */
fun isUserAGuest(account: DbAccount?, remoteAccounts: List<RemoteAccountDetails>): Boolean =
    account != null && remoteAccounts.none { it.isActive }

/** A known company that is inactive or, in the universal app, not visible there. */
private fun Pair<List<DbCompany>, Boolean>.isUnavailable(companyId: String): Boolean =
    first.find { it.id == companyId }?.let { !it.isActive || (second && !it.isVisibleInUniversal) } == true

private fun <T> unavailableError(): Single<T> = Single.error(IllegalStateException("This membership's company is not available"))

