package com.talsatro.perfectgym

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.*
import org.junit.Test

class ProfileFeaturesTest : AppTest() {

    @Test
    fun `a joined challenge comes back active beside the running competition`() {
        val f = output.failureS.test()
        val busy = output.games.joinGameInProgressS.test()
        login()
        send(Games.JoinChallenge(1, 1))
        busy.awaitValue { busy.values().let { v -> v.indices.map { v[it] } } == listOf(false, true, false) }
        send(Refresh(DataType.Dashboard))
        output.games.activeChallengesS.awaitValue { it.any { it.challenge.id == 1L } }
        output.games.activeCompetitionsS.awaitValue { it.any { it.id == 1L } }
        f.assertEmpty()
    }

    @Test
    fun `dropping an unknown challenge fails`() {
        val f = output.failureS.test()
        login()
        send(Games.DropChallenge(99))
        f.awaitValue { it.code == 404 }
    }

    @Test
    fun `activities load for the selected types and a deleted one goes`() {
        login()
        val a = output.activities.activitiesS
        val run = Activities.SelectActivityTypes(listOf("RUNNING"))
        send(run)
        a.awaitValue { it.any { it.activity.id == 1L } }
        send(Activities.SelectActivityTypes(listOf("SWIM")))
        a.awaitValue { it.isEmpty() }
        send(run)
        a.awaitValue { it.isNotEmpty() }
        send(Activities.DeleteActivity(1))
        a.awaitValue { it.isEmpty() }
    }

    @Test
    fun `an OAuth 1 token request opens the browser`() {
        val c = output.commandS.test()
        login()
        send(Integrations.RequestToken(2))
        c.awaitValue { it is OpenBrowserAppCommand && "auth/2" in it.url }
    }

    @Test
    fun `an OAuth 2 connection shows and a disconnect ends it`() {
        login()
        val s = output.integrations.trackingServicesS
        send(Integrations.ConnectOauth2(1, "c"))
        s.awaitValue { it.any { it.service.id == 1L && it.connection != null } }
        send(Integrations.Disconnect(1))
        s.awaitValue { it.any { it.service.id == 1L && it.connection == null } }
    }

    @Test
    fun `the current goal loads and a created one replaces it`() {
        login()
        val g = output.goal.goalS
        val old = g.awaitValue { it.value != null }.value!!.goal.id
        send(Goal.Create(CreateGoalParam("STEPS", 5e3, null, listOf())))
        g.awaitValue { (it.value?.goal?.id ?: old) != old }
    }

    @Test
    fun `a generated referral link is shared`() {
        val c = output.commandS.test()
        login()
        send(Referrals.Generate)
        c.awaitValue { it is AppCommand.ShareText && "ref=" in it.text }
    }

    @Test
    fun `the company's notifications load and one is marked read`() {
        login()
        val n = output.notificationsHistory.notificationsS
        n.awaitValue { it.any { it.id == 1L && !it.isRead } }
        send(Notifications.MarkAsRead(1))
        n.awaitValue { it.any { it.id == 1L && it.isRead } }
    }
}
