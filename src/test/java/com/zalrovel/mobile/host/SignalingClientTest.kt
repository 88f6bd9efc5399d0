/*
 * Runs SignalingClient over a real WebSocket to a MockWebServer. The server side records every
 * frame the host sends in a blocking queue and keeps its socket so tests can send frames back.
 * Listener callbacks are delivered on the main looper, and await idles that looper until a value
 * appears. The tests check the connect path, the heartbeat's content and period, the order in
 * which inbound messages reach the listener and which are skipped, the exact JSON of outbound
 * messages, and which closes are reported to onClosed.
 */
package com.zalrovel.mobile.host

import android.os.Looper.getMainLooper
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignalingClientTest {
    private val server = MockWebServer().apply { start() }
    private val base = "ws://${server.hostName}:${server.port}"
    /**
     * A blocking queue, because serverSide adds to it on the mock server's threads while the test
     * polls it.
     */
    private val fromHost = LinkedBlockingQueue<String>()
    private val events = mutableListOf<String>()
    /**
     * Volatile because onOpen sets it on a server thread and the test reads it.
     */
    @Volatile
    private var peer: WebSocket? = null
    private val creds = HostCreds("pid", "sec", "", "n", 0)

    private val listener = object : SignalingClient.Listener {
        override fun onReady() { events += "ready" }
        override fun onPeerJoined() { events += "joined" }
        override fun onPeerLeft() { events += "left" }
        override fun onAnswer(sdp: String) { events += "answer:$sdp" }
        override fun onAuthPw(password: String) { events += "pw:$password" }
        override fun onRemoteIce(candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
            events += "ice:$candidate,$sdpMid,$sdpMLineIndex"
        }
        override fun onClosed(reason: String) { events += "closed:$reason" }
    }
    private val client = SignalingClient(creds, listener, base)

    private val serverSide = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { peer = webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { fromHost += text }
        // Answers the close, then queues a "closing" marker so a test can tell that the host
        // started the close.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            fromHost += "closing"
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /** Runs the main looper until [get] gives a value. */
    private fun <T> await(get: () -> T?): T {
        // 200 rounds with 25 ms sleeps give up after about five seconds plus idle time.
        repeat(200) {
            shadowOf(getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun next() = await { fromHost.poll() }

    private fun awaitEvents(count: Int) = await { events.takeIf { it.size >= count } }

    private fun open(client: SignalingClient = this.client): JSONObject {
        server.enqueue(MockResponse().withWebSocketUpgrade(serverSide))
        client.connect()
        // The first frame after connecting is the heartbeat, so open returns it parsed.
        return JSONObject(next())
    }

    @Test
    fun connectsAndSendsHeartbeats() {
        val first = open()
        // The path carries the persistent id and deviceSecret from creds, plus role=host.
        assertEquals("/ws/pid?role=host&deviceSecret=sec", server.takeRequest().path)
        assertEquals("heartbeat", first.getString("type"))
        val diag = first.getJSONObject("diag")
        assertEquals(listOf("0.2.0", "android", "direct-wss"),
            listOf(diag["version"], diag["os"], diag["transport"]))
        assertTrue(diag.has("process_uptime_secs") && diag.has("ws_uptime_secs"))
        // idleFor advances the looper's clock: no heartbeat has been sent by 24 s, and the next
        // one comes at 25 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(24))
        assertNull(fromHost.poll(200, MILLISECONDS))
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("heartbeat", JSONObject(next()).getString("type"))
    }

    @Test
    fun serverMessagesReachListenerInOrder() {
        open()
        // "not json" and the unknown "bogus" type are skipped without blocking later frames, so
        // nine frames give seven events.
        listOf(
            """{"type":"ready"}""", "not json", """{"type":"peer-joined"}""", """{"type":"bogus"}""",
            """{"type":"peer-left"}""", """{"type":"auth-pw","password":"pw1"}""",
            """{"type":"answer","sdp":{"type":"answer","sdp":"v=0"}}""",
            """{"type":"ice","candidate":{"candidate":"c1","sdpMid":"0","sdpMLineIndex":1}}""",
            """{"type":"ice","candidate":{"candidate":"c2"}}""",
        ).forEach { peer!!.send(it) }
        assertEquals(
            listOf("ready", "joined", "left", "pw:pw1", "answer:v=0", "ice:c1,0,1", "ice:c2,null,0"),
            awaitEvents(7))
    }

    @Test
    fun hostMessagesGoOutInTheirShapes() {
        open()
        client.sendOffer("v=0")
        client.sendIce("c1", "0", 1)
        client.sendIce("c2", null, 0)
        client.sendAuthOk()
        client.sendAuthFail()
        assertEquals("""{"type":"offer","sdp":{"type":"offer","sdp":"v=0"}}""", next())
        assertEquals("""{"type":"ice","candidate":{"candidate":"c1","sdpMid":"0","sdpMLineIndex":1}}""", next())
        // A null sdpMid is left out of the JSON rather than written as null.
        assertEquals("""{"type":"ice","candidate":{"candidate":"c2","sdpMLineIndex":0}}""", next())
        assertEquals("""{"type":"auth-ok"}""", next())
        assertEquals("""{"type":"auth-fail"}""", next())
    }

    @Test
    fun onlyClosesTheHostDidNotStartAreReported() {
        open()
        // After a close started by the host, the server sees "closing" and then nothing more, even
        // after 30 s of looper time, and onClosed is not called.
        client.close()
        assertEquals("closing", next())
        Thread.sleep(300)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertNull(fromHost.poll(200, MILLISECONDS))
        assertEquals(emptyList<String>(), events)

        // A fresh client is used, because the first one has been closed.
        open(SignalingClient(creds, listener, base))
        // A close started by the server reaches onClosed with the server's reason.
        peer!!.close(1000, "bye")
        assertEquals(listOf("closed:bye"), awaitEvents(1))
        // A 401 refusal of the upgrade is also reported through onClosed; only the "closed:"
        // prefix is checked, not the reason text.
        server.enqueue(MockResponse().setResponseCode(401))
        SignalingClient(creds, listener, base).connect()
        assertTrue(awaitEvents(2)[1].startsWith("closed:"))
    }
}
