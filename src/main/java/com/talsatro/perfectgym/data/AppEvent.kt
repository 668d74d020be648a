/*
 * Defines every event that the models consume as one sealed hierarchy: debug actions,
 * membership-screen objects, user events grouped by feature, and system events from the platform.
 * Models pick events with ofType, so a sealed parent catches all of its subclasses. The companion
 * lets membership-screen code write Login, Register, SelectRemoteAccount and ResendActivationLink
 * here, while they build the User events that other models take. The ofLifecycle extensions narrow
 * lifecycle events by callback type, and optionally by screen.
 */
package com.talsatro.perfectgym.data

import android.location.Location
import com.talsatro.perfectgym.*
import com.talsatro.perfectgym.util.*
import io.reactivex.Observable

sealed class AppEvent {

    data class Debug(val action: DebugAction) : AppEvent()

    // Membership screen events. Those that another model already takes under a fuller name are
    // made as that event by the companion below.
    object DiscoverAsGuest : AppEvent()
    object RefreshAccountSettings : AppEvent()
    object RefreshRemoteAccounts : AppEvent()
    object AddNewEmail : AppEvent()
    object CheckWhyMembershipNotFound : AppEvent()
    object Back : AppEvent()
    object OpenEmailApp : AppEvent()

    companion object {
        /**
         * An empty Optional password becomes empty text.
         */
        fun Login(email: String, password: Optional<String>) = User.Auth.Login(email, password.value.orEmpty())
        /**
         * The membership screen asks for no names, so first and last name are empty strings.
         */
        fun Register(email: String, password: Optional<String>) = User.Auth.Register("", "", email, password.value.orEmpty())
        fun SelectRemoteAccount(id: Long) = User.Account.SelectRemoteAccount(id)
        /**
         * A property, not a function, it is the ResendConfirmationLink object itself.
         */
        val ResendActivationLink = User.Auth.ResendConfirmationLink
    }

    sealed class User : AppEvent() {
        data class Refresh(val type: DataType) : User()
        data class ChooseModule(val module: Module) : User()
        /**
         * composeSelectedClubIdListS takes these ids as the new selection.
         */
        data class SelectClubIdList(val ids: List<Long>) : User()
        data class ShareText(val text: String) : User()

        sealed class Auth : User() {
            data class Login(val email: String, val password: String) : Auth()
            data class Register(val firstName: String, val lastName: String, val email: String, val password: String) : Auth()
            object RequestFacebookToken : Auth()
            data class EmailProvided(val email: String) : Auth()
            data class ResetPassword(val email: String) : Auth()
            object ResendConfirmationLink : Auth()
            object Logout : Auth()
            data class JoinOnline(val url: String) : Auth()
        }

        sealed class Account : User() {
            data class ChooseMembershipCompany(val companyId: String) : Account()
            /**
             * composeSelectedClubIdListS then selects this account's home club, once it is active
             * and has one.
             */
            data class SelectRemoteAccount(val id: Long) : Account()
            data class UpdateAccount(val firstName: String, val lastName: String) : Account()
            data class UpdatePhoto(val file: java.io.File) : Account()
            data class DiscoverRemoteAccount(val companyId: String, val email: String) : Account()
            /**
             * Contract events are also Account and User events, so ofType on either parent matches
             * them.
             */
            sealed class Contract : Account() {
                data class ChooseContract(val contractId: String) : Contract()
                data class Freeze(val contractId: String, val remoteAccountId: Long) : Contract()
                data class Buy(val clubId: Long) : Contract()
            }
        }

        sealed class Settings : User() {
            data class UpdateUnits(val units: Units) : Settings()
            data class UpdateNotificationsSettings(val classRemindersEnabled: Boolean, val classReminderMinutesBefore: Int) : Settings()
            object LoadPrivacySettings : Settings()
            data class UpdatePrivacySettings(val settings: AccountPrivacySettings) : Settings()
            data class SaveClassReminderDialogSettings(val settings: DbClassReminderDialogSettings) : Settings()
        }

        sealed class PerfectScore : User() {
            object Refresh : PerfectScore()
            data class ChangeSettings(val showCalculationChange: Boolean) : PerfectScore()
        }

        sealed class Clubs : User() {
            /**
             * Besides opening details, this also makes composeSelectedClubIdListS select only this
             * club.
             */
            data class ChooseClubDetails(val clubId: Long) : Clubs()
            /**
             * Each change after the starting filter is saved with SaveClubsFilter.
             */
            data class ChangeClubsFilter(val filter: ClubsFilterType) : Clubs()
            /**
             * The clubs model drops this event, and RemoveClubFromFavourites, while the favourites
             * feature setting is off.
             */
            data class AddClubToFavourites(val clubId: Long) : Clubs()
            data class RemoveClubFromFavourites(val clubId: Long) : Clubs()
        }

        sealed class Trainers : User() {
            object Refresh : Trainers()
            data class ChooseTrainer(val trainerId: Long) : Trainers()
            data class AddTrainerToFavourites(val trainerId: Long) : Trainers()
            data class RemoveTrainerFromFavourites(val trainerId: Long) : Trainers()
        }

        sealed class Classes : User() {
            /** Days shown in the timetable; null = open end. */
            data class SelectDates(val from: org.threeten.bp.LocalDate?, val to: org.threeten.bp.LocalDate?) : Classes()
            data class ChooseClassDetails(val classId: Long) : Classes()
            data class ShowParticipants(val classesVisitId: Long) : Classes()
            data class BookClass(val classId: Long) : Classes()
            data class UnbookClass(val classId: Long, val bookingId: Long) : Classes()
            data class RateClass(val classesVisitId: Long, val rating: Int, val comment: String?) : Classes()
            data class DismissRating(val classesVisitId: Long) : Classes()
            data class OpenStreaming(val classId: Long) : Classes()
            /**
             * favouriteClassesAppModel calls the API and, on success, refetches the classes.
             */
            data class AddClassTypeToFavourites(val classTypeId: Long) : Classes()
            data class RemoveClassTypeFromFavourites(val classTypeId: Long) : Classes()
            /**
             * favouritesSettingsAppModel saves these settings as given.
             */
            data class ChangeFavouritesSettings(val settings: DbFavouritesSettings) : Classes()
        }

        sealed class CheckIn : User() {
            data class ChooseClub(val clubId: Long) : CheckIn()
        }

        /**
         * In rateAppAppModel, Later moves the ask time on by seven days, while Rate and Never both
         * mark the dialog answered.
         */
        sealed class RateApp : User() {
            object Rate : RateApp()
            object Later : RateApp()
            object Never : RateApp()
        }

        sealed class Games : User() {
            /**
             * Picks the challenge whose details the games model loads.
             */
            data class ChooseChallenge(val challengeId: Long) : Games()
            /**
             * The games model sends both join kinds through one call.
             */
            data class JoinChallenge(val challengeId: Long, val trackingServiceId: Long) : Games()
            data class DropChallenge(val challengeId: Long) : Games()
            data class JoinCompetition(val competitionId: Long, val trackingServiceId: Long) : Games()
            data class LeaveCompetition(val competitionId: Long) : Games()
        }

        sealed class Activities : User() {
            data class SelectActivityTypes(val activityTypes: List<String>) : Activities()
            data class ChooseActivity(val activityId: Long) : Activities()
            data class DeleteActivity(val activityId: Long) : Activities()
        }

        sealed class Integrations : User() {
            data class ChooseTrackingService(val trackingServiceId: Long) : Integrations()
            /** OAuth 1, step one: the returned authorization page is opened in the browser. */
            data class RequestToken(val trackingServiceId: Long) : Integrations()
            /** OAuth 1, step two: what the authorization page's callback brought. */
            data class ConnectOauth1(val trackingServiceId: Long, val oauthToken: String, val oauthVerifier: String) : Integrations()
            /** OAuth 2: the code the callback of the service's authorizationUrl brought. */
            data class ConnectOauth2(val trackingServiceId: Long, val code: String) : Integrations()
            data class Disconnect(val trackingServiceId: Long) : Integrations()
            /**
             * Targets one configuration by its id and sets its enabled flag.
             */
            data class SwitchConfiguration(val configurationId: Long, val isEnabled: Boolean) : Integrations()
        }

        sealed class Goal : User() {
            data class Create(val param: CreateGoalParam) : Goal()
            data class End(val goalId: Long) : Goal()
        }

        sealed class Referrals : User() {
            object Generate : Referrals()
        }

        sealed class Notifications : User() {
            data class ChooseNotification(val notificationId: Long) : Notifications()
            data class MarkAsRead(val notificationId: Long) : Notifications()
            object MarkAllAsRead : Notifications()
        }

        sealed class Products : User() {
            data class ChooseClub(val clubId: Long) : Products()
            data class Buy(val productId: Long) : Products()
            data class PayContractCharge(val chargeId: Long) : Products()
            object CheckPaymentStatus : Products()
            object ClearPendingOrders : Products()
        }

        sealed class Home : User() {
            data class BookPersonalTraining(val clubId: Long, val trainerId: Long?) : Home()
            data class BookFacility(val clubId: Long) : Home()
            data class BookFamily(val clubId: Long) : Home()
        }
    }

    /**
     * Platform events rather than user actions: pushes, the online-join URL load, location,
     * network, device token, permissions and lifecycle.
     */
    sealed class System : AppEvent() {
        /**
         * message may be null; shouldSyncData is a separate flag.
         */
        data class FirebasePush(val message: PushMessage?, val shouldSyncData: Boolean) : System()
        object LoadOnlineJoinUrl : System()
        data class LocationUpdate(val location: Location) : System()
        data class NetworkStatusUpdate(val isNetworkAvailable: Boolean) : System()
        data class NewDeviceToken(val token: String) : System()
        data class PermissionUpdate(val permission: String) : System()
        data class Lifecycle(val screen: Screen, val type: LifecycleCallbackType) : System()
    }
}

data class PushMessage(val title: String, val body: String)

/**
 * Keeps lifecycle events of one callback type, from any screen.
 */
fun Observable<AppEvent>.ofLifecycle(type: LifecycleCallbackType): Observable<AppEvent.System.Lifecycle> =
    ofType(AppEvent.System.Lifecycle::class.java).filter { it.type == type }

/**
 * Narrows the filter above to a single screen.
 */
fun Observable<AppEvent>.ofLifecycle(screen: Screen, type: LifecycleCallbackType): Observable<AppEvent.System.Lifecycle> =
    ofLifecycle(type).filter { it.screen == screen }
