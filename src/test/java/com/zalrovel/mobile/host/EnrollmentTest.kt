/*
 * Checks Enrollment.redeem against a MockWebServer. The first test reads back the POST body to
 * check the trimmed token, the nickname and a device secret generated by the host. It then checks
 * how the reply fills HostCreds, including the fallbacks when fields are missing. The second test
 * checks that a refused token, and a reply without persistent_id, each throw EnrollError.
 */
package com.zalrovel.mobile.host

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    private val server = MockWebServer().apply { start() }

    init {
        Enrollment.apiBase = server.url("/").toString().trimEnd('/')
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun redeemPostsTrimmedTokenAndReturnsCreds() {
        server.enqueue(MockResponse().setBody("""{"persistent_id":"p1","password":"pw","workspace_id":7}"""))
        // Leading and trailing whitespace, including the newline, must be gone from the token that
        // is sent.
        val creds = Enrollment.redeem("  tok-1 \n", "Front desk")
        val req = server.takeRequest()
        assertEquals("POST /enroll", "${req.method} ${req.path}")
        val sent = JSONObject(req.body.readUtf8())
        assertEquals("tok-1", sent.getString("token"))
        assertEquals("Front desk", sent.getString("nickname"))
        val secret = sent.getString("deviceSecret")
        // The generated secret must be exactly 48 lowercase hex characters; it is passed as the
        // assertion message so a mismatch shows it.
        assertTrue(secret, secret.matches(Regex("[0-9a-f]{48}")))
        // With no device_secret in the reply, the secret sent is the one kept, and the nickname
        // comes from the argument rather than the reply.
        assertEquals(HostCreds("p1", secret, "pw", "Front desk", 7), creds)
        // A reply's device_secret replaces the sent one; absent password and workspace_id fall back.
        server.enqueue(MockResponse().setBody("""{"persistent_id":"p2","device_secret":"srv"}"""))
        assertEquals(HostCreds("p2", "srv", "", "n", 0), Enrollment.redeem("t", "n"))
    }

    @Test
    fun refusedTokenAndMissingIdThrow() {
        server.enqueue(MockResponse().setResponseCode(403).setBody("token revoked"))
        server.enqueue(MockResponse().setBody("{}"))
        val refused = assertThrows(Enrollment.EnrollError::class.java) { Enrollment.redeem("t", "n") }
        // The message carries both the HTTP status and the response body.
        assertEquals("Enrollment failed (403): token revoked", refused.message)
        // The second reply is "{}", which has no persistent_id, so redeem throws even though the
        // status is 200.
        assertThrows(Enrollment.EnrollError::class.java) { Enrollment.redeem("t", "n") }
    }
}
