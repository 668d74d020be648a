/*
 * Class tests run through the app against the stub server. They cover filtering the timetable,
 * booking and unbooking, reminder alarms and the notification they raise, rating, streaming links,
 * favourite class types and saved settings. timetable() logs in, waits for classes 1, 2 and 3, and
 * returns them.
 */
package com.talsatro.perfectgym

import android.app.*
import android.content.BroadcastReceiver
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.*
import com.talsatro.perfectgym.data.AppEvent.User.Classes.*
import com.talsatro.perfectgym.db.*
import io.reactivex.Observable
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Instant

class ClassesTest : AppTest() {
    val classes get() = output.classes
    /**
     * take(1) keeps the first classes value, and the predicate instead waits until visits are
     * stored.
     */
    fun timetable() = login().let {
        classes.classesS.take(1).awaitValue { db.loadAll<DbClassesVisit>().any() }
        classes.classesS.awaitValue { it.map { it.classes.id } == listOf(1L, 2, 3) }
    }

    @Test
    fun `the filter's classes are fetched and shown`() {
        timetable()
        // Selecting club 2 leaves only class 3.
        send(SelectClubIdList(listOf(2)))
        classes.classesS.awaitValue { it.map { it.classes.id } == listOf(3L) }
    }

    @Test
    fun `two classes booked back to back are both booked, and one is unbooked`() {
        timetable()
        val (inProgress, bookingsFetched) = classes.bookingInProgressS.test() to classes.dbChangeS.test()
        send(BookClass(3), BookClass(2))
        val bookings = classes.bookingsS.awaitValue { bookings -> listOf(3L, 2L).all { id -> bookings.any { it.classId == id } } }
        // One busy spell covers both bookings.
        assertEquals(listOf(false, true, false), inProgress.values())
        // One database change per booking.
        bookingsFetched.awaitCount(2).assertValueCount(2)
        send(UnbookClass(2, bookings.single { it.classId == 2L }.id))
        classes.bookingsS.awaitValue { bookings -> bookings.none { it.classId == 2L } }
    }

    @Test
    fun `a booked class's reminder alarm shows its title, and an unbook cancels it`() {
        // Expects the reminder 3600 s, so 60 minutes, before the first class's start.
        val reminderAt = Instant.parse(timetable()[0].classes.startDate).minusSeconds(3600).toEpochMilli()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Polls the shadow alarm manager every 20 ms for alarms at that time.
        fun reminderS() = Observable.interval(20, MILLISECONDS).map { alarms.scheduledAlarms.filter { it.triggerAtTime == reminderAt } }
        send(BookClass(1))
        // The intent saved in the alarm's PendingIntent.
        val reminder = shadowOf(reminderS().awaitValue { it.isNotEmpty() }.single().operation).savedIntent
        // The platform hands the fired alarm to the receiver that the manifest declares.
        val receiver = app.packageManager.queryBroadcastReceivers(reminder, 0).single().activityInfo.name
        (Class.forName(receiver).newInstance() as BroadcastReceiver).onReceive(app, reminder)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification must exist, titled Yoga.
        assertEquals("Yoga", notifications.single().extras.getString(Notification.EXTRA_TITLE))
        // Finds the booking id of class 1 in order to unbook it.
        send(UnbookClass(1, classes.bookingsS.flatMapIterable { it }.awaitValue { it.classId == 1L }.id))
        // The unbook must cancel the alarm.
        reminderS().awaitValue { it.isEmpty() }
    }

    @Test
    fun `an unrated class is rated`() {
        timetable()
        send(RateClass(1, 5, null))
        // Waits until no class is unrated and a rating is stored.
        classes.unratedClassesS.awaitValue { it.isEmpty() && db.loadAll<DbClassesRating>().any() }
    }

    @Test
    fun `a streaming link is opened`() {
        val commands = output.commandS.test()
        login()
        send(OpenStreaming(1))
        // The link is the stub server's url plus the class's stream path.
        commands.awaitValue { it == OpenBrowserAppCommand(StubServer.url + "web/classes/1/stream") }
    }

    @Test
    fun `a favourite class type is added`() {
        timetable()
        send(AddClassTypeToFavourites(2))
        output.favouriteClasses.favouriteClassesS.awaitValue { it.any { it.classTypeId == 2L } }
    }

    @Test
    fun `favourites settings and rate-app answers are saved`() {
        // Sent without logging in; the rate-app answer must land in the database.
        send(ChangeFavouritesSettings(DbFavouritesSettings(true)), RateApp.Never)
        output.favouritesSettings.settingsS.awaitValue { it.showOnlyFavouriteClasses }
        output.rateApp.shouldAskS.awaitValue { db.loadAll<DbRateAppDialogSettings>().any { it.isAnswered } }
    }
}
