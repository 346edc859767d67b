/*
 * Drives the lane timekeeper screen against a live RaceServer on a free port, using the WebSocket
 * messages the phone itself sends. The helpers build on each other: openLane builds one lane's
 * screen, runningLane waits for READY and then sends the starter's START_HEAT, and savedLane also
 * stops lane 1 with the volume key. Real sleeps move the server's clock, which times lanes with
 * System.currentTimeMillis, while idleFor moves only the looper clock behind the screen's timers.
 */
package com.example.aquanext_swimtimer

import android.content.Intent
import android.os.Looper
import android.view.View
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LaneTimekeeperActivityTest : RaceServerCase() {

    private fun openLane(laneNo: Int): LaneTimekeeperActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LaneTimekeeperActivity::class.java)
            .putExtra("lane_no", laneNo)
        // setup() carries the screen through create, start and resume, as launching it would.
        return buildActivity(LaneTimekeeperActivity::class.java, intent).setup().get()
    }

    private fun LaneTimekeeperActivity.status() = text(this, R.id.txtRaceStatus)
    private fun LaneTimekeeperActivity.time() = text(this, R.id.txtTime)

    // The starter's START_HEAT, sent as the starter screen sends it.
    private fun startHeat() {
        // The server takes START_HEAT only from the starter path and only while the heat is READY;
        // the socket closes right after the send.
        OkHttpClient().newWebSocket(
            Request.Builder().url("ws://127.0.0.1:${server.port}/ws/starter").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("""{"action":"START_HEAT"}""")
                    webSocket.close(1000, "started")
                }
            }
        )
    }

    // The lane's screen once the starter has started the heat.
    private fun runningLane(laneNo: Int): LaneTimekeeperActivity {
        val lane = openLane(laneNo)
        waitFor { lane.status() == "READY" }
        startHeat()
        waitFor { lane.status() == "RUNNING" }
        return lane
    }

    // Lane 1 runs and stops its time, which the server takes.
    private fun savedLane(): LaneTimekeeperActivity {
        val lane = runningLane(1)
        // The server measures the lane time on its wall clock from START_HEAT, so this sleep makes
        // the saved time at least 200 ms.
        Thread.sleep(200)
        assertTrue(lane.volumeUp())
        assertEquals("SAVING", lane.status())
        waitFor { lane.status() == "SAVED" }
        return lane
    }

    @Test
    fun showsTheHeatAndItsSwimmer() {
        val lane = openLane(2)
        waitFor { lane.status() == "READY" }
        assertEquals("Event 1 | Heat 1", text(lane, R.id.txtEvent))
        assertEquals("50 m Freestyle Women", text(lane, R.id.txtEventName))
        assertEquals("Swimmer: Clara Diaz", text(lane, R.id.txtSwimmer))
        assertEquals("Delfin", text(lane, R.id.txtClub))
        assertEquals("00:30.85", text(lane, R.id.txtSeed))

        server.next()
        lane.findViewById<View>(R.id.btnLoadData).performClick()
        waitFor { text(lane, R.id.txtSwimmer) == "Swimmer: Ida Jung" }
        assertEquals("Event 1 | Heat 2", text(lane, R.id.txtEvent))
    }

    @Test
    fun followsTheRaceClock() {
        val lane = runningLane(3)
        // Real time moves the server's start time back, and idleFor lets the screen's timer run,
        // so the shown time covers at least the 300 ms slept.
        Thread.sleep(300)
        idleFor(100)
        assertTrue(millis(lane.time()) in 300L..5000L)
    }

    @Test
    fun volumeKeyStopsAndSavesTheTime() {
        val lane = savedLane()
        val time = lane.time()
        assertTrue(millis(time) in 200L..5000L)
        assertEquals("✔ TIME SAVED", text(lane, R.id.txtSubmitStatus))

        // A fresh screen for lane 1 gets lane_saved and lane_time_ms from the server's
        // HEAT_STATUS, so it must show the same text.
        val reopened = openLane(1)
        waitFor { reopened.status() == "SAVED" }
        assertEquals(time, reopened.time())
    }

    @Test
    fun volumeKeySendsFinishOnlyWhileRunningAndOnce() {
        val lane = openLane(1)
        waitFor { lane.status() == "READY" }
        // While the heat is READY, the screen does not consume the key.
        assertFalse(lane.volumeUp())

        startHeat()
        waitFor { lane.status() == "RUNNING" }
        assertTrue(lane.volumeUp())
        // A second press after a FINISH is not consumed, so the lane sends FINISH once.
        assertFalse(lane.volumeUp())
    }

    @Test
    fun unansweredFinishShowsNotSavedAfterFourSeconds() {
        val lane = runningLane(1)
        // With the server stopped, no TIME_ACCEPTED can come, and idleFor moves the looper four
        // seconds to reach the screen's timeout.
        server.stop()
        lane.volumeUp()
        idleFor(4000)
        assertEquals("NOT SAVED", lane.status())
    }

    @Test
    fun finishThatTheServerDroppedCanBeSentAgainOnceRunning() {
        // Lane 4 has no swimmer in this heat, so the server takes no FINISH from it.
        val lane = runningLane(4)
        assertTrue(lane.volumeUp())
        // The server ignores FINISH for a lane without a swimmer, so no answer comes; after five
        // seconds of looper time the screen returns to RUNNING and takes the key again.
        idleFor(5000)
        waitFor { lane.status() == "RUNNING" }
        assertTrue(lane.volumeUp())
    }

    @Test
    fun savedTimeStaysForItsHeatAndClearsForANewOne() {
        // The second heat is the first one swum again, under the same numbers.
        val heat = """{"event_number":1,"heat_no":%d,"event_name":"50 m","lanes":[{"lane":1}]}"""
        // %d fills in the heat number, so the list holds heat 1 twice and then heat 2, each with
        // only lane 1.
        serve(JSONArray("[${heat.format(1)},${heat.format(1)},${heat.format(2)}]"))
        val lane = savedLane()
        val time = lane.time()

        server.next()
        lane.findViewById<View>(R.id.btnLoadData).performClick()
        // Nothing on screen should change here, so a fixed real wait stands in for waitFor before
        // the looper runs the answer.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Matching event and heat numbers keep the saved state and time, even though next()
        // cleared the server's lane times.
        assertEquals("SAVED", lane.status())
        assertEquals(time, lane.time())

        server.next()
        lane.findViewById<View>(R.id.btnLoadData).performClick()
        // A different heat number clears the screen: the time returns to zero and the saved note
        // is hidden.
        waitFor { lane.status() == "READY" }
        assertEquals("00:00.000", lane.time())
        assertEquals(View.GONE, lane.findViewById<View>(R.id.txtSubmitStatus).visibility)
    }
}
