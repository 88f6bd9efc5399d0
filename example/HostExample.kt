// The one short example: the calling app's part in every job, against the stand-in server in stubs/.
import android.os.Looper.getMainLooper
import com.zalrovel.mobile.host.BrandFetcher
import com.zalrovel.mobile.host.Enrollment
import com.zalrovel.mobile.host.SignalingClient
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * A copy-on-write list, so the predicates passed to until can read it while listener callbacks
     * add to it.
     */
    private val seen = CopyOnWriteArrayList<String>()

    /**
     * Prints each event and records it, so until can wait on exact event text.
     */
    private fun event(line: String) {
        println(line)
        seen += line
    }

    /** Runs the main looper, where the listener is called, until [done]. */
    private fun until(done: () -> Boolean) {
        // 400 rounds with 25 ms sleeps time out after about ten seconds.
        repeat(400) {
            // Idling the main looper runs any queued listener callbacks before done is checked.
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        error("timed out")
    }

    @Test
    fun run() {
        val stub = StubServer()
        // Both HTTP clients are pointed at the local server before the first request.
        Enrollment.apiBase = stub.httpBase
        BrandFetcher.apiBase = stub.httpBase
        val creds = try {
            Enrollment.redeem(System.getProperty("token") ?: "ST-BLUEFIN-7Q2", System.getProperty("nickname") ?: "Front desk")
        } catch (e: Enrollment.EnrollError) {
            println("EnrollError: ${e.message}")
            // Stops the server and ends the run if the token is refused.
            return stub.stop()
        }
        println("creds: $creds")
        val brand = BrandFetcher.fetch(creds.workspaceId)
        println("brand: $brand")
        // The logo is fetched only when the brand has a URL, and its size is printed only when
        // fetchLogo returns an image.
        brand.logoUrl?.let { BrandFetcher.fetchLogo(it) }?.let { println("logo: ${it.width}x${it.height}") }

        // lateinit lets the listener's callbacks call client, which is assigned only after the
        // listener object is built.
        lateinit var client: SignalingClient
        client = SignalingClient(creds, object : SignalingClient.Listener {
            override fun onReady() = event("ready")
            override fun onPeerJoined() {
                event("peer joined")
                // The offer offers a=setup:actpass, which the viewer rewrites to active in its
                // answer; the viewer then sends its own candidate.
                client.sendOffer("v=0\r\na=setup:actpass\r\n")
                client.sendIce("candidate:1 1 tcp 1 127.0.0.1 9 typ host", "0", 0)
            }
            override fun onPeerLeft() = event("peer left")
            override fun onAnswer(sdp: String) = event("answer: ${sdp.trim().replace("\r\n", " | ")}")
            override fun onAuthPw(password: String) {
                event("auth-pw: $password")
                // Replies auth-ok only when the viewer's password matches the one from enrollment.
                if (password == creds.password) client.sendAuthOk() else client.sendAuthFail()
            }
            override fun onRemoteIce(candidate: String, sdpMid: String?, sdpMLineIndex: Int) =
                event("remote ice: $candidate ($sdpMid, $sdpMLineIndex)")
            override fun onClosed(reason: String) = event("closed: $reason")
        }, stub.wsBase)
        client.connect()
        // The viewer's actions send only after the server has the host's socket, so the run waits
        // for ready first.
        until { "ready" in seen }
        stub.viewerJoins()
        // The viewer sends its answer before its candidate on the same socket, so remote ice means
        // the answer has arrived too.
        until { seen.any { it.startsWith("remote ice") } }
        stub.viewerSendsPassword("wrong")
        stub.viewerSendsPassword(creds.password)
        stub.viewerLeaves()
        // Four frames are expected, since heartbeats are not recorded: the offer, the host's
        // candidate, auth-fail for "wrong", and auth-ok.
        until { "peer left" in seen && stub.viewerGot.size == 4 }
        stub.viewerGot.forEach { println("viewer got: $it") }
        println("last heartbeat: ${stub.lastHeartbeat}")
        client.close()
        stub.stop()
    }
}
