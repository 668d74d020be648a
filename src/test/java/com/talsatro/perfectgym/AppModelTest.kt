package com.talsatro.perfectgym

import android.location.Location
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

class AppModelTest : AppTest() {
    @Test
    fun `clocks tick at once, module, network, location follow events`() {
        val s = output.run {
            listOf(currentTimeOneMinutesS, currentTimeTenMinutesS, currentTimeFifteenMinutesS, currentTimeOneDayS).forEach { it.awaitValue() }
            listOf(moduleS, isNetworkAvailableS, locationS.map { it.value })
        }
        val (a, b) = listOf(Location("a"), Location("b"))
        send(ChooseModule(Module.CLASSES), NetworkStatusUpdate(false), LocationUpdate(a))
        assertEquals(listOf(Module.CLASSES, false, a), s.map { it.blockingFirst() })
        send(AppEvent.Debug(DebugAction.FakeUserLocation(b)))
        assertEquals(b, s[2].blockingFirst())
    }

    @Test
    fun `token and units saved for the next start, reset by logout`() {
        val p = app.getSharedPreferences("app_model", 0)
        val saved = { key: String -> Observable.interval(20, TimeUnit.MILLISECONDS).map { Optional(p.all[key]) } }
        assertEquals(login(), p.all["token"])
        send(Settings.UpdateUnits(Units(false)))
        assertEquals(Units(false), output.unitsS.blockingFirst())
        saved("units_metric").awaitValue { it.value == false }
        send(Auth.Logout)
        assertEquals(Units(), output.unitsS.blockingFirst())
        saved("token").awaitValue { it.value == null }
    }

    @Test
    fun `share, push, location, permission events give commands`() {
        val c = output.commandS.test()
        val w = listOf(AppCommand.ShareText("x"), ShowPushNotification(PushMessage("t", "b")), EnableLocation, DisableLocation, PermissionChanged("p"))
        send(AppEvent.User.ShareText("x"), FirebasePush(PushMessage("t", "b"), false), Lifecycle(Screen.HOME, RESUME), Lifecycle(Screen.CLUBS, RESUME), Lifecycle(Screen.HOME, PAUSE), PermissionUpdate("p"))
        assertEquals(w, c.values().filter { it in w })
    }

    @Test
    fun `profile refreshes user data, syncing push all data`() {
        login()
        fun hits() = listOf("userdata", "/data/account ").map { java.io.File("target/stub-server.log").readText().split(it).size }
        val h = hits()
        send(ChooseModule(Module.PROFILE), FirebasePush(null, true))
        repeat(500) { if (hits().zip(h).all { (n, o) -> n > o }) return; Thread.sleep(20) }
        error("")
    }
}
