package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.DbGoal
import com.talsatro.perfectgym.data.DbGoalProgress
import com.talsatro.perfectgym.data.DbPushNotification
import com.talsatro.perfectgym.data.DbReferral
import com.talsatro.perfectgym.data.DbReferralPrize
import com.talsatro.perfectgym.data.DbReferralRule
import com.talsatro.perfectgym.data.GoalWithProgresses
import com.talsatro.perfectgym.data.ReferralsDetails
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

/** The newest goal not ended, with its progresses in date order; empty when there is none. */
fun PerfectGymDb.loadGoal(): Maybe<GoalWithProgresses> = Maybe.fromCallable {
    loadAll<DbGoal>().filter { !it.isEnded && !it.isDeleted }.maxByOrNull { it.startDate.toInstant() }?.let { goal ->
        GoalWithProgresses(goal, loadAll<DbGoalProgress>().filter { it.goalId == goal.id && !it.isDeleted }.sortedBy { it.date.toInstant() })
    }
}

fun PerfectGymDb.loadReferralsDetails(): Single<ReferralsDetails> = Single.fromCallable {
    ReferralsDetails(
        loadAll<DbReferral>().filter { !it.isDeleted }.sortedByDescending { it.date?.toInstant() },
        loadAll<DbReferralPrize>().filter { !it.isDeleted }.sortedBy { it.referralsNeeded },
        loadAll<DbReferralRule>().filter { !it.isDeleted }.sortedBy { it.id }
    )
}

/** Every company's notifications, newest first. */
fun PerfectGymDb.loadNotifications(): Single<List<DbPushNotification>> = Single.fromCallable {
    loadAll<DbPushNotification>().filter { !it.isDeleted }.sortedByDescending { it.date.toInstant() }
}

fun PerfectGymDb.loadNotification(notificationId: Long): Single<DbPushNotification> = Single.fromCallable {
    findNotification(notificationId)
}

fun PerfectGymDb.markNotificationAsRead(notificationId: Long): Completable = Completable.fromAction {
    saveAll(listOf(findNotification(notificationId).copy(isRead = true))) { it.id }
}

fun PerfectGymDb.markAllNotificationsAsRead(): Completable = Completable.fromAction {
    saveAll(loadAll<DbPushNotification>().filter { !it.isRead }.map { it.copy(isRead = true) }) { it.id }
}

/** Saves fresh copies of notifications, keeping the read flag of those already stored. */
fun PerfectGymDb.savePushNotifications(notifications: List<DbPushNotification>) {
    val isReadById = loadAll<DbPushNotification>().associate { it.id to it.isRead }
    saveAll(notifications.map { it.copy(isRead = isReadById[it.id] ?: it.isRead) }) { it.id }
}

private fun PerfectGymDb.findNotification(id: Long): DbPushNotification =
    loadAll<DbPushNotification>().firstOrNull { it.id == id && !it.isDeleted }
        ?: throw NoSuchElementException("Notification $id not found")
