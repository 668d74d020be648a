/*
 * Starts the app's model when the process starts, feeding it database loaders, API calls, a UTC
 * clock and the settings saved by the previous run, then carries out each command the model emits.
 * Screens push events into eventInput, the model turns them into output, and output.commandS comes
 * back to execute, which writes settings to the "app_model" preferences, sets or cancels class
 * reminder alarms, switches GPS updates on and off, and opens the browser, the share sheet or a
 * notification. DI must be started before anything asks it for the API, the database or the
 * locale, so onCreate calls DI.start first and DI.start sets app before building the API.
 * ClassReminderReceiver closes the reminder loop by turning a fired alarm back into a notification
 * through the application.
 */
package com.talsatro.perfectgym

import android.Manifest
import android.app.*
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.*
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Looper

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.api.RetrofitPerfectGymApi
import com.talsatro.perfectgym.api.updateAccountPhoto
import com.talsatro.perfectgym.auth.getFacebookToken
import com.talsatro.perfectgym.checkin.generateEmergencyQrCode
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.FetchDataRepo
import com.talsatro.perfectgym.data.repo.PerfectGymDataFetcher
import com.talsatro.perfectgym.db.*
import com.talsatro.perfectgym.membership.*
import com.talsatro.perfectgym.profile.settings.reminders.*
import com.talsatro.perfectgym.util.FirebasePerformanceInterceptor
import com.talsatro.perfectgym.util.subscribeForever
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

import java.util.Locale
import org.threeten.bp.*

import okhttp3.logging.HttpLoggingInterceptor

/**
 * On API 24 and later the configuration holds a list of locales and the first one is the user's
 * top choice; older versions only have the single deprecated locale field.
 */
private val Context.currentLocale: Locale
    get() {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> resources.configuration.locales[0]
            else -> @Suppress("DEPRECATION") resources.configuration.locale
        }
    }

/**
 * Reads the user agent, the locale and the config from DI, so it only works after DI.app is set;
 * DI.start sets app before calling this.
 */
private fun createApi(): PerfectGymApi {
    val userAgent = DI.provideUserAgentHeader()
    val preferredLanguage = DI.provideLocale().language
    val logLevel = HttpLoggingInterceptor.Level.NONE
    // Version name has the form "major.minor.patch.build"
    val (major, minor, patch, buildNumber) = "1.15.5.001".split('.')
    val headers = mutableMapOf(
            "X-Go-App-Platform" to "Android",
            "X-Go-App-Version" to "$major.$minor.$patch",
            "X-Go-App-Build-Number" to buildNumber,
            "X-Go-Device-Name" to Build.MODEL)
    // The white label header is sent only when the perfectgym.whiteLabelId system property was
    // set.
    DI.config.whiteLabelId?.let { headers += "X-Go-White-Label-ID" to it }
    return RetrofitPerfectGymApi(
            DI.config.apiUrl, userAgent, preferredLanguage, headers, logLevel,
            DI.provideApiPerformanceLogger())
}

/**
 * Calls the DI providers, so DI.start must have run, or the lateinit api or db throws.
 */
internal fun createDataRepo() = FetchDataRepo(PerfectGymDataFetcher(DI.providePerfectGymApi(), DI.providePerfectGymDb()))
fun provideFirebaseApiPerformanceLogger() = FirebasePerformanceInterceptor
private const val REMINDER_TITLE = "title"
private val soundUri: Uri? get() = listOf(RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM).map { RingtoneManager.getDefaultUri(it) }.firstOrNull()


/**
 * Starts the app model over the real API, database and clock, restoring what the previous run
 * saved, and carries out the commands the model gives the platform. Screens send their events
 * to eventInput and read output.
 */
class PerfectGymApplication : Application() {

    // A relay never terminates and keeps no history, so events accepted before the model
    // subscribes are dropped.
    val eventInput: PublishRelay<AppEvent> = PublishRelay.create()
    // Set in onCreate; reading it before then throws.
    lateinit var output: AppModelOutput
    private val saved by lazy { getSharedPreferences("app_model", Context.MODE_PRIVATE) }
    private val alarms by lazy { getSystemService(AlarmManager::class.java)!! }
    private val locationManager by lazy { getSystemService(LocationManager::class.java)!! }
    // Each GPS fix becomes an event, so the model sees locations the same way it sees screen
    // events.
    private val locationListener = LocationListener { eventInput.accept(AppEvent.System.LocationUpdate(it)) }
    // Remembers that the model asked for location, so a later permission change can start updates
    // it could not start before.
    private var isLocationOn = false

    override fun onCreate() {
        super.onCreate()
        // Must come first: the api and db providers below return DI's lateinit fields, which
        // DI.start fills in.
        DI.start(this)
        val api = DI.providePerfectGymApi()
        val db = DI.providePerfectGymDb()
        // The old* arguments restore what execute saved in an earlier run: a missing key gives
        // null, -1 for the products club means none, the club ids "3,7" come back as [3, 7], and
        // the units stay null until a SaveUnits command has been stored. A stored filter name that
        // is not a ClubsFilterType constant makes valueOf throw here.
        output = appModel(
            eventInput,
            createDataRepo(),
            db::loadUserAccount,
            db::loadFeatureSettings,
            db::loadRemoteAccountsDetails,
            db::loadRemoteAccountContracts,
            db::loadClubs,
            db::loadClub,
            db::loadVisibleClubs,
            db::loadTrackingServices,
            db::loadClubDetails,
            db::loadActiveChallenges,
            db::loadAvailableChallenges,
            db::loadPastChallenges,
            db::loadActiveCompetitions,
            db::loadClassesDetails,
            db::loadClassDetails,
            db::loadUpcomingClassesDetails,
            db::loadParticipantsOfClasses,
            db::loadTrackingServiceWithConfigurations,
            db::loadTrackingServicesWithConfigurations,
            db::loadActivities,
            db::loadActivityDetails,
            db::loadChallengeDetails,
            db::loadNewestCompetitionDetails,
            db::loadGoal,
            db::loadReferralsDetails,
            db::loadAvailableProducts,
            db::loadBoughtProducts,
            db::loadCompanies,
            db::loadUnratedClasses,
            db::loadContractCharges,
            db::loadPendingOrders,
            db::loadDbPendingOrders,
            db::loadAccountNotificationsSettings,
            db::loadBookings,
            db::loadClassReminderDialogSettings,
            db::loadNotifications,
            db::loadNotification,
            db::loadRateAppDialogSettings,
            db::loadPerfectScores,
            db::loadPerfectScoreLevels,
            db::loadFavouriteClubs,
            db::loadFavouriteTrainers,
            db::loadFavouriteSettings,
            db::loadTrainer,
            db::loadFavouriteClasses,
            db::loadPerfectScoreSettings,
            db::loadProductCategories,
            db::clearUserData,
            db::clearMembershipData,
            db::clearDeletedData,
            db::clearOutdatedClasses,
            db::clearPendingOrders,
            db::deletePendingOrder,
            db::savePendingOrders,
            db::saveClassReminderSettings,
            db::saveRateAppDialogSettings,
            db::saveFavouriteSettings,
            db::savePerfectScoreSettings,
            db::markNotificationAsRead,
            db::markAllNotificationsAsRead,
            api::sendNewUserStarted,
            api::refreshUserData,
            api::updateAccountNotificationsSettings,
            api::getAccountPrivacySettings,
            api::updateAccountPrivacySettings,
            api::updateAccount,
            api::selectRemoteAccount,
            api::updateAccountPhoto,
            api::registerDevice,
            api::updateDeviceRegistration,
            api::unregisterDevice,
            api::resetPassword,
            api::resendEmailConfirmationLink,
            api::register,
            api::login,
            api::loginWithFb,
            api::onlineJoinUrl,
            api::verifyEmail,
            api::joinChallenge,
            api::dropChallenge,
            api::joinCompetition,
            api::leaveCompetition,
            api::deleteActivity,
            api::requestToken,
            api::connectOauth1Integration,
            api::connectOauth2Integration,
            api::disconnectTrackingService,
            api::updateActivityConfiguration,
            api::createGoal,
            api::endGoal,
            api::generateQrCode,
            api::generateReferral,
            api::rateClasses,
            api::dismissRating,
            ::getFacebookToken,
            api::discoverRemoteAccount,
            api::generatePaymentLink,
            api::getPaymentStatus,
            api::generateStreamingLink,
            api::generatePersonalTrainingLink,
            api::generateFacilityBookingLink,
            api::contractFreezeLink,
            api::addClubToFavourites,
            api::removeClubFromFavourites,
            api::addTrainerToFavourites,
            api::removeTrainerFromFavourites,
            api::addClassTypeToFavourites,
            api::removeClassTypeFromFavourites,
            api::generateFamilyBookingLink,
            api::generateCreateContractLink,
            api::getDiscountedProductPrice,
            ::generateEmergencyQrCode,
            Clock.systemUTC(),
            oldToken = saved.getString(TOKEN, null),
            oldRegistrationId = saved.getString(REGISTRATION_ID, null),
            oldSelectedClubsFilter = saved.getString(CLUBS_FILTER, null)?.let { ClubsFilterType.valueOf(it) },
            oldSelectedClubsIds = saved.getString(CLUB_IDS, null)?.splitList()?.map { it.toLong() },
            oldSelectedClubIdForProducts = saved.getLong(PRODUCTS_CLUB_ID, -1).takeIf { it != -1L },
            oldSelectedActivityTypes = saved.getString(ACTIVITY_TYPES, null)?.splitList(),
            oldUnits = if (saved.contains(UNITS_METRIC)) Units(saved.getBoolean(UNITS_METRIC, true)) else null
        )
        // Starts the command loop; commands the model emits from now on go to execute.
        output.commandS.subscribeForever { execute(it) }
    }

    /** The membership screen's model; the app events it makes go back into the event input. */
    fun membership(eventS: Observable<Membership.Event>) =
        membershipModel(output, eventS).also { (_, appEventS) -> appEventS.subscribeForever(eventInput) }

    // Every command opens one editor and applies it at the end, so the settings commands need no
    // apply of their own, and the others apply an empty edit. A null products club id is stored as
    // -1, which onCreate reads back as null. Cancelling a reminder builds the alarm with a null
    // title, yet it still finds the scheduled one because PendingIntent matching ignores extras.
    // Instant.parse expects an ISO-8601 instant in command.at and throws otherwise.
    private fun execute(command: AppCommand) {
        val edit = saved.edit()
        when (command) {
            is SaveTokenAppCommands -> edit.putString(TOKEN, command.token)
            is DeleteTokenAppCommand -> edit.remove(TOKEN)
            is AppCommand.SaveRegistrationId -> edit.putString(REGISTRATION_ID, command.registrationId)
            is AppCommand.SaveClubsFilter -> edit.putString(CLUBS_FILTER, command.filter.name)
            is AppCommand.SaveSelectedClubIds -> edit.putString(CLUB_IDS, command.clubIds.joinToString(","))
            is AppCommand.SaveSelectedClubIdForProducts -> edit.putLong(PRODUCTS_CLUB_ID, command.clubId ?: -1)
            is AppCommand.SaveSelectedActivityTypes -> edit.putString(ACTIVITY_TYPES, command.activityTypes.joinToString(","))
            is AppCommand.SaveUnits -> edit.putBoolean(UNITS_METRIC, command.units.isMetric)
            is AppCommand.ShowPushNotification -> showNotification(command.message.title, command.message.body)
            is ScheduleClassReminder ->
                alarms.set(AlarmManager.RTC_WAKEUP, Instant.parse(command.at).toEpochMilli(), reminder(command.classId, command.title))
            is CancelClassReminder -> alarms.cancel(reminder(command.classId, null))
            // The flag is set before asking, so even if permission is missing now, a later
            // PermissionChanged retries.
            AppCommand.EnableLocation -> { isLocationOn = true; requestLocation() }
            // Clearing the flag stops PermissionChanged from turning updates back on.
            AppCommand.DisableLocation -> { isLocationOn = false; locationManager.removeUpdates(locationListener) }
            is AppCommand.PermissionChanged -> if (isLocationOn) requestLocation()
            is OpenBrowserAppCommand -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(command.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            is AppCommand.ShareText -> startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, command.text), null
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // apply writes the preferences in the background and does not report failure.
        edit.apply()
    }

    /** The alarm of a class's reminder: one per class id, so a new one replaces the old. */
    private fun reminder(classId: Long, title: String?) = PendingIntent.getBroadcast(this, classId.toInt(),
        Intent(this, ClassReminderReceiver::class.java).putExtra(REMINDER_TITLE, title),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // Without fine location permission nothing happens; with it, a minimum time of 0 and a minimum
    // distance of 0 ask for every GPS fix, delivered on the main thread.
    private fun requestLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper())
    }

    // On Android 8 and later a notification needs a channel, so the "push" channel is created on
    // every call; creating it again with the same id only updates its name, which becomes the
    // latest title. The id is the hash of title plus body, so an identical message replaces the
    // earlier one while different messages stack.
    fun showNotification(title: String, body: String) {
        val manager = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(PUSH_CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(soundUri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            })
        }
        // The Builder constructor without a channel and setSound are deprecated, but they are the
        // only way below Android 8, where sound is set on the notification itself.
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) android.app.Notification.Builder(this, PUSH_CHANNEL)
        else android.app.Notification.Builder(this).setSound(soundUri)
        manager.notify((title + body).hashCode(), builder.setContentTitle(title).setContentText(body)
            .setSmallIcon(R.drawable.ic_warning).setAutoCancel(true).build())
    }

    // Reads back the comma-joined lists that execute writes; empty pieces are dropped, so "" gives
    // an empty list rather than [""] and "a,,b" gives [a, b].
    private fun String.splitList() = split(',').filter { it.isNotEmpty() }

    // Preference keys shared by onCreate, which reads them, and execute, which writes them, plus
    // the notification channel id.
    private companion object {
        const val TOKEN = "token"
        const val REGISTRATION_ID = "registration_id"
        const val CLUBS_FILTER = "clubs_filter"
        const val CLUB_IDS = "club_ids"
        const val PRODUCTS_CLUB_ID = "products_club_id"
        const val ACTIVITY_TYPES = "activity_types"
        const val UNITS_METRIC = "units_metric"
        const val PUSH_CHANNEL = "push"
    }
}

/** Shows a class's reminder when its alarm fires. */
class ClassReminderReceiver : BroadcastReceiver() {
    /**
     * Only works when the application object is a PerfectGymApplication, since showNotification
     * lives there; a missing title extra becomes an empty title.
     */
    override fun onReceive(context: Context, intent: Intent) = (context.applicationContext as PerfectGymApplication)
        .showNotification(intent.getStringExtra(REMINDER_TITLE).orEmpty(), context.getString(R.string.class_reminder))
}

/** Where the app's parts get what they share. apiUrl is a setting: the perfectgym.apiUrl system property. */
object DI {
    /**
     * Set once in start; the setter is private so other code cannot replace it.
     */
    lateinit var app: Application
        private set
    private lateinit var api: PerfectGymApi
    private lateinit var db: PerfectGymDb

    data class Config(val apiUrl: String, val whiteLabelId: String?)

    /**
     * Read once when DI is first used; without the properties the API is localhost on port 8080
     * and there is no white label id.
     */
    val config = Config(
        System.getProperty("perfectgym.apiUrl") ?: "http://localhost:8080/",
        System.getProperty("perfectgym.whiteLabelId")
    )

    /** Builds the API and the database for this run of the app. */
    fun start(application: Application) {
        /**
         * Set before createApi, which reads the locale through app.
         */
        app = application
        api = createApi()
        db = PerfectGymDb(application)
    }

    /**
     * The version here matches the X-Go-App-Version header built in createApi.
     */
    fun provideUserAgentHeader() = "PerfectGym-Android/1.15.5 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    /**
     * Read again on each call, so it follows the device's current locale.
     */
    fun provideLocale(): Locale = app.currentLocale
    fun provideApiPerformanceLogger() = provideFirebaseApiPerformanceLogger()
    fun providePerfectGymApi(): PerfectGymApi = api
    fun providePerfectGymDb() = db
    /**
     * Looked up on each call, so a change to the device time zone is seen next time.
     */
    fun provideTimeZoneId(): ZoneId = ZoneId.systemDefault()
    fun translate(resId: Int): String = app.getString(resId)
}
