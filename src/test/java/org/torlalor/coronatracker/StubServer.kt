package org.torlalor.coronatracker

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import org.robolectric.Shadows.shadowOf
import org.torlalor.coronatracker.data.Result
import org.torlalor.coronatracker.login.LoginDataSource
import stubs.server.TrackerServer

/**
 * The stub tracking server that the app reaches in tests, started once with stubs/server/people.txt.
 */
object StubServer {
    const val PHONE = "+4915112345678"
    const val CODE = "4711"
    private val peopleFile = Path.of("stubs/server/people.txt")
    var server: TrackerServer = TrackerServer.start(0, peopleFile)
        private set

    init {
        System.setProperty("api.base.url", "http://127.0.0.1:${server.port()}")
    }

    fun person(): TrackerServer.Person = server.person(PHONE)

    /** Stores the token of a login at the server, as LoginActivity does. */
    fun signIn() {
        var token: String? = null
        LoginDataSource().login(PHONE, CODE) { token = (it as Result.Success).data.AccessToken }
        waitUntil { token != null }
        App.SHARED_PREFERENCES.edit().putString("TOKEN", token).apply()
    }

    /** Runs the block while another server on the same port answers every request so. */
    fun answering(status: Int, body: String, block: () -> Unit) {
        val port = server.port()
        server.stop()
        val other = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        other.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        other.start()
        try {
            block()
        } finally {
            other.stop(0)
            server = TrackerServer.start(port, peopleFile)
        }
    }
}

/** Lets the main looper run, as a phone's would, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
