/*
 * Covers auth refusals and flows, membership state with events fed in by the test, and perfect
 * score fetching, settings and warnings. The last test builds perfectScoreAppModel directly. It
 * drives the model's clock through a subject and its delays through a TestScheduler, so no real
 * time passes.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.Auth.*
import com.talsatro.perfectgym.membership.Membership as M
import com.talsatro.perfectgym.profile.perfectscore.*
import com.talsatro.perfectgym.profile.perfectscore.PerfectScoreLevelType.*
import com.talsatro.perfectgym.util.Optional
import io.reactivex.*
import io.reactivex.Observable.*
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.threeten.bp.Instant

class AuthMembershipPerfectScoreTest : AppTest() {
    /**
     * Lazy: the bare commands statements subscribe it just before the events whose commands the
     * test must see.
     */
    val commands by lazy { output.commandS.test() }

    @Test
    fun `join popup, refusals, register, link, reset, join, logout`() {
        val (joinPopups, authInProgress) = output.showOnlineJoinPopupS.test() to output.auth.authInProgressS.test()
        val email = "${Math.random()}@x.io"
        commands; send(EmailProvided(email), Login(email, "p"))
        // Waits for a popup value beyond the first one.
        joinPopups.awaitValue { joinPopups.valueCount() > 1 }
        send(Login("x", "p"), Login(email, ""), ResetPassword(""), ResendConfirmationLink)
        // After the refused requests, auth is not left in progress.
        assertFalse(authInProgress.values().last())
        output.isBusyS.awaitValue { !it }
        send(Register("", "", email, "p"))
        commands.awaitValue { it is SaveTokenAppCommands }
        // Four Notify commands must have arrived by the time the registration's token is saved.
        assertEquals(4, commands.values().count { it is AppCommand.Notify })
        send(ResendConfirmationLink, ResetPassword(email), JoinOnline("u"))
        commands.awaitValue { it == NavigateToAppCommand("RESENT_CONFIRMATION_EMAIL") }
        commands.awaitValue { it == NavigateToAppCommand("RESET_PASSWORD_SUCCESS_LOGGED") }
        send(Logout)
        commands.awaitValue { it == DeleteTokenAppCommand }
        assertTrue(OpenBrowserAppCommand("u") in commands.values())
        // The predicate checks the latest value, not the one passed in.
        authInProgress.awaitValue { !authInProgress.values().last() }
    }

    @Test
    fun `membership state and fed-back events`() {
        login()
        val membershipEventS = PublishSubject.create<M.Event>()
        val (states, selectedChanges) = app.membership(membershipEventS).first
            .filter { it == M.State(false, M.Stage.ONE_MEMBERSHIP_FOUND, it.items, false, USER) }.test() to
            output.account.selectedRemoteAccountChangedS.test()
        membershipEventS.onNext(M.Event.SelectMembership(1))
        selectedChanges.awaitValue()
        states.awaitValue()
        commands; membershipEventS.onNext(M.Event.RefreshWL)
        commands.awaitValue { it == AppCommand.Notify("Password is empty") }
    }

    @Test
    fun `perfect score, Refresh fetches, month total, settings saved`() {
        val perfectScore = output.perfectScore
        login()
        perfectScore.currentMonthTotalS.awaitValue { it == 52 }
        val dbChanges = perfectScore.dbChangeS.test()
        send(AppEvent.User.PerfectScore.Refresh)
        dbChanges.awaitValue()
        send(AppEvent.User.PerfectScore.ChangeSettings(true))
        perfectScore.settingsS.awaitValue { it.showCalculation }
    }

    @Test
    fun `low score late in month warns 10 s later, new day fetches`() {
        // The id fills the month digit, so ids must stay below 10.
        fun level(id: Long, type: PerfectScoreLevelType = Green, demotionDate: String? = null) =
            DbPerfectScoreLevel(id, type, "2025-0$id-01T00:00:00Z", demotionDate)
        val (scheduler, currentTimeS) = io.reactivex.schedulers.TestScheduler() to PublishSubject.create<Instant>()
        // No token, a fixed score of 19, three levels, and two calls that never finish.
        val model = perfectScoreAppModel(never(), never(), currentTimeS, never(), just(Optional<String>(null)), createDataRepo(), just(true), just(listOf()),
            { Single.just(listOf(DbPerfectScore(1, 19))) }, { Single.just(listOf(level(1), level(2, Bronze), level(3, demotionDate = "x"))) },
            { Single.never() }, { Completable.never() }, scheduler)
        val (alerts, isLoading) = model.commandS.test() to model.output.isLoadingS.test()
        // Two times on one day, then one on another day: the repeat is the same day, so only the
        // change of day fetches again.
        listOf(20, 20, 16).forEach { currentTimeS.onNext(Instant.parse("2026-01-${it}T12:00:00Z")) }
        // Nothing is sent after 9 s, and exactly one alert comes at 10 s, though three times were
        // sent.
        scheduler.advanceTimeBy(9, SECONDS)
        alerts.assertNoValues()
        scheduler.advanceTimeBy(1, SECONDS)
        assertTrue(alerts.values().single() is ShowAlert)
        assertEquals(3, isLoading.valueCount()) // no token, then each day's fetch
    }
}
