/*
 * Builds fetchers for login data and for the incremental syncs of user, membership and company
 * data. Each sync goes through PerfectGymDb.sync, which reads a stored time under a key and asks
 * for what changed since then. The new time is stored only after the save succeeds, so a failed
 * fetch asks again from the old time.
 */
package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.*
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.*
import com.talsatro.perfectgym.db.*
import io.reactivex.*
import io.reactivex.rxkotlin.Singles

fun loginDataFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchDataResult> = {
    fetchWithToken { token ->
        Singles.zip(api.getAccount(token), api.getAccountNotificationsSettings(token)) { account, settings ->
            db.saveLoginData(account, settings)
            FetchLoginDataSuccess
        }
    }
}

/**
 * The user sync time is kept under the key user. The result's flag is true when any remote account
 * stored after the save is active.
 */
fun noMembershipFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchDataResult> = {
    fetchWithToken { token ->
        db.sync("user") { since ->
            api.getNoMembershipData(token, Timestamps(since)).map { db.saveNoMembershipData(it) }
        }.map { FetchNoMembershipDataSuccess(db.loadAll<DbRemoteAccount>().any { it.isActive }) }
    }
}

fun membershipFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchDataResult> =
    membershipSync(api, db, FetchMembershipDataSuccess)

/** The home dashboard shows the selected membership's data: a refresh of that. */
fun dashboardFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchDashboardResult> =
    membershipSync(api, db, FetchDashboardSuccess)

fun companyDataFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchCompanyDataResult> =
    companySync(db, "company", FetchCompanyDataSuccess) { token, companyId, since ->
        api.getCompanyData(token, companyId, CompanyTimestamps(since)).map { db.saveCompanyData(it) }
    }

private fun <R> membershipSync(api: PerfectGymApi, db: PerfectGymDb, success: R) =
    companySync(db, "membership", success) { token, _, since ->
        api.getMembershipData(token, Timestamps(since)).map { db.saveMembershipData(it) }
    }

/** Syncs the chosen company's data (its time kept under kind + company id); none chosen: nothing. */
private fun <R> companySync(
    db: PerfectGymDb,
    kind: String,
    success: R,
    fetchAndSave: (token: String, companyId: Long, since: Long) -> Single<Unit>
): CompanyDataI.() -> Observable<R> = {
    fetchWith(companyIdS) { token, id ->
        val companyId = id.value
        // Times are keyed per company, for example membership42 or company42 for company 42.
        // membershipFetcher and dashboardFetcher share the membership key, so either one moves the
        // time forward for both.
        if (companyId == null) Single.just(success)
        else db.sync("$kind$companyId") { since -> fetchAndSave(token, companyId, since) }.map { success }
    }
}

/** Fetches and saves what changed since the time stored under id, then stores there when this began. */
private fun PerfectGymDb.sync(id: String, fetchAndSave: (since: Long) -> Single<Unit>): Single<Unit> = Single.defer {
    // Single.defer reads the clock and the stored time on each subscription. The clock is read
    // before the request, so changes the server makes while it runs are asked for again next time.
    // No stored time gives 0, which means a full fetch.
    val start = System.currentTimeMillis()
    fetchAndSave(loadSyncTime(id)).map { saveSyncTime(id, start) }
}
