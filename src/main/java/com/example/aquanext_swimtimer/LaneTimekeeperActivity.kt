/*
 * Drives one lane's timing screen. It opens a WebSocket to the race server for the lane number
 * given in the launching intent, and asks for heat data when the socket opens, when the reload
 * button is pressed and once a second. Each reply becomes display text and a LaneState. Heat
 * status and HEAT_RUNNING messages move the lane to READY or RUNNING, where a main-thread loop
 * draws elapsed time from the server's start timestamp. A volume key press while RUNNING sends
 * FINISH and enters SAVING, which ends in SAVED on TIME_ACCEPTED or in ERROR after the save
 * timeout.
 */
package com.example.aquanext_swimtimer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class LaneTimekeeperActivity : AppCompatActivity() {

    /**
     * Assigned in connectWebSocket. onDestroy checks isInitialized because an activity finished
     * for a bad lane number never creates it.
     */
    private lateinit var ws: WebSocket
    /**
     * Set true in onOpen and false on failure or close. The reload button and the periodic refresh
     * send only while it is true.
     */
    private var wsConnected = false

    private var laneNo = 0

    /**
     * RUNNING comes from a HEAT_RUNNING event or a RUNNING heat, SAVING from the finish key, SAVED
     * from an accepted or stored time, and ERROR when SAVING outlasts SAVE_TIMEOUT_MS.
     */
    enum class LaneState {
        IDLE, READY, RUNNING, SAVING, SAVED, ERROR
    }

    // UI
    private lateinit var txtEvent: TextView
    private lateinit var txtEventName: TextView
    private lateinit var txtLane: TextView
    private lateinit var txtSwimmer: TextView
    private lateinit var txtClub: TextView
    private lateinit var txtSeed: TextView
    private lateinit var txtTime: TextView
    private lateinit var txtRaceStatus: TextView
    private lateinit var txtSubmitStatus: TextView
    private lateinit var btnReload: Button

    // State
    private var state = LaneState.IDLE
    /**
     * Blocks a second FINISH. It is set on the key press and whenever the lane is shown SAVED, and
     * cleared on entering RUNNING and on a heat change.
     */
    private var finishSent = false
    /**
     * Server start time in epoch ms. The clock subtracts it from this device's wall clock, so the
     * shown time depends on the two clocks agreeing.
     */
    private var serverStartEpochMs = 0L
    /**
     * Guards startClock so repeated RUNNING transitions don't post extra clock loops. The loop
     * clears it when it stops.
     */
    private var clockRunning = false

    /**
     * Starting at -1 makes the first HEAT_STATUS that carries real numbers count as a new heat and
     * reset the screen.
     */
    private var lastEventNumber = -1
    private var lastHeatNo = -1

    /**
     * Both handlers run on the main looper, so the clock loop, the save timeout and the refresh
     * loop all touch views on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val refreshHandler = Handler(Looper.getMainLooper())

    // ================= SAVE TIMEOUT =================
    private val SAVE_TIMEOUT_MS = 4000L
    /**
     * Posted when FINISH is sent. If TIME_ACCEPTED doesn't remove it within 4000 ms and the lane
     * is still SAVING, the lane shows NOT SAVED.
     */
    private val saveTimeoutRunnable = Runnable {
        if (state == LaneState.SAVING) {
            applyState(LaneState.ERROR)
        }
    }

    // ================= LIFECYCLE =================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lane_stopwatch)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A missing extra gives 0, and any value of 0 or less closes the screen before views or
        // the socket are set up.
        laneNo = intent.getIntExtra("lane_no", 0)
        if (laneNo <= 0) {
            finish()
            return
        }

        bindViews()
        connectWebSocket()
        startPeriodicRefresh()
    }

    override fun onDestroy() {
        // Removing every callback stops the clock loop, the save timeout and the refresh loop, so
        // none of them runs after destroy.
        uiHandler.removeCallbacksAndMessages(null)
        refreshHandler.removeCallbacksAndMessages(null)
        // Code 1000 is the WebSocket normal-closure code.
        if (::ws.isInitialized) ws.close(1000, "closed")
        super.onDestroy()
    }

    // ================= UI =================
    private fun bindViews() {
        txtEvent = findViewById(R.id.txtEvent)
        txtEventName = findViewById(R.id.txtEventName)
        txtLane = findViewById(R.id.txtLane)
        txtSwimmer = findViewById(R.id.txtSwimmer)
        txtClub = findViewById(R.id.txtClub)
        txtSeed = findViewById(R.id.txtSeed)
        txtTime = findViewById(R.id.txtTime)
        txtRaceStatus = findViewById(R.id.txtRaceStatus)
        txtSubmitStatus = findViewById(R.id.txtSubmitStatus)
        btnReload = findViewById(R.id.btnLoadData)

        txtLane.text = "Lane $laneNo"
        txtTime.text = "00:00.000"
        txtSubmitStatus.visibility = View.GONE

        // This only sends the request. The reply is handled in handleMessage like any other
        // incoming message.
        btnReload.setOnClickListener {
            if (wsConnected) {
                ws.send("""{"action":"get_heat_data"}""")
            }
        }
    }

    // ================= WEBSOCKET =================
    private fun connectWebSocket() {
        // A read timeout of zero turns off OkHttp's read timeout, so a socket that stays quiet
        // between heats isn't dropped for inactivity.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

        ws = client.newWebSocket(
            Request.Builder()
                .url("ws://${raceServer()}/ws/lane?lane=$laneNo")
                .build(),
            object : WebSocketListener() {

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    wsConnected = true
                    webSocket.send("""{"action":"get_heat_data"}""")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Listener callbacks arrive on OkHttp's thread. Handling messages on the UI
                    // thread keeps view and state changes on one thread.
                    runOnUiThread { handleMessage(text) }
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?
                ) {
                    wsConnected = false
                }

                override fun onClosed(
                    webSocket: WebSocket,
                    code: Int,
                    reason: String
                ) {
                    wsConnected = false
                }
            }
        )
    }

    private fun startPeriodicRefresh() {
        refreshHandler.post(object : Runnable {
            override fun run() {
                if (wsConnected) {
                    ws.send("""{"action":"get_heat_data"}""")
                }
                // Reposts itself every second whether or not the socket is connected, until
                // onDestroy clears refreshHandler.
                refreshHandler.postDelayed(this, 1000)
            }
        })
    }

    // ================= MESSAGE HANDLING =================
    private fun handleMessage(text: String) {
        val msg = JSONObject(text)

        // Any other event is ignored. A message with no event field gives an empty string, which
        // matches none of these.
        when (msg.optString("event")) {

            "HEAT_RUNNING" -> {
                serverStartEpochMs = msg.getLong("start_time_ms")
                // Skipping RUNNING and SAVING avoids calling applyState(RUNNING), which would
                // clear finishSent and reopen the finish key. The new start time is still stored,
                // so the clock picks it up.
                if (state != LaneState.RUNNING && state != LaneState.SAVING) {
                    applyState(LaneState.RUNNING)
                }
            }

            "TIME_ACCEPTED" -> {
                // Cancels the save timeout so a saved lane isn't flipped to ERROR later.
                uiHandler.removeCallbacks(saveTimeoutRunnable)
                txtTime.text = format(msg.getLong("time_ms"))
                applyState(LaneState.SAVED)
                finishSent = true
            }

            "HEAT_STATUS" -> applyHeatStatus(msg)
        }
    }

    // ================= HEAT STATUS =================
    private fun applyHeatStatus(msg: JSONObject) {

        val eventNumber = msg.optInt("event_number", -1)
        val heatNo = msg.optInt("heat_no", -1)

        // A new event or heat number clears all per-heat state. The lane shows IDLE until the
        // heat's state says otherwise, and a running clock loop stops on its next tick.
        if (eventNumber != lastEventNumber || heatNo != lastHeatNo) {
            lastEventNumber = eventNumber
            lastHeatNo = heatNo

            uiHandler.removeCallbacks(saveTimeoutRunnable)
            clockRunning = false
            finishSent = false
            applyState(LaneState.IDLE)

            txtSubmitStatus.text = ""
            txtTime.text = "00:00.000"
        }

        // Missing fields fall back to IDLE, 0 and false. No branch below handles "IDLE", so such a
        // message leaves the lane state unchanged.
        val heatState = msg.optString("state", "IDLE")
        val startMs = msg.optLong("start_time_ms", 0)
        val laneSaved = msg.optBoolean("lane_saved", false)
        val laneTimeMs = msg.optLong("lane_time_ms", 0)

        txtEvent.text = "Event $eventNumber | Heat $heatNo"
        txtEventName.text = msg.optString("event_name", "")
        txtSwimmer.text = "Swimmer: " + msg.optString("swimmer_name", "")
        txtClub.text = msg.optString("club", "")
        txtSeed.text = msg.optString("seed_time", "")

        when (heatState) {

            "READY" -> {
                // READY only advances from IDLE or refreshes READY, so a status poll can't pull a
                // RUNNING, SAVING, SAVED or ERROR lane back.
                if (state == LaneState.IDLE || state == LaneState.READY) {
                    applyState(LaneState.READY)
                }
            }

            "RUNNING" -> {
                // The server's stored time replaces the running clock, and because the state
                // leaves RUNNING the clock loop stops on its next tick.
                if (laneSaved) {
                    txtTime.text = format(laneTimeMs)
                    applyState(LaneState.SAVED)
                    finishSent = true
                } else {
                    serverStartEpochMs = startMs
                    if (state != LaneState.RUNNING && state != LaneState.SAVING) {
                        applyState(LaneState.RUNNING)
                    }
                }
            }

            "DONE" -> {
                // A DONE heat with no saved lane time changes nothing, so a lane in ERROR stays in
                // ERROR.
                if (laneSaved) {
                    txtTime.text = format(laneTimeMs)
                    applyState(LaneState.SAVED)
                    finishSent = true
                }
            }
        }
    }

    /**
     * Sets state first and then updates the texts. Only RUNNING does more than update views: it
     * clears finishSent and starts the clock.
     */
    private fun applyState(newState: LaneState) {

        state = newState

        when (newState) {

            LaneState.IDLE -> {
                txtRaceStatus.text = "IDLE"
                txtSubmitStatus.visibility = View.GONE
            }

            LaneState.READY -> {
                txtRaceStatus.text = "READY"
                txtSubmitStatus.visibility = View.GONE
            }

            LaneState.RUNNING -> {
                txtRaceStatus.text = "RUNNING"
                // Running again after NOT SAVED reopens the finish key.
                finishSent = false
                startClock()
            }

            LaneState.SAVING -> {
                txtRaceStatus.text = "SAVING"
                // DO NOT SHOW ANY MESSAGE
            }

            LaneState.SAVED -> {
                txtRaceStatus.text = "SAVED"
                txtSubmitStatus.text = "✔ TIME SAVED"
                txtSubmitStatus.visibility = View.VISIBLE
            }

            LaneState.ERROR -> {
                txtRaceStatus.text = "NOT SAVED"
                txtSubmitStatus.text = "TIME NOT SAVED – CHECK / RELOAD"
                txtSubmitStatus.visibility = View.VISIBLE
            }
        }
    }

    private fun startClock() {
        if (clockRunning) return
        clockRunning = true

        uiHandler.post(object : Runnable {
            override fun run() {
                // The loop ends itself once state leaves RUNNING and clears clockRunning, so a
                // later RUNNING can start it again.
                if (state != LaneState.RUNNING) {
                    clockRunning = false
                    return
                }
                val elapsed = System.currentTimeMillis() - serverStartEpochMs
                // A start time ahead of this device's clock would give a negative value, which
                // shows as 00:00.000.
                txtTime.text = format(elapsed.coerceAtLeast(0))
                // A 16 ms delay gives about 60 updates a second.
                uiHandler.postDelayed(this, 16)
            }
        })
    }

    // ================= FINISH =================
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume keys act as the finish button, only while RUNNING and only once until the lane
        // runs again. finishSent is set before the send so a second press can't send FINISH twice,
        // and returning true consumes the key so the volume doesn't change.
        if (state == LaneState.RUNNING && !finishSent) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            ) {
                finishSent = true
                vibrateConfirm()
                applyState(LaneState.SAVING)

                ws.send("""{"action":"FINISH"}""")

                // Posted after the send. TIME_ACCEPTED or a heat change removes it.
                uiHandler.postDelayed(saveTimeoutRunnable, SAVE_TIMEOUT_MS)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun vibrateConfirm() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // A 60 ms pulse confirms the press on devices that have a vibrator.
        if (vibrator.hasVibrator()) vibrator.vibrate(60)
    }

    private fun format(ms: Long): String {
        // For example, 83456 ms gives m=1, s=23, milli=456, shown as "01:23.456". Past 99 minutes
        // the minutes field grows wider.
        val m = ms / 60000
        val s = (ms % 60000) / 1000
        val milli = ms % 1000
        return "%02d:%02d.%03d".format(m, s, milli)
    }
}
