package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.account.mapToSelectedCompanyId
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.util.*
import io.reactivex.Observable

data class DataAppModelOutput(val output: DataAppOutput, val commandS: Observable<AppCommand>)

/** Built by dataAppModel under its own names and read by appModel under others. */
class DataAppOutput(
    isDataRefreshInProgressS: Observable<Boolean>,
    dbChangesS: Observable<out Any>,
    afterDbChangesS: Observable<Unit>
) {
    val loginInProgressS: Observable<Boolean> = isDataRefreshInProgressS
    // The parameter (every fetch result) is meant here, not the property.
    val refreshDataResultS: Observable<FetchDataResult> = dbChangesS.ofType(FetchDataResult::class.java)
    val dbChangesS: Observable<Unit> = afterDbChangesS
}

/**
 * The membership in use: whether one is selected, its company id and a signal to fetch its data
 * again when new no-membership data arrives while one is selected or another one is selected.
 */
fun selectedRemoteAccountAppModel(
    noMembershipDataS: Observable<FetchNoMembershipDataSuccess>,
    remoteAccountsS: Observable<List<RemoteAccountDetails>>
): Triple<Observable<Boolean>, Observable<Optional<Long>>, Observable<Unit>> {
    val selectedCompanyIdS = remoteAccountsS
        .mapToSelectedCompanyId()
        .distinctUntilChanged()
        .shareStatesForever()
    val hasRemoteAccountSelectedS = selectedCompanyIdS
        .map { it.value != null }
        .distinctUntilChanged()
        .shareStatesForever()
    val remoteAccountResetS = Observable.merge(
        noMembershipDataS.filterByOther(hasRemoteAccountSelectedS).map { },
        selectedCompanyIdS.skip(1).filter { it.value != null }.map { }
    ).shareEventsForever()
    return Triple(hasRemoteAccountSelectedS, selectedCompanyIdS, remoteAccountResetS)
}
