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
	val c by lazy { output.commandS.test() }
	@Test
	fun `join popup, refusals, register, link, reset, join, logout`() {
		val (p, b) = output.showOnlineJoinPopupS.test() to output.auth.authInProgressS.test()
		val e = "${Math.random()}@x.io"
		c; send(EmailProvided(e), Login(e, "p"))
		p.awaitValue { p.valueCount() > 1 }
		send(Login("x", "p"), Login(e, ""), ResetPassword(""), Register("", "", e, "p"))
		c.awaitValue { it is SaveTokenAppCommands }
		assertEquals(3, c.values().count { it is AppCommand.Notify })
		send(ResendConfirmationLink, ResetPassword(e), JoinOnline("u"))
		c.awaitValue { it == NavigateToAppCommand("RESENT_CONFIRMATION_EMAIL") }
		c.awaitValue { it == NavigateToAppCommand("RESET_PASSWORD_SUCCESS_LOGGED") }
		send(Logout)
		c.awaitValue { it == DeleteTokenAppCommand }
		assertTrue(OpenBrowserAppCommand("u") in c.values())
		b.awaitValue { !b.values().last() }
	}
	@Test
	fun `membership state and fed-back events`() {
		login()
		val e = PublishSubject.create<M.Event>()
		val (s, r) = app.membership(e).first.filter { it == M.State(false, M.Stage.ONE_MEMBERSHIP_FOUND, it.items, false, USER) }.test() to output.account.selectedRemoteAccountChangedS.test()
		e.onNext(M.Event.SelectMembership(1))
		r.awaitValue()
		s.awaitValue()
		c; e.onNext(M.Event.RefreshWL)
		c.awaitValue { it == AppCommand.Notify("Password is empty") }
	}
	@Test
	fun `perfect score, Refresh fetches, month total, settings saved`() {
		val o = output.perfectScore
		login()
		o.currentMonthTotalS.awaitValue { it == 52 }
		val d = o.dbChangeS.test()
		send(AppEvent.User.PerfectScore.Refresh)
		d.awaitValue()
		send(AppEvent.User.PerfectScore.ChangeSettings(true))
		o.settingsS.awaitValue { it.showCalculation }
	}
	@Test
	fun `low score late in month warns 10 s later, new day fetches`() {
		fun l(i: Long, t: PerfectScoreLevelType = Green, d: String? = null) = DbPerfectScoreLevel(i, t, "2025-0$i-01T00:00:00Z", d)
		val (t, d) = io.reactivex.schedulers.TestScheduler() to PublishSubject.create<Instant>()
		val o = perfectScoreAppModel(never(), never(), d, never(), just(Optional<String>(null)), createDataRepo(), just(true), just(listOf()),
			{ Single.just(listOf(DbPerfectScore(1, 19))) }, { Single.just(listOf(l(1), l(2, Bronze), l(3, d = "x"))) },
			{ Single.never() }, { Completable.never() }, t)
		val (a, f) = o.commandS.test() to o.output.isLoadingS.test()
		listOf(20, 20, 16).forEach { d.onNext(Instant.parse("2026-01-${it}T12:00:00Z")) }
		t.advanceTimeBy(9, SECONDS)
		a.assertNoValues()
		t.advanceTimeBy(1, SECONDS)
		assertTrue(a.values().single() is ShowAlert)
		assertEquals(2, f.valueCount())
	}
}
