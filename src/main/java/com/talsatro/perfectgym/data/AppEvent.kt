package com.talsatro.perfectgym.data

import android.location.Location
import com.talsatro.perfectgym.Module
import com.talsatro.perfectgym.Screen
import com.talsatro.perfectgym.util.DebugAction
import com.talsatro.perfectgym.util.LifecycleCallbackType
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

/**
 * Everything that reaches the app model: user actions grouped by feature, system notices and
 * debug actions.
 */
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
        fun Login(email: String, password: Optional<String>) = User.Auth.Login(email, password.value.orEmpty())
        fun Register(email: String, password: Optional<String>) = User.Auth.Register("", "", email, password.value.orEmpty())
        fun SelectRemoteAccount(id: Long) = User.Account.SelectRemoteAccount(id)
        val ResendActivationLink = User.Auth.ResendConfirmationLink
    }

    sealed class User : AppEvent() {
        data class Refresh(val type: DataType) : User()
        data class ChooseModule(val module: Module) : User()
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
            data class SelectRemoteAccount(val id: Long) : Account()
            // account events
            sealed class Contract : Account() {
                // contract events
            }
        }

        sealed class Settings : User() {
            data class UpdateUnits(val units: Units) : Settings()
            // settings events
        }

        sealed class PerfectScore : User() {
            object Refresh : PerfectScore()
            data class ChangeSettings(val showCalculationChange: Boolean) : PerfectScore()
        }

        sealed class Clubs : User() {
            data class ChooseClubDetails(val clubId: Long) : Clubs()
            // clubs events
        }

        sealed class Trainers : User() {
            // trainers events
        }

        sealed class Classes : User() {
            // classes events
        }

        sealed class CheckIn : User() {
            data class ChooseClub(val clubId: Long) : CheckIn()
        }

        sealed class RateApp : User() {
            // rate app events
        }

        sealed class Games : User() {
            // club games events
        }

        sealed class Activities : User() {
            // activities events
        }

        sealed class Integrations : User() {
            // integrations events
        }

        sealed class Goal : User() {
            // goal events
        }

        sealed class Referrals : User() {
            // referrals events
        }

        sealed class Notifications : User() {
            // notifications history events
        }

        sealed class Products : User() {
            // products events
        }

        sealed class Home : User() {
            // personal training, facility and family booking events
        }
    }

    sealed class System : AppEvent() {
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

fun Observable<AppEvent>.ofLifecycle(type: LifecycleCallbackType): Observable<AppEvent.System.Lifecycle> =
    ofType(AppEvent.System.Lifecycle::class.java).filter { it.type == type }

fun Observable<AppEvent>.ofLifecycle(screen: Screen, type: LifecycleCallbackType): Observable<AppEvent.System.Lifecycle> =
    ofLifecycle(type).filter { it.screen == screen }
