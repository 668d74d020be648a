package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.TokenI
import com.talsatro.perfectgym.db.*
import io.reactivex.Observable
import io.reactivex.rxkotlin.Singles

// since = 0: these fetches get the whole collection, which replaces the stored one.

/** The account, its notification settings and the feature settings. */
fun accountSettingsFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchAccountSettingsResult> = {
    fetchWithToken<FetchAccountSettingsResult> { token ->
        Singles.zip(api.getAccount(token), api.getAccountNotificationsSettings(token), api.getFeatureSettings(token, 0L)) { account, notifications, features ->
            db.saveLoginData(account, notifications)
            db.clear(DbFeatureSetting::class.java)
            db.saveAll(features) { it.name }
            FetchAccountSettingsSuccess
        }
    }
}

fun remoteAccountsFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchRemoteAccountsResult> = {
    fetchWithToken<FetchRemoteAccountsResult> { token ->
        api.getRemoteAccounts(token, 0L).map { accounts ->
            db.clear(DbRemoteAccount::class.java)
            db.saveAll(accounts) { it.id }
            FetchRemoteAccountsSuccess
        }
    }
}

/** The contracts of the user's memberships and their charges. */
fun remoteAccountDetailsFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchRemoteAccountContractsResult> = {
    fetchWithToken<FetchRemoteAccountContractsResult> { token ->
        Singles.zip(api.getRemoteAccountContracts(token, 0L), api.getContractCharges(token, 0L)) { contracts, charges ->
            db.clear(DbRemoteAccountContract::class.java, DbContractCharge::class.java)
            db.saveAll(contracts) { it.id }
            db.saveAll(charges) { it.id }
            FetchRemoteAccountContractsSuccess
        }
    }
}
