/*
 * Keeps one host-side WebSocket to a signaling server, turning outgoing offers, ICE candidates,
 * auth results and heartbeats into JSON messages and incoming JSON messages into Listener calls.
 * connect() opens the socket, and onOpen starts a heartbeat that is re-posted on the main Handler.
 * The socket callbacks run on OkHttp's threads, so each Listener call is posted to the main
 * thread. close() sets the volatile closed flag before closing the socket, so the host's own
 * shutdown does not produce an onClosed callback.
 */
package com.zalrovel.mobile.host

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Host-side signaling over a WebSocket, authenticated with the device secret
 * as the `deviceSecret` query param. A plain OkHttp WebSocket + a small
 * Listener, callbacks always delivered on the main thread.
 */
class SignalingClient(
    private val creds: HostCreds,
    private val listener: Listener,
    private val signalingBase: String = "wss://signaling.example",
) {
    interface Listener {
        fun onReady()
        fun onPeerJoined()
        fun onPeerLeft()
        fun onAnswer(sdp: String)
        fun onAuthPw(password: String)
        fun onRemoteIce(candidate: String, sdpMid: String?, sdpMLineIndex: Int)
        fun onClosed(reason: String)
    }

    companion object {
        private const val TAG = "HostSignaling"
    }

    /**
     * Every Listener call and every heartbeat tick goes through this Handler, so they run on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Transport-level keepalive pings, separate from the payload heartbeat.
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Null before connect() and after close(); while it is null, sendJson drops outgoing messages
     * without an error.
     */
    private var ws: WebSocket? = null
    /**
     * Written by close() on the caller's thread and read on OkHttp's and the main thread; once
     * true, close and failure events are no longer reported to the Listener.
     */
    @Volatile
    private var closed = false

    /**
     * The heartbeat does not start here but in onOpen, once the handshake succeeds.
     */
    fun connect() {
        val url =
            "$signalingBase/ws/${creds.persistentId}" +
                "?role=host&deviceSecret=${creds.deviceSecret}"
        val req = Request.Builder().url(url).build()
        ws = client.newWebSocket(req, socketListener)
    }

    fun close() {
        // Set before the socket is closed, so the resulting onClosed or onFailure sees it and
        // skips listener.onClosed.
        closed = true
        stopHeartbeat()
        ws?.close(1000, "host stopped")
        ws = null
    }

    fun sendOffer(sdp: String) {
        // Sent as a full session description object ({type, sdp}).
        sendJson(JSONObject().put("type", "offer").put("sdp",
            JSONObject().put("type", "offer").put("sdp", sdp)))
    }

    fun sendIce(candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
        // With Android's org.json, putting a null sdpMid removes the key, so the field is left out
        // of the message.
        sendJson(JSONObject().put("type", "ice").put(
            "candidate", JSONObject()
                .put("candidate", candidate)
                .put("sdpMid", sdpMid)
                .put("sdpMLineIndex", sdpMLineIndex),
        ))
    }

    fun sendAuthOk() {
        sendJson(JSONObject().put("type", "auth-ok"))
    }

    fun sendAuthFail() {
        sendJson(JSONObject().put("type", "auth-fail"))
    }

    private fun sendJson(o: JSONObject) {
        // The Boolean result of send is ignored, so a message is lost if the socket is already
        // closing.
        ws?.send(o.toString())
    }

    // --- Payload heartbeat ----------------------------------------------------
    // A `{type:"heartbeat", diag:{...}}` message every 25s over the WebSocket.

    private val startedAtMs = System.currentTimeMillis()
    /**
     * The current tick, used as an identity token: a tick that no longer matches this field stops
     * itself.
     */
    @Volatile
    private var heartbeatRunnable: Runnable? = null

    private fun startHeartbeat() {
        // Cancels any earlier tick, so a second onOpen cannot leave two heartbeat loops running.
        stopHeartbeat()
        val tick = object : Runnable {
            override fun run() {
                // A tick that was already dequeued when close() or stopHeartbeat ran (the latter may
                // run on OkHttp's thread) still exits here instead of sending and re-posting.
                if (closed || heartbeatRunnable !== this) return
                sendHeartbeat()
                main.postDelayed(this, 25_000)
            }
        }
        // Assigned before posting, so the first run passes the identity check; that first
        // heartbeat goes out at once.
        heartbeatRunnable = tick
        main.post(tick)
    }

    private fun stopHeartbeat() {
        heartbeatRunnable?.let { main.removeCallbacks(it) }
        // Clearing the field also stops a tick that is already running, through its identity
        // check.
        heartbeatRunnable = null
    }

    private fun sendHeartbeat() {
        // Whole seconds since this client was built, for example 90500 ms gives 90; the same value
        // is sent as both uptimes.
        val uptime = (System.currentTimeMillis() - startedAtMs) / 1000
        sendJson(JSONObject().put("type", "heartbeat").put("diag", JSONObject()
            .put("version", "0.2.0")
            .put("os", "android")
            .put("arch", Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64")
            .put("transport", "direct-wss")
            .put("capture_active", true)
            .put("capture_healthy", true)
            .put("process_uptime_secs", uptime)
            .put("ws_uptime_secs", uptime)
            .put("current_action", "capturing")))
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "host WS open")
            startHeartbeat()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text that is not valid JSON is dropped without logging.
            val msg = try { JSONObject(text) } catch (_: Exception) { return }
            when (msg.optString("type")) {
                "ready" -> main.post { listener.onReady() }
                "peer-joined" -> main.post { listener.onPeerJoined() }
                "peer-left" -> main.post { listener.onPeerLeft() }
                "auth-pw" -> {
                    val pw = msg.optString("password")
                    main.post { listener.onAuthPw(pw) }
                }
                "answer" -> {
                    // A missing or non-object sdp field gives an empty string, which is still
                    // passed to onAnswer.
                    val sdp = msg.optJSONObject("sdp")?.optString("sdp") ?: ""
                    main.post { listener.onAnswer(sdp) }
                }
                "ice" -> {
                    // An ice message without a candidate object is ignored.
                    val c = msg.optJSONObject("candidate") ?: return
                    val cand = c.optString("candidate")
                    // isNull is true for both an absent key and a JSON null, so both give a null
                    // sdpMid; a missing index defaults to 0.
                    val mid = if (c.isNull("sdpMid")) null else c.optString("sdpMid")
                    val lineIdx = c.optInt("sdpMLineIndex", 0)
                    main.post { listener.onRemoteIce(cand, mid, lineIdx) }
                }
                // Other message types are ignored.
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Replies to the server's close frame, so the handshake completes and onClosed
            // follows.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "host WS closed: $code $reason")
            stopHeartbeat()
            if (!closed) main.post { listener.onClosed(reason) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "host WS failure", t)
            stopHeartbeat()
            // Throwables with no message get a fixed reason, because onClosed takes a non-null
            // String.
            if (!closed) main.post { listener.onClosed(t.message ?: "ws failure") }
        }
    }
}
