/*
 * Checks that a login reaches the stub server and stores the account, and that a wrong password
 * ends in a Notify command.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.db.loadUserAccount
import org.junit.Assert.assertEquals
import org.junit.Test

class AppStartTest : AppTest() {

    @Test
    fun `a login sent to the started app reaches the server and its account comes back`() {
        login()
        assertEquals(USER, db.loadUserAccount().blockingGet().email)
    }

    @Test
    fun `a wrong password is refused and reported`() {
        // Subscribed before the login so the notification is recorded.
        val commands = output.commandS.test()
        send(AppEvent.User.Auth.Login(USER, "wrong"))
        commands.awaitValue { it is AppCommand.Notify }
    }
}
