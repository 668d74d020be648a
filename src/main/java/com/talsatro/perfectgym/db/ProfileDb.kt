package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.*

/** The newest goal not ended, with its progresses in date order; empty when there is none. */
fun PerfectGymDb.loadGoal(): Maybe<GoalWithProgresses> = Maybe.fromCallable {
    loadAll<DbGoal>().filter { !it.isEnded && !it.isDeleted }.maxByOrNull { it.startDate.toInstant() }?.let { goal ->
        GoalWithProgresses(goal, loadAll<DbGoalProgress>().filter { it.goalId == goal.id && !it.isDeleted }.sortedBy { it.date.toInstant() })
    }
}

fun PerfectGymDb.loadReferralsDetails(): Single<ReferralsDetails> = Single.fromCallable {
    ReferralsDetails(
        loadAll<DbReferral>().filter { !it.isDeleted }.sortedByDescending { it.date }, // as text: the server may send a bare date
        loadAll<DbReferralPrize>().filter { !it.isDeleted }.sortedBy { it.referralsNeeded },
        loadAll<DbReferralRule>().filter { !it.isDeleted }.sortedBy { it.id }
    )
}

fun PerfectGymDb.loadNotifications(): Single<List<DbPushNotification>> = Single.fromCallable {
    loadAll<DbPushNotification>().filter { !it.isDeleted }.sortedByDescending { it.date.toInstant() }
}

fun PerfectGymDb.loadNotification(notificationId: Long): Single<DbPushNotification> = Single.fromCallable {
    loadAll<DbPushNotification>().first { it.id == notificationId && !it.isDeleted }
}

fun PerfectGymDb.markNotificationAsRead(notificationId: Long): Completable = markAsRead { it.id == notificationId }

fun PerfectGymDb.markAllNotificationsAsRead(): Completable = markAsRead { true }

private fun PerfectGymDb.markAsRead(which: (DbPushNotification) -> Boolean) = Completable.fromAction {
    synchronized(this) { saveAll(loadAll<DbPushNotification>().filter(which).map { it.copy(isRead = true) }) { it.id } }
}

/** Saves fresh copies of notifications, keeping the read flag of those already stored (marks wait). */
fun PerfectGymDb.savePushNotifications(notifications: List<DbPushNotification>) = synchronized(this) {
    val isReadById = loadAll<DbPushNotification>().associate { it.id to it.isRead }
    saveAll(notifications.map { it.copy(isRead = isReadById[it.id] ?: it.isRead) }) { it.id }
}
