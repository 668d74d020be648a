/*
 * Builds fetchers that load account data with the current token and write it to the db. Each one
 * runs as a TokenI receiver through fetchWithToken, and emits its success object only after the
 * writes are done. A failed request becomes the failure result that fetchWith produces.
 */
package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.TokenI
import com.talsatro.perfectgym.db.*
import io.reactivex.Observable
import io.reactivex.rxkotlin.Singles

// since = 0: each fetch gets the whole collection, which replaces the stored one.

fun accountSettingsFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchAccountSettingsResult> = {
    fetchWithToken { token ->
        Singles.zip(api.getAccount(token), api.getAccountNotificationsSettings(token), api.getFeatureSettings(token, 0L)) { account, notifications, features ->
            db.saveLoginData(account, notifications)
            db.replaceAll(features) { it.name } // they have no id
            FetchAccountSettingsSuccess
        }
    }
}

/**
 * The accounts are written to the db before success is emitted, so a subscriber that reacts to
 * success reads the new list.
 */
fun remoteAccountsFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchRemoteAccountsResult> = {
    fetchWithToken { token ->
        api.getRemoteAccounts(token, 0L).map { accounts ->
            db.replaceAll(accounts) { it.id }
            FetchRemoteAccountsSuccess
        }
    }
}

/**
 * Singles.zip runs the save function only when both requests succeed, so a failure of either
 * leaves the stored contracts and charges untouched.
 */
fun remoteAccountDetailsFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchRemoteAccountContractsResult> = {
    fetchWithToken { token ->
        Singles.zip(api.getRemoteAccountContracts(token, 0L), api.getContractCharges(token, 0L)) { contracts, charges ->
            db.replaceAll(contracts) { it.id }
            db.replaceAll(charges) { it.id }
            FetchRemoteAccountContractsSuccess
        }
    }
}
