/*
 * Fetches goals, referrals and push notifications with the current token and writes them to the db
 * before emitting each success. The requests of one fetch are zipped, so a single failed request
 * means nothing from that fetch is saved.
 */
package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.repo.*
import com.talsatro.perfectgym.db.*
import io.reactivex.Observable
import io.reactivex.rxkotlin.Singles

// since = 0: these fetches get the whole collection.

fun goalsFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchGoalsResult> = {
    fetchWithToken { token ->
        Singles.zip(api.getGoals(token, 0L), api.getGoalsProgresses(token, 0L)) { goals, progresses ->
            db.saveAll(goals) { it.id }
            db.saveAll(progresses) { it.id }
            FetchGoalsSuccess
        }
    }
}

fun referralsFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchReferralsResult> = {
    fetchWithToken { token ->
        Singles.zip(api.getReferrals(token, 0L), api.getReferralsPrizes(token, 0L), api.getReferralsRules(token, 0L)) { referrals, prizes, rules ->
            db.saveAll(referrals) { it.id }
            db.saveAll(prizes) { it.id }
            db.saveAll(rules) { it.id }
            FetchReferralsSuccess
        }
    }
}

/** Saves every company's notifications: the model shows those of the selected company. */
fun pushNotificationsFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchPushNotificationsResult> = {
    fetchWithToken { token ->
        api.getPushNotifications(token, 0L).map {
            // saveMembershipData also stores notifications through savePushNotifications. Only the
            // token is read here, so the receiver's company id has no effect on this fetch.
            db.savePushNotifications(it)
            FetchPushNotificationsSuccess
        }
    }
}
