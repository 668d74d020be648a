package com.talsatro.perfectgym

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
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
    val c get() = output.classes
    fun ready() = login().let {
        c.classesS.take(1).awaitValue { db.loadAll<DbClassesVisit>().any() }
        c.classesS.awaitValue { it.map { it.classes.id } == listOf(1L, 2, 3) }
    }

    @Test
    fun `the filter's classes are fetched and shown`() {
        ready()
        send(SelectClubIdList(listOf(2)))
        c.classesS.awaitValue { it.map { it.classes.id } == listOf(3L) }
    }

    @Test
    fun `two classes booked back to back are both booked, and one is unbooked`() {
        ready()
        val (p, f) = c.bookingInProgressS.test() to c.dbChangeS.test()
        send(BookClass(3), BookClass(2))
        val b = c.bookingsS.awaitValue { b -> listOf(3L, 2L).all { id -> b.any { it.classId == id } } }
        assertEquals(listOf(false, true, false), p.values())
        f.awaitCount(2).assertValueCount(2)
        send(UnbookClass(2, b.single { it.classId == 2L }.id))
        c.bookingsS.awaitValue { it.none { it.classId == 2L } }
    }

    @Test
    fun `a booked class's reminder alarm shows its title, and an unbook cancels it`() {
        val s = Instant.parse(ready()[0].classes.startDate).minusSeconds(3600).toEpochMilli()
        val a = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun r() = Observable.interval(20, MILLISECONDS).map { a.scheduledAlarms.filter { it.triggerAtTime == s } }
        send(BookClass(1))
        val i = shadowOf(r().awaitValue { it.isNotEmpty() }.single().operation).savedIntent
        // The platform hands the fired alarm to the receiver that the manifest declares.
        val n = app.packageManager.queryBroadcastReceivers(i, 0).single().activityInfo.name
        (Class.forName(n).newInstance() as BroadcastReceiver).onReceive(app, i)
        val m = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Yoga", m.single().extras.getString(Notification.EXTRA_TITLE))
        send(UnbookClass(1, c.bookingsS.flatMapIterable { it }.awaitValue { it.classId == 1L }.id))
        r().awaitValue { it.isEmpty() }
    }

    @Test
    fun `an unrated class is rated`() {
        ready()
        send(RateClass(1, 5, null))
        c.unratedClassesS.awaitValue { it.isEmpty() && db.loadAll<DbClassesRating>().any() }
    }

    @Test
    fun `a streaming link is opened`() {
        val m = output.commandS.test()
        login()
        send(OpenStreaming(1))
        m.awaitValue { it == OpenBrowserAppCommand(StubServer.url + "web/classes/1/stream") }
    }

    @Test
    fun `a favourite class type is added`() {
        ready()
        send(AddClassTypeToFavourites(2))
        output.favouriteClasses.favouriteClassesS.awaitValue { it.any { it.classTypeId == 2L } }
    }

    @Test
    fun `favourites settings and rate-app answers are saved`() {
        send(ChangeFavouritesSettings(DbFavouritesSettings(true)), RateApp.Never)
        output.favouritesSettings.settingsS.awaitValue { it.showOnlyFavouriteClasses }
        output.rateApp.shouldAskS.awaitValue { db.loadAll<DbRateAppDialogSettings>().any { it.isAnswered } }
    }
}
