/*
 * Exchanges an enrollment token for host credentials by POSTing JSON that carries a locally
 * generated device secret. redeem blocks on the call, throws EnrollError for an unsuccessful reply
 * or a missing persistent_id, and lets IOException and JSONException reach the caller. A
 * device_secret in the reply replaces the local one.
 */
package com.zalrovel.mobile.host

import java.io.IOException
import java.security.SecureRandom
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

object Enrollment {
    private val http = OkHttpClient()
    var apiBase = "https://api-remote.host.example"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    class EnrollError(message: String) : Exception(message)

    /** A fresh random device secret of 48 hex characters. */
    private fun newDeviceSecret(): String {
        val b = ByteArray(24)
        SecureRandom().nextBytes(b)
        // Negative bytes are formatted as unsigned, so -1 becomes "ff" and each of the 24 bytes
        // yields exactly two characters.
        return b.joinToString("") { "%02x".format(it) }
    }

    /**
     * Redeem a station enrollment token for this host's server-assigned
     * persistent id.
     */
    @Throws(EnrollError::class, IOException::class, JSONException::class)
    fun redeem(token: String, nickname: String): HostCreds {
        // Generated before the request so the same value is sent in the body and kept if the reply
        // lacks device_secret.
        val deviceSecret = newDeviceSecret()
        val body = JSONObject()
            .put("token", token.trim())
            .put("nickname", nickname)
            .put("deviceSecret", deviceSecret)
            .toString()
            .toRequestBody(JSON)
        val req = Request.Builder().url("$apiBase/enroll").post(body).build()
        http.newCall(req).execute().use { r ->
            val text = r.body?.string() ?: ""
            // The body is read first so the error message carries the server's reply text.
            if (!r.isSuccessful) throw EnrollError("Enrollment failed (${r.code}): $text")
            val j = JSONObject(text)
            val pid = j.optString("persistent_id")
            if (pid.isEmpty()) throw EnrollError("Server did not return a persistent_id")
            // A missing password becomes an empty string and a missing workspace_id becomes 0,
            // which BrandFetcher.fetch maps to the default brand.
            return HostCreds(
                persistentId = pid,
                deviceSecret = j.optString("device_secret").ifEmpty { deviceSecret },
                password = j.optString("password"),
                nickname = nickname,
                workspaceId = j.optInt("workspace_id", 0),
            )
        }
    }
}
