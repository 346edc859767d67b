// Stand-in for the race server that both screens talk to: a small WebSocket server that runs the
// heats of a JSON file on its own clock. It is not part of the app.
package stubs

import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

class RaceServer(port: Int, private val heats: JSONArray) : WebSocketServer(InetSocketAddress(port)) {

    val started = CountDownLatch(1)

    // The current heat; past the last one the server is IDLE.
    private var heatIndex = 0
    private var state = "READY" // IDLE / READY / RUNNING / DONE
    private var startTimeMs = 0L
    private val laneTimes = mutableMapOf<Int, Long>()

    init {
        isReuseAddr = true
    }

    // ================= CONNECTIONS =================

    // The path tells the role: /ws/starter, or /ws/lane?lane=N; a connection keeps its lane
    // number, 0 for the starter.
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val path = handshake.resourceDescriptor
        val lane = when {
            path == "/ws/starter" -> 0
            path.startsWith("/ws/lane?lane=") -> path.substringAfter("=").toIntOrNull()?.takeIf { it > 0 }
            else -> null
        }
        if (lane == null) conn.close() else conn.setAttachment(lane)
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) {
        ex.printStackTrace()
    }

    override fun onStart() {
        started.countDown()
    }

    // ================= MESSAGES =================

    @Synchronized
    override fun onMessage(conn: WebSocket, text: String) {
        val lane = conn.getAttachment<Int>() ?: return
        when (JSONObject(text).optString("action")) {

            "get_heat_data" -> conn.send(heatStatus(lane).toString())

            "START_HEAT" -> if (lane == 0 && state == "READY") {
                state = "RUNNING"
                startTimeMs = System.currentTimeMillis()
                broadcast(JSONObject().put("event", "HEAT_RUNNING")
                    .put("start_time_ms", startTimeMs).toString())
            }

            "FINISH" -> if (state == "RUNNING" && swimmer(lane) != null && lane !in laneTimes) {
                val timeMs = System.currentTimeMillis() - startTimeMs
                laneTimes[lane] = timeMs
                conn.send(JSONObject().put("event", "TIME_ACCEPTED").put("time_ms", timeMs).toString())
                // The heat is done once every lane with a swimmer has its time.
                if (laneTimes.size == heat()!!.getJSONArray("lanes").length()) state = "DONE"
            }
        }
    }

    // The meet desk brings up the following heat, READY, or IDLE after the last.
    @Synchronized
    fun next() {
        heatIndex++
        state = if (heat() != null) "READY" else "IDLE"
        startTimeMs = 0L
        laneTimes.clear()
    }

    private fun heat(): JSONObject? = heats.optJSONObject(heatIndex)

    private fun swimmer(lane: Int): JSONObject? {
        val lanes = heat()?.getJSONArray("lanes") ?: return null
        return (0 until lanes.length()).map { lanes.getJSONObject(it) }.find { it.getInt("lane") == lane }
    }

    private fun heatStatus(lane: Int): JSONObject {
        val heat = heat() ?: JSONObject()
        val msg = JSONObject()
            .put("event", "HEAT_STATUS")
            .put("event_number", heat.optInt("event_number"))
            .put("heat_no", heat.optInt("heat_no"))
            .put("event_name", heat.optString("event_name"))
            .put("state", state)
            .put("start_time_ms", startTimeMs)
        if (lane > 0) {
            val swimmer = swimmer(lane) ?: JSONObject()
            msg.put("swimmer_name", swimmer.optString("swimmer_name"))
                .put("club", swimmer.optString("club"))
                .put("seed_time", swimmer.optString("seed_time"))
                .put("lane_saved", lane in laneTimes)
                .put("lane_time_ms", laneTimes[lane] ?: 0L)
        }
        return msg
    }
}

// Arguments: the port (8081) and the heats file (stubs/heats.json). A line "next" on standard input
// stands for the meet desk moving on to the following heat; the server runs on after the input ends.
fun main(args: Array<String>) {
    val server = RaceServer(
        args.getOrNull(0)?.toInt() ?: 8081,
        JSONArray(File(args.getOrNull(1) ?: "stubs/heats.json").readText())
    )
    server.start()
    server.started.await()
    println("Race server stand-in on port ${server.port}; type \"next\" for the following heat")
    while (true) {
        if ((readLine() ?: break).trim() == "next") server.next()
    }
}
