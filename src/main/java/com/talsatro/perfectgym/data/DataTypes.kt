package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.appresult.FetchNoMembershipDataSuccess
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable

data class DataAppModelOutput(val output: DataAppOutput, val commandS: Observable<AppCommand>)

/**
 * Built by dataAppModel under its own names and read by appModel under others: the login
 * progress, every fetch result (appModel reports the failures) and the db change signals.
 */
class DataAppOutput(
    isDataRefreshInProgressS: Observable<Boolean>,
    dbChangesS: Observable<out Any>,
    afterDbChangesS: Observable<Unit>
) {
    val loginInProgressS: Observable<Boolean> = isDataRefreshInProgressS
    // Every stream given holds only fetch results; the parameter is meant here, not the property.
    val refreshDataResultS: Observable<FetchDataResult> = dbChangesS.ofType(FetchDataResult::class.java)
    val dbChangesS: Observable<Unit> = afterDbChangesS
}

/**
 * The membership in use: whether one is selected, its company id (that of the first active
 * remote account) and a signal to fetch its data again whenever new no-membership data arrives
 * while one is selected. The no-membership data is checked before the remote accounts it brings
 * are reloaded, so a membership selected later (as on a first login) signals too.
 */
fun selectedRemoteAccountAppModel(
    noMembershipDataS: Observable<FetchNoMembershipDataSuccess>,
    remoteAccountsS: Observable<List<RemoteAccountDetails>>
): Triple<Observable<Boolean>, Observable<Optional<Long>>, Observable<Unit>> {
    val selectedRemoteAccountIdS = remoteAccountsS
        .map { accounts -> accounts.firstOrNull { it.isActive }?.companyId?.toLongOrNull().optional }
        .distinctUntilChanged()
        .shareStatesForever()
    val hasRemoteAccountSelectedS = selectedRemoteAccountIdS
        .map { it.value != null }
        .distinctUntilChanged()
        .shareStatesForever()
    val remoteAccountResetS = Observable.merge(
        noMembershipDataS.filterByOther(hasRemoteAccountSelectedS).map { },
        selectedRemoteAccountIdS.skip(1).filter { it.value != null }.map { }
    ).shareEventsForever()
    return Triple(hasRemoteAccountSelectedS, selectedRemoteAccountIdS, remoteAccountResetS)
}
