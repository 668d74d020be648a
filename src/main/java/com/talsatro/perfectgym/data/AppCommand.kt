/*
 * Defines the commands that models emit for the platform side to carry out: sharing, push
 * notifications, notices, navigation, location, browser and token handling, and saving values for
 * the next start. Most are nested in AppCommand, but a few stand at top level and still implement
 * it, so all of them merge into one stream. mapToNotifyAppCommandS turns any failure stream into
 * Notify commands.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.Failure
import io.reactivex.Observable

interface AppCommand {
    data class ShareText(val text: String) : AppCommand
    data class ShowPushNotification(val message: PushMessage) : AppCommand
    data class Notify(val message: String) : AppCommand
    data class Navigate(val target: NavigationTarget) : AppCommand
    object EnableLocation : AppCommand
    object DisableLocation : AppCommand
    data class PermissionChanged(val permission: String) : AppCommand

    // Saved values that come back as appModel's old* parameters on the next start.
    data class SaveRegistrationId(val registrationId: String?) : AppCommand
    data class SaveClubsFilter(val filter: ClubsFilterType) : AppCommand
    data class SaveSelectedClubIds(val clubIds: List<Long>) : AppCommand
    data class SaveSelectedClubIdForProducts(val clubId: Long?) : AppCommand
    data class SaveSelectedActivityTypes(val activityTypes: List<String>) : AppCommand
    data class SaveUnits(val units: Units) : AppCommand
}

/**
 * These stand outside the AppCommand namespace yet are AppCommand values as well.
 */
data class ShowAlert(val text: String, val icon: Int, val iconTint: Int) : AppCommand
data class NavigateToAppCommand(val destination: String) : AppCommand
data class OpenBrowserAppCommand(val url: String) : AppCommand
data class SaveTokenAppCommands(val token: String) : AppCommand
object DeleteTokenAppCommand : AppCommand

enum class NavigationTarget {
    LOGIN, VERIFY_EMAIL, NEW_USER, MEMBERSHIP, MAIN, COMPANY_UNAVAILABLE, ADD_NEW_EMAIL, MEMBERSHIP_NOT_FOUND_HELP, EMAIL_APP, BACK
}

/**
 * Uses the failure's message, else its throwable's toString, else empty text. For example, a
 * failure with no message and an IOException notifies with that exception's toString.
 */
fun Observable<out Failure>.mapToNotifyAppCommandS(): Observable<AppCommand> =
    map { AppCommand.Notify(it.message ?: it.throwable?.toString().orEmpty()) }

data class Units(val isMetric: Boolean = true)

/**
 * The clubs model shows all clubs, those of visible companies, or favourites, in that order.
 */
enum class ClubsFilterType { ALL, VISIBLE, FAVOURITES }

/**
 * Objects rather than enum values, so each is matched by identity. The clubs model refreshes only
 * on Refresh(DataType.Clubs).
 */
sealed class DataType {
    object All : DataType()
    object Classes : DataType()
    object Dashboard : DataType()
    object Clubs : DataType()
    object Activities : DataType()
    object Goals : DataType()
    object Referrals : DataType()
    object Notifications : DataType()
    object Products : DataType()
    object TrackingServices : DataType()
}
