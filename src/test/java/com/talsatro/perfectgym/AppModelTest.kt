/*
 * Checks app-wide state under Robolectric: the clocks, the chosen module, the network state and
 * the fake location. It also checks real location updates gated by screen and permission, and the
 * saved preferences. Further tests cover commands from share, push, lifecycle and permission
 * events, and the stub server hits that a profile visit and a data push cause.
 */
package com.talsatro.perfectgym

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.*
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppCommand.*
import com.talsatro.perfectgym.data.AppEvent.System.*
import com.talsatro.perfectgym.data.AppEvent.User.*
import com.talsatro.perfectgym.util.*
import com.talsatro.perfectgym.util.LifecycleCallbackType.*
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppModelTest : AppTest() {
    @Test
    fun `clocks tick at once, module, network, debug location follow events`() {
        val stateS = output.run {
            listOf(currentTimeOneMinutesS, currentTimeTenMinutesS, currentTimeFifteenMinutesS, currentTimeOneDayS).forEach { it.awaitValue() }
            listOf(moduleS, isNetworkAvailableS, locationS.map { it.value })
        }
        val fakeLocation = Location("fake")
        send(ChooseModule(Module.CLASSES), Lifecycle(Screen.CHECK_IN_QR_CODE, RESUME), NetworkStatusUpdate(false), AppEvent.Debug(DebugAction.FakeUserLocation(fakeLocation)))
        // blockingFirst reads each stream's first value after the events, so the check needs each
        // stream to replay its latest state.
        assertEquals(listOf(Module.CLASSES, false, fakeLocation), stateS.map { it.blockingFirst() })
    }

    @Test
    fun `location updates come while the clubs screen is resumed and the permission granted`() {
        val locations = output.locationS.map { it.value?.latitude ?: 0.0 }.test()
        // Feeds a GPS fix through the shadow location manager and runs the main looper so the
        // listener receives it.
        fun fix(latitude: Double) {
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(GPS_PROVIDER).also { it.latitude = latitude })
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(Lifecycle(Screen.CLUBS, RESUME))
        fix(1.0)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        send(PermissionUpdate(ACCESS_FINE_LOCATION))
        fix(2.0)
        send(Lifecycle(Screen.CLUBS, PAUSE))
        fix(3.0)
        // 0.0 is the empty start, 1.0 comes before the permission, 2.0 passes, and 3.0 comes after
        // the pause.
        assertEquals(listOf(0.0, 2.0), locations.values())
    }

    @Test
    fun `token and units saved for the next start, reset by logout`() {
        val preferences = app.getSharedPreferences("app_model", 0)
        // Polls every 20 ms, as the preferences may be written after the event is handled.
        val saved = { key: String -> Observable.interval(20, TimeUnit.MILLISECONDS).map { Optional(preferences.all[key]) } }
        assertEquals(login(), preferences.all["token"])
        send(Settings.UpdateUnits(Units(false)))
        assertEquals(Units(false), output.unitsS.blockingFirst())
        saved("units_metric").awaitValue { it.value == false }
        send(Auth.Logout)
        // Logging out restores the default units.
        assertEquals(Units(), output.unitsS.blockingFirst())
        saved("token").awaitValue { it.value == null }
    }

    @Test
    fun `share, push, location, permission events give commands`() {
        val commands = output.commandS.test()
        val wanted = listOf(AppCommand.ShareText("x"), ShowPushNotification(PushMessage("t", "b")), EnableLocation, DisableLocation, PermissionChanged("p"))
        send(AppEvent.User.ShareText("x"), FirebasePush(PushMessage("t", "b"), false), Lifecycle(Screen.HOME, RESUME), Lifecycle(Screen.CLUBS, RESUME), Lifecycle(Screen.HOME, PAUSE), PermissionUpdate("p"))
        // Other commands are ignored; the wanted ones must come in exactly this order.
        assertEquals(wanted, commands.values().filter { it in wanted })
    }

    @Test
    fun `profile refreshes user data, syncing push all data`() {
        login()
        // Splitting the stub log on a path gives one piece more than its hits; the trailing space
        // is part of the matched text.
        fun hits() = listOf("userdata", "/data/account ").map { java.io.File("target/stub-server.log").readText().split(it).size }
        val hitsBefore = hits()
        send(ChooseModule(Module.PROFILE), FirebasePush(null, true))
        // Polls up to 500 times, 20 ms apart, until both counts have grown; otherwise the test
        // fails.
        repeat(500) { if (hits().zip(hitsBefore).all { (now, before) -> now > before }) return; Thread.sleep(20) }
        error("")
    }
}
