/*
 * Builds the app's data layer as one reactive graph. Token changes and refresh or clear requests
 * trigger repository fetches in a chain: login data, then no-membership data, then company,
 * membership, class and dashboard data keyed by the selected company id. Successful fetches and
 * local clears merge into one tick stream that tells consumers the database changed. Raw fetch
 * results and failures leave as separate outputs. Streams that feed several consumers go through
 * the share helpers.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.DeleteFromDbFailure
import com.talsatro.perfectgym.appresult.DeleteFromDbResult
import com.talsatro.perfectgym.appresult.DeleteFromDbSuccess
import com.talsatro.perfectgym.appresult.FetchClassesSuccess
import com.talsatro.perfectgym.appresult.FetchDashboardSuccess
import com.talsatro.perfectgym.appresult.FetchDataFailure
import com.talsatro.perfectgym.appresult.FetchDataSuccess
import com.talsatro.perfectgym.appresult.FetchLoginDataSuccess
import com.talsatro.perfectgym.appresult.FetchNoMembershipDataSuccess
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.LogLevel
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.logAny
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import org.threeten.bp.Instant

fun dataAppModel(
    dataRepo: DataRepo,
    refreshDataRequestS: Observable<DataType>,
    clearUserDataRequestS: Observable<Unit>,
    clearMembershipDataRequestS: Observable<Unit>,
    userTokenS: Observable<Optional<String>>,
    dbClearUserData: () -> Completable,
    dbClearMembershipData: () -> Completable,
    dbClearDeletedData: () -> Completable,
    dbClearOutdatedClasses: (Instant) -> Completable,
    remoteAccountsS: Observable<List<RemoteAccountDetails>>,
    currentTimeS: Observable<Instant>,
    selectedClubS: Observable<Optional<ClubDetails>>
): DataAppModelOutput {

    // Repeated identical tokens are dropped here, so re-emitting the same token does not
    // re-trigger the login fetch. Every fetch below reads this one stream.
    val sharedTokenS = userTokenS.distinctUntilChanged().shareStatesForever()

    // switchMapSingle disposes a clear still in progress when a new request arrives, and emits
    // Unit once the Completable completes. A failing clear is not caught here, so it reaches
    // subscribers as a stream error.
    val afterClearUserDataS = clearUserDataRequestS
        .switchMapSingle { dbClearUserData().toSingleDefault(Unit) }
        .logAny("data.afterClearUserDataS", level = LogLevel.VERBOSE)
        .shareEventsForever()

    val afterClearMembershipDataS = clearMembershipDataRequestS
        .switchMapSingle { dbClearMembershipData().toSingleDefault(Unit) }
        .logAny("data.afterClearMembershipDataS", level = LogLevel.VERBOSE)
        .shareEventsForever()

    val refreshAllS = refreshDataRequestS
        .ofType(DataType.All::class.java)
        .shareEventsForever()

    // Login data is fetched after membership data is cleared, on an All refresh, and whenever a
    // non-null token appears. All three are collapsed to Unit triggers.
    val loginDataTriggerS = Observable.merge(
        afterClearMembershipDataS,
        refreshAllS,
        sharedTokenS.filterNotNull()
    ).map { }

    val loginDataOutput = dataRepo.fetchLoginData(
        sharedTokenS,
        loginDataTriggerS.shareEventsForever()
    )
    val loginDataBlockingStreamS = loginDataOutput.streamS.logAny(
        "data.loginDataBlockingStreamS",
        level = LogLevel.VERBOSE
    )
    // Only successful login fetches start the no-membership fetch, so that fetch always follows a
    // login success.
    val loginSuccessS = loginDataBlockingStreamS
        .ofType(FetchLoginDataSuccess::class.java)
        .map { }

    val noMembershipDataOutput = dataRepo.fetchNoMembershipData(
        sharedTokenS,
        loginSuccessS
    )
    val noMembershipDataS = noMembershipDataOutput.streamS
        .ofType(FetchNoMembershipDataSuccess::class.java)

    val (
        hasRemoteAccountSelectedS,
        selectedCompanyIdS,
        remoteAccountResetS
    ) = selectedRemoteAccountAppModel(noMembershipDataS, remoteAccountsS)

    // The Optional is destructured to the club, then mapped to its company id. Entries without an
    // id are dropped, so deselecting a club, or picking one whose companyId is null, emits nothing
    // and leaves the last id in place.
    val selectedClubCompanyIdS = selectedClubS
        .map { (club) -> club?.companyId.optional }
        .filter { it.value != null }
        .shareStatesForever()

    // Both id sources are merged and deduplicated. If the remote account selects company 5 and
    // then a club of company 5 is chosen, only one change reaches the company fetch.
    val companyIdChangesS = Observable.merge(
        selectedCompanyIdS,
        selectedClubCompanyIdS
    ).distinctUntilChanged()
        .shareStatesForever()
    // A remote account reset refetches company data even when the company id itself is unchanged.
    val fetchCompanyDataTriggerS = Observable.merge(
        remoteAccountResetS,
        companyIdChangesS
    ).map { }
    val companyDataOutput = dataRepo.fetchCompanyData(
        sharedTokenS,
        companyIdChangesS,
        fetchCompanyDataTriggerS.shareEventsForever()
    )

    val membershipDataOutput = dataRepo.fetchMembershipData(
        sharedTokenS,
        selectedCompanyIdS,
        remoteAccountResetS
    )

    // Every membership result, whether success or failure, runs dbClearDeletedData. flatMapSingle
    // lets these clears overlap. A failed delete becomes DeleteFromDbFailure instead of
    // terminating the stream.
    val clearDeletedDataS = membershipDataOutput.streamS
        .flatMapSingle {
            dbClearDeletedData()
                .toSingleDefault<DeleteFromDbResult>(DeleteFromDbSuccess)
                .onErrorReturn { DeleteFromDbFailure(it) }
        }
        .logAny("data.clearDeletedDataS")
        .shareEventsForever()

    val noMembershipDataRefreshSuccessS = noMembershipDataS.filterByOther(
        hasRemoteAccountSelectedS.map { !it }
    )
        .logAny("data.noMembershipDataRefreshSuccessS", level = LogLevel.VERBOSE)
        .shareEventsForever()
    // Classes are fetched only for a non-null selected company id, wrapped as a one-element list.
    val companyIdS = selectedCompanyIdS
        .filterNotNull()
        .map { listOf(it) }
    // Classes refresh only on a Classes request. An All request does not trigger them.
    val classesTriggerS = refreshDataRequestS
        .ofType(DataType.Classes::class.java)
        .map { }
        .shareEventsForever()
    val classesOutput = dataRepo.fetchClasses(
        sharedTokenS,
        companyIdS,
        classesTriggerS
    )
    val refreshClassesSuccessS = classesOutput.streamS
        .ofType(FetchClassesSuccess::class.java)

    // After each successful classes fetch, the time paired from currentTimeS is the cutoff passed
    // to dbClearOutdatedClasses. Delete errors are turned into results as above.
    val clearOutdatedClassesS = refreshClassesSuccessS
        .pairWithLatestFrom(currentTimeS)
        .flatMapSingle { (_, currentTime) ->
            dbClearOutdatedClasses(currentTime)
                .toSingleDefault<DeleteFromDbResult>(DeleteFromDbSuccess)
                .onErrorReturn { DeleteFromDbFailure(it) }
        }
        .logAny("data.clearOutdatedClassesS")
        .shareEventsForever()

    // The dashboard refreshes only on a Dashboard request.
    val dashboardTriggerS = refreshDataRequestS.ofType(DataType.Dashboard::class.java).map { }
    val dashboardOutput = dataRepo.fetchDashboardData(
        sharedTokenS,
        selectedCompanyIdS,
        dashboardTriggerS.shareEventsForever()
    )
    val refreshDashboardSuccessS = dashboardOutput.streamS
        .ofType(FetchDashboardSuccess::class.java)


    // Only the login fetch drives the progress flag. startWith(false) gives subscribers an initial
    // value, and distinctUntilChanged suppresses repeats.
    val refreshInProgressS = loginDataOutput.isLoadingS
        .startWith(false)
        .distinctUntilChanged()
        .logAny("data.refreshInProgressS", level = LogLevel.VERBOSE)
        .shareStatesForever()

    // Each success or completed clear becomes one Unit tick. startWith(Unit) emits a tick before
    // any fetch finishes, so consumers read the database once at start.
    val afterDbChangesS = Observable.mergeArray(
        loginDataOutput.streamS.ofType(FetchDataSuccess::class.java),
        companyDataOutput.streamS.ofType(FetchDataSuccess::class.java),
        noMembershipDataS,
        membershipDataOutput.streamS.ofType(FetchDataSuccess::class.java),
        afterClearUserDataS,
        afterClearMembershipDataS,
        refreshClassesSuccessS,
        refreshDashboardSuccessS
    ).map { }
        .startWith(Unit)
        .logAny("data.afterDbChangesS", level = LogLevel.VERBOSE)
        .shareStatesForever()

    // Unlike afterDbChangesS, this stream carries every raw result of each fetch, failures
    // included.
    val dbChangesStreamsS = Observable.mergeArray(
        loginDataBlockingStreamS,
        membershipDataOutput.streamS,
        noMembershipDataOutput.streamS,
        classesOutput.streamS,
        dashboardOutput.streamS,
        noMembershipDataRefreshSuccessS,
        companyDataOutput.streamS
    ).shareEventsForever()

    // Login, no-membership and membership fetch failures, plus both delete failures, are turned
    // into app commands by mapToNotifyAppCommandS.
    val failuresS = Observable.mergeArray(
        loginDataBlockingStreamS.ofType(FetchDataFailure::class.java),
        noMembershipDataOutput.streamS.ofType(FetchDataFailure::class.java),
        membershipDataOutput.streamS.ofType(FetchDataFailure::class.java),
        clearDeletedDataS.ofType(DeleteFromDbFailure::class.java),
        clearOutdatedClassesS.ofType(DeleteFromDbFailure::class.java)
    ).mapToNotifyAppCommandS()

    return DataAppModelOutput(
        DataAppOutput(
            isDataRefreshInProgressS = refreshInProgressS,
            dbChangesS = dbChangesStreamsS,
            afterDbChangesS = afterDbChangesS
        ),
        failuresS
    )
}
