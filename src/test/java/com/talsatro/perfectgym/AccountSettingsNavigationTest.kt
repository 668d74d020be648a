/*
 * End-to-end checks of companies, remote accounts and contracts, account updates, settings, push
 * registration and login and logout navigation. Each runs through the started app against the stub
 * server. Observers are subscribed before the events they must catch are sent.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.Account.*
import com.talsatro.perfectgym.data.AppEvent.User.Settings.*
import com.talsatro.perfectgym.data.AppEvent.User.Auth.*
import com.talsatro.perfectgym.data.NavigationTarget.*
import org.junit.Assert.*
import org.junit.Test

class AccountSettingsNavigationTest : AppTest() {

    @Test
    fun `the universal app shows only universal companies, the selected one active`() {
        login()
        output.companies.allCompaniesS.awaitValue { it.size == 2 }
        output.companies.visibleCompaniesS.awaitValue { it.map { it.name } == listOf("Fit Town") }
        output.companyAvailable.isSelectedCompanyActive.awaitValue { it }
    }

    @Test
    fun `remote accounts are refreshed and selected and a chosen contract shows its charges`() {
        login()
        val account = output.account
        // Subscribed before the refresh so the database change it brings is recorded.
        val changes = account.dbChangeS.test()
        account.allRemoteAccountsS.awaitValue { it.any { it.companyId == "1" } }
        send(AppEvent.RefreshRemoteAccounts)
        changes.awaitValue()
        val selected = account.selectedRemoteAccountChangedS.test()
        send(SelectRemoteAccount(1))
        selected.awaitValue()
        send(Contract.ChooseContract("1"))
        account.contractChargeS.awaitValue { it.map { it.amount } == listOf(49.0) }
    }

    @Test
    fun `an account update is sent and the account fetched again`() {
        // nanoTime makes the address differ from call to call, since one stub server serves the
        // whole run.
        val email = "u${System.nanoTime()}@x.io"
        send(Register("Ann", "Lee", email, "pw"))
        output.account.userAccountS.awaitValue { it.value?.email == email }
        send(UpdateAccount("Bo", "Lee"))
        output.account.userAccountS.awaitValue { it.value?.firstName == "Bo" }
    }

    @Test
    fun `settings are updated through the server and the dialog settings saved`() {
        val settings = output.settings
        // The dialog setting is saved before login, so it needs no account.
        send(SaveClassReminderDialogSettings(DbClassReminderDialogSettings(false)))
        settings.classReminderDialogSettingsS.awaitValue { !it.showDialog }
        login()
        val changes = settings.dbChangeS.test()
        // Both updates go out together; one recorded database change is awaited before the privacy
        // settings are checked.
        send(UpdateNotificationsSettings(true, 60), UpdatePrivacySettings(AccountPrivacySettings(1, false)))
        changes.awaitValue()
        settings.privacySettingsS.awaitValue { it == listOf(AccountPrivacySettings(1, false)) }
    }

    @Test
    fun `a push token is registered and the online join url loaded`() {
        val commands = output.commandS.test()
        login()
        send(AppEvent.System.NewDeviceToken("t"), AppEvent.System.LoadOnlineJoinUrl)
        // Only a command carrying a registration id counts.
        commands.awaitValue { it is AppCommand.SaveRegistrationId && it.registrationId != null }
        output.onlineJoin.onlineJoinUrlS.awaitValue { it.value?.endsWith("onlinejoin") == true }
    }

    @Test
    fun `login is busy and goes straight to main, logout clears the data and goes to login with no notify`() {
        val commands = output.commandS.test()
        val busy = output.isBusyS.test()
        login()
        busy.awaitValue { it }
        commands.awaitValue { it == AppCommand.Navigate(MAIN) }
        // Logging in must lead to main without a detour to the membership screen.
        assertFalse(AppCommand.Navigate(MEMBERSHIP) in commands.values())
        // A second observer keeps the logout's commands apart from the login's.
        val logoutCommands = output.commandS.test()
        send(Logout)
        logoutCommands.awaitValue { it == AppCommand.Navigate(LOGIN) }
        output.account.userAccountS.awaitValue { it.value == null }
        // Logging out must not raise any Notify.
        assertTrue(logoutCommands.values().none { it is AppCommand.Notify })
    }
}
