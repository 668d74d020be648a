package com.talsatro.perfectgym

import com.talsatro.perfectgym.data.*
import io.reactivex.Observable
import io.reactivex.observers.TestObserver
import java.io.*
import java.net.*
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.*

/**
 * The stand-in server: the one the perfectgym.apiUrl setting names, or else stubs/server.js started once
 * per run on a free port of this machine.
 */
object StubServer {
    val url: String by lazy {
        System.getProperty("perfectgym.apiUrl")?.let { return@lazy it }
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("node", "stubs/server.js", "$port")
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(200) {
            try {
                Socket("localhost", port).close()
                return@lazy "http://localhost:$port/"
            } catch (e: IOException) {
                Thread.sleep(25)
            }
        }
        error("the stub server did not start")
    }
}

/** Runs the started app under Robolectric against the stub server; tests send events and read its output. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as PerfectGymApplication
    val output get() = app.output
    val db get() = DI.providePerfectGymDb()

    fun send(vararg events: AppEvent) = events.forEach { app.eventInput.accept(it) }

    /** Logs the seeded user in and waits until the login data is in the database. */
    fun login(): String {
        val commands = output.commandS.test()
        send(AppEvent.User.Auth.Login(USER, PASSWORD))
        val token = commands.awaitValue { it is SaveTokenAppCommands } as SaveTokenAppCommands
        output.account.userAccountS.test().awaitValue { it.value?.email == USER }
        return token.token
    }

    companion object {
        const val USER = "anna@example.com"
        const val PASSWORD = "gym-pass-1"

        @JvmStatic
        @BeforeClass
        fun pointAtStubServer() {
            System.setProperty("perfectgym.apiUrl", StubServer.url)
        }
    }
}

/** Waits up to 20 s for a value that matches. */
fun <T> TestObserver<T>.awaitValue(predicate: (T) -> Boolean = { true }): T {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        val values = values()
        values.indices.firstOrNull { predicate(values[it]) }?.let { return values[it] }
        Thread.sleep(20)
    }
    throw AssertionError("no matching value among ${values().let { values -> values.indices.map { values[it] } }}")
}

fun <T> Observable<T>.awaitValue(predicate: (T) -> Boolean = { true }): T = test().awaitValue(predicate)
