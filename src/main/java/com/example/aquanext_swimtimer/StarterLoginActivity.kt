/*
 * Runs a swim-race starter screen: it keeps a WebSocket open to the race server's starter
 * endpoint, polls heat state every second, and walks the starter through the whistle, mark and
 * start steps before sending START_HEAT. Socket messages arrive on OkHttp's thread and are passed
 * to the main thread. There, applyHeatStatus and the HEAT_RUNNING branch update the shared flags
 * and the clock. The local flags enforce the order of button presses, and serverState gates each
 * step and decides whether a READY snapshot may reset the flow. The clock shows the device's
 * current time minus the server's start_time_ms.
 */
package com.example.aquanext_swimtimer

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class StarterLoginActivity : AppCompatActivity() {

    private lateinit var btnLoad: Button
    private lateinit var btnWhistle: Button
    private lateinit var btnMark: Button
    private lateinit var btnStart: Button
    private lateinit var btnFalseStart: Button
    private lateinit var btnReset: Button

    private lateinit var txtRaceStatus: TextView
    private lateinit var txtEvent: TextView
    private lateinit var txtEventName: TextView
    private lateinit var txtTime: TextView

    /**
     * Assigned in connectWebSocket; onDestroy checks isInitialized before closing it.
     */
    private lateinit var ws: WebSocket
    /**
     * Carries both the clock tick loop and the 4-second start-ack timeout; onDestroy clears both.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * True while the clock loop keeps reposting itself; stopClock clears it so the next tick
     * returns.
     */
    private var running = false
    private var startEpochMs = 0L
    /**
     * Set in onOpen and cleared in onFailure, both on the socket's callback thread, but read on
     * the main thread.
     */
    private var wsConnected = false
    // ================= STATES =================
    private var whistleDone = false
    private var markDone = false
    private var starterFlowStarted = false
    /**
     * True from sending START_HEAT until HEAT_RUNNING arrives, a non-RUNNING snapshot arrives, or
     * the timeout fires.
     */
    private var waitingForStartAck = false
    private var serverState = "IDLE" // READY / RUNNING / DONE
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself on every run whether or not it sent anything, so only
     * removeCallbacksAndMessages stops it.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            // Periodic refresh while on this screen and socket is connected
            if (wsConnected) {
                // Directly ask for latest server state
                ws.send("{\"action\":\"get_heat_data\"}")
            }
            // schedule next tick
            refreshHandler.postDelayed(this, 1000) // every 1 second
        }
    }

    // ================= ON CREATE =================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starter_login)

        // Views must be bound first, because resetLocalFlow and every server message touch buttons
        // and text views.
        bindViews()
        connectWebSocket()
        resetLocalFlow()
    }
    override fun onDestroy() {
        // Drops pending refresh ticks, clock ticks and the start timeout so none of them run
        // against a destroyed activity.
        refreshHandler.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacksAndMessages(null)
        if (::ws.isInitialized) {
            ws.close(1000, "closed")
        }
        super.onDestroy()
    }


    // ================= UI =================

    private fun bindViews() {

        btnLoad = findViewById(R.id.btnLoadData)
        btnWhistle = findViewById(R.id.btnWhistle)
        btnMark = findViewById(R.id.btnMark)
        btnStart = findViewById(R.id.btnStart)
        btnFalseStart = findViewById(R.id.btnFalseStart)
        btnReset = findViewById(R.id.btnResetHeat)

        txtRaceStatus = findViewById(R.id.txtRaceStatus)
        txtEvent = findViewById(R.id.txtEvent)
        txtEventName = findViewById(R.id.txtEventName)
        txtTime = findViewById(R.id.txtStarterTime)


        btnLoad.setOnClickListener {
            if (wsConnected)
                ws.send("""{"action":"get_heat_data"}""")
        }


        btnWhistle.setOnClickListener { onWhistle() }
        btnMark.setOnClickListener { onMark() }
        btnStart.setOnClickListener { onStartClick() }
        btnFalseStart.setOnClickListener { onFalseStart() }
        btnReset.setOnClickListener { resetIfSafe() }
    }

    // ================= WEBSOCKET =================

    private fun connectWebSocket() {

        // A read timeout of zero keeps OkHttp from dropping the socket while the server is silent
        // between messages.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

        ws = client.newWebSocket(
            Request.Builder().url("ws://${raceServer()}/ws/starter").build(),
            object : WebSocketListener() {

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    wsConnected = true
                    // Initial sync and start periodic refresh
                    webSocket.send("""{"action":"get_heat_data"}""")
                    refreshHandler.post(refreshRunnable)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Handling is posted to the main thread because handleMessage changes views
                    // and the shared state flags.
                    runOnUiThread { handleMessage(text) }
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?
                ) {
                    // After a failure the polling stops, the wsConnected checks skip later refresh
                    // and load sends, and onResume will not restart the polling.
                    wsConnected = false
                    refreshHandler.removeCallbacksAndMessages(null)
                }
            }
        )
    }

    // ================= MESSAGE HANDLER =================

    private fun handleMessage(text: String) {

        val msg = JSONObject(text)

        // Events other than these two are ignored.
        when (msg.optString("event")) {

            "HEAT_STATUS" -> applyHeatStatus(msg)

            "HEAT_RUNNING" -> {
                // START confirmation from server
                serverState = "RUNNING"
                // The running flag stays true after this, so later READY snapshots keep returning
                // early until the clock is stopped.
                starterFlowStarted = false
                startEpochMs = msg.getLong("start_time_ms")
                waitingForStartAck = false
                vibrateConfirm()
                startClock()
            }
        }
    }
    private fun vibrateConfirm() {
        // Vibrates for 80 ms, using VibrationEffect on API 26 and above and the deprecated call
        // below that.
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE)
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(80)
            }
        }
    }


    // ================= SYNC LOGIC =================

    private fun applyHeatStatus(msg: JSONObject) {

        // A missing state counts as IDLE. Any state other than RUNNING clears waitingForStartAck,
        // so a READY poll that arrives right after START_HEAT cancels the wait.
        serverState = msg.optString("state", "IDLE")
        if (serverState != "RUNNING") {
            waitingForStartAck = false
        }

        // Zero means no start time, and the RUNNING branch treats it that way.
        val serverStart = msg.optLong("start_time_ms", 0L)

        txtRaceStatus.text = when (serverState) {
            "READY" -> "READY – WAIT"
            "RUNNING" -> "RACE RUNNING"
            "DONE" -> "RACE FINISHED"
            else -> "IDLE"
        }

        // optInt gives 0 for missing keys, so an empty snapshot shows "Event 0 | Heat 0".
        txtEvent.text = "Event ${msg.optInt("event_number")} | Heat ${msg.optInt("heat_no")}"

        // Set event name
        txtEventName.text = msg.optString("event_name", "")

        when (serverState) {

            "READY" -> {
                // Once the local start flow is underway, ignore periodic READY snapshots.
                if (starterFlowStarted || waitingForStartAck || running) {
                    return
                }
                stopClock()
                resetLocalFlow()
            }

            "RUNNING" -> {
                // Covers opening this screen mid-race: the clock starts from the server's start
                // time. If the clock is already running, the HEAT_RUNNING start time is kept.
                if (!running && serverStart > 0L) {
                    startEpochMs = serverStart
                    startClock()
                }
            }

            else -> stopClock()
        }

    }
    // ================= BUTTON ACTIONS =================

    private fun onWhistle() {
        // Whistle is allowed only while the server reports READY; it unlocks Mark.
        if (serverState != "READY") return
        play(R.raw.long_whistle)
        whistleDone = true
        starterFlowStarted = true
        btnMark.isEnabled = true
    }

    private fun onMark() {
        // Mark needs the whistle step first, and the server must still be READY.
        if (!whistleDone || serverState != "READY") return
        play(R.raw.take_your_mark)
        markDone = true
        btnStart.isEnabled = true
    }

    private fun onStartClick() {
        // guards
        if (waitingForStartAck || serverState != "READY" || !markDone) return

        // sound + lock UI
        play(R.raw.start_buzzer)
        waitingForStartAck = true
        txtRaceStatus.text = "STARTING…"
        lockControls()

        // send to server
        ws.send("""{"action":"START_HEAT"}""")

        // fail-safe: if server doesn’t confirm in 4 s, reset the local flow
        uiHandler.postDelayed({
            // If HEAT_RUNNING has already arrived, waitingForStartAck is false and this check does
            // nothing. Otherwise, after 4000 ms the buttons return to the whistle step.
            if (waitingForStartAck && serverState != "RUNNING") {
                waitingForStartAck = false
                Toast.makeText(this,
                    "No server confirmation yet – retry if needed",
                    Toast.LENGTH_SHORT).show()
                resetLocalFlow()
                txtRaceStatus.text = "READY – WAIT"
            }
        }, 4000)
    }
    private fun onFalseStart() {
        // Start enables this button, and a reset of the sequence disables it again.
        if (!btnFalseStart.isEnabled) return
        // Resets only the local buttons; waitingForStartAck and the clock are left for the server
        // reply or the timeout to settle.
        play(R.raw.false_start)
        resetLocalFlow()
        txtRaceStatus.text = "READY – WAIT"
    }

    // ================= PERIODIC REFRESH ON NAV BACK =================
    // If user returns to this screen, start periodic refresh again.
    override fun onPause() {
        super.onPause()
        // stop periodic refresh when leaving this screen
        refreshHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // resume periodic refresh when coming back
        if (wsConnected) {
            refreshHandler.post(refreshRunnable)
        }
    }


    // ================= CLOCK =================

    private fun startClock() {
        // Prevents a second tick loop from being posted when HEAT_RUNNING and a RUNNING snapshot
        // both start the clock.
        if (running) return
        running = true
        txtTime.visibility = View.VISIBLE

        uiHandler.post(object : Runnable {
            override fun run() {
                if (!running) return
                // Example: elapsed 83456 ms is shown as 01:23.456. A negative value, when the
                // device clock is behind the server's start time, is shown as zero.
                val elapsed = System.currentTimeMillis() - startEpochMs
                txtTime.text = format(elapsed.coerceAtLeast(0))
                // Reposts every 16 ms, which gives roughly 60 display updates per second until
                // running becomes false.
                uiHandler.postDelayed(this, 16)
            }
        })
    }

    private fun stopClock() {
        // The tick loop sees running is false on its next run and stops reposting.
        running = false
        txtTime.text = "00:00.000"
        txtTime.visibility = View.INVISIBLE
    }

    // ================= RESET =================

    private fun resetLocalFlow() {
        whistleDone = false
        markDone = false
        starterFlowStarted = false

        // Leaves only Whistle enabled; the clock, serverState and waitingForStartAck are not
        // touched.
        btnWhistle.isEnabled = true
        btnMark.isEnabled = false
        btnStart.isEnabled = false
        btnFalseStart.isEnabled = false
    }

    private fun resetIfSafe() {
        // Reset is refused only while the server says RUNNING; READY, DONE and IDLE all stop the
        // clock and restart the local flow.
        if (serverState == "RUNNING") {
            Toast.makeText(this, "Cannot reset while race is RUNNING", Toast.LENGTH_SHORT).show()
            return
        }

        stopClock()
        resetLocalFlow()

    }

    private fun lockControls() {
        btnWhistle.isEnabled = false
        btnMark.isEnabled = false
        btnStart.isEnabled = false
        // While waiting for the server, False Start is the only enabled control.
        btnFalseStart.isEnabled = true
    }

    // ================= UTIL =================

    private fun play(resId: Int) {
        // Each call creates its own player and releases it when playback completes, so sounds can
        // overlap.
        val player = MediaPlayer.create(this, resId)
        player.start()
        player.setOnCompletionListener { player.release() }
    }

    private fun format(ms: Long): String {
        // Minutes do not wrap at 60, so 3,900,000 ms is shown as 65:00.000.
        val m = ms / 60000
        val s = (ms % 60000) / 1000
        val milli = ms % 1000
        return String.format("%02d:%02d.%03d", m, s, milli)
    }
}
