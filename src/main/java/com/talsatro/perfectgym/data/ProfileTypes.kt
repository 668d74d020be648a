/*
 * Models the profile areas: goals and their progresses, referrals with their prizes and rules, and
 * the push-notification history, along with the request, reply and output types of these features.
 * Rows carry an isDeleted flag that defaults to false.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

// Goal: a current goal has isEnded false; its progresses point to it by goalId.
data class DbGoal(val id: Long, val startDate: String, val isEnded: Boolean = false, val isDeleted: Boolean = false)

data class DbGoalProgress(val id: Long, val goalId: Long, val date: String, val isDeleted: Boolean = false)

/**
 * A goal with the progress rows whose goalId matches it.
 */
data class GoalWithProgresses(val goal: DbGoal, val progresses: List<DbGoalProgress>)

/**
 * endDate is optional, and trackingServiceIds names the services attached to the goal.
 */
data class CreateGoalParam(val type: String, val targetValue: Double, val endDate: String?, val trackingServiceIds: List<Long>)

class CreateGoalResponse

class EndGoalResponse

/**
 * date is nullable, so a referral can exist without one.
 */
data class DbReferral(val id: Long, val date: String?, val isDeleted: Boolean = false)

/**
 * referralsNeeded is the referral count attached to this prize.
 */
data class DbReferralPrize(val id: Long, val referralsNeeded: Int, val isDeleted: Boolean = false)

data class DbReferralRule(val id: Long, val isDeleted: Boolean = false)

/**
 * The three referral lists, held together for the screen.
 */
data class ReferralsDetails(val referrals: List<DbReferral>, val prizes: List<DbReferralPrize>, val rules: List<DbReferralRule>)

data class GenerateReferralResponse(val link: String)

// Notifications history: isRead is kept locally.
data class DbPushNotification(
    val id: Long,
    val companyId: Long,
    val title: String,
    val body: String,
    val date: String,
    val isRead: Boolean = false,
    val isDeleted: Boolean = false
)

/**
 * goalS is Optional and empty when there is no goal; goalInProgressS flags a running goal request.
 */
data class GoalAppOutput(
    val goalS: Observable<Optional<GoalWithProgresses>>,
    val trackingServicesS: Observable<List<TrackingServiceWithConfigurations>>,
    val goalInProgressS: Observable<Boolean>,
    val dbChangeS: Observable<Unit>
)

/**
 * Referral details, and a Unit signal for each db change.
 */
data class ReferralsAppOutput(val referralsDetailsS: Observable<ReferralsDetails>, val dbChangeS: Observable<Unit>)

/** The selected company's notifications, newest first, and the one chosen for details. */
data class PushNotificationsHistoryAppOutput(
    val notificationsS: Observable<List<DbPushNotification>>,
    val notificationDetailsS: Observable<Optional<DbPushNotification>>,
    val dbChangeS: Observable<Unit>
)
