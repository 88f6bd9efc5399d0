/*
 * Stand-in for the servers the host library talks to and that can't be had here: the enrollment
 * and brand API, the signaling server, and the viewer on the far side of it, which this class
 * plays over the host's own socket. MockWebServer does the HTTP and WebSocket work on loopback;
 * the enrollment tokens and the workspaces' brands are set in stubs/stations.json.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class StubServer(file: File = File("stubs/stations.json")) : Dispatcher() {
    private val stations = JSONObject(file.readText())
    private val tokens = stations.getJSONObject("tokens")
    private val workspaces = stations.getJSONObject("workspaces")
    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val httpBase = server.url("/").toString().trimEnd('/')
    val wsBase = "ws://${server.hostName}:${server.port}"

    /** Device secret of each enrolled persistent id. */
    private val secrets = ConcurrentHashMap<String, String>()
    @Volatile
    private var host: WebSocket? = null
    /** What the viewer got from the host, in order. */
    val viewerGot = CopyOnWriteArrayList<String>()
    @Volatile
    var lastHeartbeat: JSONObject? = null

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        return when {
            request.method == "POST" && path == "/enroll" -> enroll(JSONObject(request.body.readUtf8()))
            path == "/api/brand" -> brand(url.queryParameter("workspace") ?: "")
            path.startsWith("/logo/") -> logo(path.removePrefix("/logo/").removeSuffix(".png"))
            path.startsWith("/ws/") -> if (secrets[path.removePrefix("/ws/")]?.equals(url.queryParameter("deviceSecret")) == true) {
                MockResponse().withWebSocketUpgrade(hostSide)
            } else status(401)
            else -> status(404)
        }
    }

    private fun enroll(req: JSONObject): MockResponse {
        val token = req.optString("token")
        if (!tokens.has(token)) return status(403).setBody("unknown enrollment token")
        val pid = "host-" + UUID.randomUUID()
        secrets[pid] = req.getString("deviceSecret")
        val password = "%06d".format(SecureRandom().nextInt(1_000_000))
        return MockResponse().setBody(JSONObject().put("persistent_id", pid).put("password", password)
            .put("workspace_id", tokens.getInt(token)).toString())
    }

    private fun brand(id: String): MockResponse {
        val ws = workspaces.optJSONObject(id) ?: return status(404)
        return MockResponse().setBody(JSONObject(ws.toString()).put("logo_url", "$httpBase/logo/$id.png").toString())
    }

    /** One solid square in the workspace's accent colour. */
    private fun logo(id: String): MockResponse {
        val ws = workspaces.optJSONObject(id) ?: return status(404)
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.decode(ws.getString("accent")); fillRect(0, 0, 64, 64) }
        val png = Buffer()
        ImageIO.write(img, "png", png.outputStream())
        return MockResponse().setBody(png)
    }

    private val hostSide = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            host = webSocket
            webSocket.send("""{"type":"ready"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            if (msg.optString("type") == "heartbeat") {
                lastHeartbeat = msg.optJSONObject("diag")
                return
            }
            viewerGot += text
            if (msg.optString("type") != "offer") return
            // The viewer answers the host's offer, taking the active role, and sends its own candidate.
            val sdp = msg.getJSONObject("sdp").getString("sdp").replace("a=setup:actpass", "a=setup:active")
            webSocket.send(JSONObject().put("type", "answer")
                .put("sdp", JSONObject().put("type", "answer").put("sdp", sdp)).toString())
            webSocket.send("""{"type":"ice","candidate":{"candidate":"candidate:1 1 tcp 1 ${server.hostName} """ +
                """${server.port} typ host","sdpMid":"0","sdpMLineIndex":0}}""")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    fun viewerJoins() = host?.send("""{"type":"peer-joined"}""")

    fun viewerSendsPassword(password: String) =
        host?.send(JSONObject().put("type", "auth-pw").put("password", password).toString())

    fun viewerLeaves() = host?.send("""{"type":"peer-left"}""")

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    fun stop() = server.shutdown()
}
