package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.api.getCompanyData
import com.talsatro.perfectgym.api.getMembershipData
import com.talsatro.perfectgym.api.getNoMembershipData
import com.talsatro.perfectgym.appresult.FetchCompanyDataResult
import com.talsatro.perfectgym.appresult.FetchCompanyDataSuccess
import com.talsatro.perfectgym.appresult.FetchDashboardResult
import com.talsatro.perfectgym.appresult.FetchDashboardSuccess
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.appresult.FetchLoginDataSuccess
import com.talsatro.perfectgym.appresult.FetchMembershipDataSuccess
import com.talsatro.perfectgym.appresult.FetchNoMembershipDataSuccess
import com.talsatro.perfectgym.data.syncedCompanyTimestamps
import com.talsatro.perfectgym.data.syncedTimestamps
import com.talsatro.perfectgym.data.repo.CompanyDataI
import com.talsatro.perfectgym.data.repo.TokenI
import com.talsatro.perfectgym.db.PerfectGymDb
import com.talsatro.perfectgym.db.loadCompanyTimestamps
import com.talsatro.perfectgym.db.loadTimestamps
import com.talsatro.perfectgym.db.saveCompanyData
import com.talsatro.perfectgym.db.saveCompanyTimestamps
import com.talsatro.perfectgym.db.saveLoginData
import com.talsatro.perfectgym.db.saveMembershipData
import com.talsatro.perfectgym.db.saveNoMembershipData
import com.talsatro.perfectgym.db.saveTimestamps
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

// The sync fetchers. Each sync asks only for what changed since its stored timestamps and, once
// its data is saved, stores the time it started as the new timestamps.

fun loginDataFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchDataResult> = {
    fetchWithToken<FetchDataResult> { token ->
        Single.zip(api.getAccount(token), api.getAccountNotificationsSettings(token), BiFunction { account, settings ->
            db.saveLoginData(account, settings)
            FetchLoginDataSuccess
        })
    }
}

fun noMembershipFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchDataResult> = {
    fetchWithToken<FetchDataResult> { token ->
        Single.defer {
            val start = System.currentTimeMillis()
            api.getNoMembershipData(token, db.loadTimestamps(null)).map {
                db.saveNoMembershipData(it)
                db.saveTimestamps(null, syncedTimestamps(start))
                FetchNoMembershipDataSuccess
            }
        }
    }
}

fun membershipFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchDataResult> = {
    fetchWith<Optional<Long>, FetchDataResult>(companyIdS) { token, companyId ->
        syncMembership(api, db, token, companyId.value).toSingleDefault(FetchMembershipDataSuccess)
    }
}

/** The home dashboard shows the selected membership's data: a light refresh of that alone. */
fun dashboardFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchDashboardResult> = {
    fetchWith<Optional<Long>, FetchDashboardResult>(companyIdS) { token, companyId ->
        syncMembership(api, db, token, companyId.value).toSingleDefault(FetchDashboardSuccess)
    }
}

fun companyDataFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchCompanyDataResult> = {
    fetchWith<Optional<Long>, FetchCompanyDataResult>(companyIdS) { token, id ->
        val companyId = id.value
        // No company chosen: nothing to refresh.
        if (companyId == null) Single.just(FetchCompanyDataSuccess)
        else Single.defer {
            val start = System.currentTimeMillis()
            api.getCompanyData(token, companyId, db.loadCompanyTimestamps(companyId)).map {
                db.saveCompanyData(it)
                db.saveCompanyTimestamps(companyId, syncedCompanyTimestamps(start))
                FetchCompanyDataSuccess
            }
        }
    }
}

/** Membership data is kept with timestamps of its company; without a membership there is none. */
private fun syncMembership(api: PerfectGymApi, db: PerfectGymDb, token: String, companyId: Long?): Completable =
    if (companyId == null) Completable.complete()
    else Completable.defer {
        val start = System.currentTimeMillis()
        api.getMembershipData(token, db.loadTimestamps(companyId)).doOnSuccess {
            db.saveMembershipData(it)
            db.saveTimestamps(companyId, syncedTimestamps(start))
        }.ignoreElement()
    }
