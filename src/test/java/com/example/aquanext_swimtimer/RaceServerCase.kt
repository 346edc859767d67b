package com.example.aquanext_swimtimer

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.RaceServer

// Each test runs the screens against the race server stand-in on a free port.
@RunWith(RobolectricTestRunner::class)
abstract class RaceServerCase {

    lateinit var server: RaceServer
    private val port = ServerSocket(0).use { it.localPort }

    @Before
    fun startServer() = serve(JSONArray(File("stubs/heats.json").readText()))

    @After
    fun stopServer() = server.stop()

    fun serve(heats: JSONArray) {
        if (::server.isInitialized) server.stop()
        server = RaceServer(port, heats)
        server.start()
        server.started.await()
        useRaceServer("127.0.0.1:$port")
    }

    // Runs what is due on the main looper, without moving its clock, until the condition holds.
    fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    // Moves the main looper's clock on, running the screens' timers that fall due.
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // "01:15.123" is 75123 ms.
    fun millis(time: String) =
        time.substringBefore(':').toLong() * 60000 + Math.round(time.substringAfter(':').toDouble() * 1000)
}
