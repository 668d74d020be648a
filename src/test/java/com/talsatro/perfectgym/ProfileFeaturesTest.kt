/*
 * Covers games, activities, tracking-service connections, goals, referrals and notification
 * history; each test logs in and then drives the app by events. Where a failure stream is checked,
 * it is subscribed before login, so failures raised during login count too.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.*
import org.junit.Test

class ProfileFeaturesTest : AppTest() {

    @Test
    fun `a joined challenge comes back active beside the running competition`() {
        val failures = output.failureS.test()
        val busy = output.games.joinGameInProgressS.test()
        login()
        send(Games.JoinChallenge(1, 1))
        // The busy flag must go exactly false, true, false: idle, joining, done. Any extra or
        // missing value keeps the wait going.
        busy.awaitValue { busy.values().let { values -> values.indices.map { values[it] } } == listOf(false, true, false) }
        send(Refresh(DataType.Dashboard))
        output.games.activeChallengesS.awaitValue { it.any { it.challenge.id == 1L } }
        output.games.activeCompetitionsS.awaitValue { it.any { it.id == 1L } }
        // No failure may have been emitted at any point since before login.
        failures.assertEmpty()
    }

    @Test
    fun `dropping an unknown challenge fails`() {
        val failures = output.failureS.test()
        login()
        send(Games.DropChallenge(99))
        failures.awaitValue { it.code == 404 }
    }

    @Test
    fun `activities load for the selected types and a deleted one goes`() {
        login()
        val activities = output.activities.activitiesS
        val run = Activities.SelectActivityTypes(listOf("RUNNING"))
        send(run)
        activities.awaitValue { it.any { it.activity.id == 1L } }
        // Switching the selection to a type with no activities empties the list, and switching
        // back brings them again.
        send(Activities.SelectActivityTypes(listOf("SWIM")))
        activities.awaitValue { it.isEmpty() }
        send(run)
        activities.awaitValue { it.isNotEmpty() }
        send(Activities.DeleteActivity(1))
        activities.awaitValue { it.isEmpty() }
    }

    @Test
    fun `an OAuth 1 token request opens the browser`() {
        val commands = output.commandS.test()
        login()
        send(Integrations.RequestToken(2))
        // The OAuth 1 request goes through a browser page whose URL holds the service id.
        commands.awaitValue { it is OpenBrowserAppCommand && "auth/2" in it.url }
    }

    @Test
    fun `an OAuth 2 connection shows and a disconnect ends it`() {
        login()
        val services = output.integrations.trackingServicesS
        send(Integrations.ConnectOauth2(1, "c"))
        services.awaitValue { it.any { it.service.id == 1L && it.connection != null } }
        send(Integrations.Disconnect(1))
        services.awaitValue { it.any { it.service.id == 1L && it.connection == null } }
    }

    @Test
    fun `the current goal loads and a created one replaces it`() {
        login()
        val goalS = output.goal.goalS
        val oldId = goalS.awaitValue { it.value != null }.value!!.goal.id
        send(Goal.Create(CreateGoalParam("STEPS", 5e3, null, listOf())))
        // Waits for a goal with another id. A missing goal counts as the old id, so an empty
        // interim value does not pass.
        goalS.awaitValue { (it.value?.goal?.id ?: oldId) != oldId }
    }

    @Test
    fun `a generated referral link is shared`() {
        val commands = output.commandS.test()
        login()
        send(Referrals.Generate)
        commands.awaitValue { it is AppCommand.ShareText && "ref=" in it.text }
    }

    @Test
    fun `the company's notifications load and one is marked read`() {
        login()
        val notifications = output.notificationsHistory.notificationsS
        // Notification 1 starts unread, so the later wait proves the mark-as-read took effect.
        notifications.awaitValue { it.any { it.id == 1L && !it.isRead } }
        send(Notifications.MarkAsRead(1))
        notifications.awaitValue { it.any { it.id == 1L && it.isRead } }
    }
}
