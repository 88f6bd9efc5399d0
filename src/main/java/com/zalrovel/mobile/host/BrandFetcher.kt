/*
 * Resolves the display brand for a workspace from a brand endpoint and loads logo bitmaps, both
 * through one shared OkHttp client and both blocking the calling thread. fetch returns the shared
 * default brand for non-positive ids, unsuccessful replies, unparsable bodies or a non-true
 * white_label, and otherwise fills blank fields with fixed fallbacks.
 */
package com.zalrovel.mobile.host

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches the white-label brand for a workspace. Falls back to the default
 * brand when the workspace is not white-labeled or the request fails.
 */
object BrandFetcher {
    private val http = OkHttpClient()
    var apiBase = "https://api-remote.host.example"
    private val DEFAULT = Brand(name = "Acme Desk", logoUrl = null, accent = "#ff6c2c", whiteLabel = false)

    fun fetch(workspaceId: Int): Brand {
        // Non-positive ids never reach the network; 0 is what Enrollment.redeem stores when the
        // server omits workspace_id.
        if (workspaceId <= 0) return DEFAULT
        return try {
            http.newCall(
                Request.Builder().url("$apiBase/api/brand?workspace=$workspaceId").build()
            ).execute().use { r ->
                if (!r.isSuccessful) return DEFAULT
                // A missing body becomes an empty string, which JSONObject rejects, so the catch
                // below returns DEFAULT.
                val j = JSONObject(r.body?.string() ?: "")
                if (!j.optBoolean("white_label", false)) return DEFAULT
                // Blank fields fall back individually, for example an absent logo_url gives a null
                // logoUrl and an absent accent gives "#ff6c2c".
                Brand(
                    name = j.optString("name").ifEmpty { "Acme" },
                    logoUrl = j.optString("logo_url").ifEmpty { null },
                    accent = j.optString("accent").ifEmpty { "#ff6c2c" },
                    whiteLabel = true,
                )
            }
        } catch (e: Exception) {
            DEFAULT
        }
    }

    /** Best-effort logo fetch; returns null on any failure. */
    fun fetchLogo(url: String): Bitmap? = try {
        // decodeStream gives null for undecodable bytes, so null covers both transport and format
        // failures.
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) null else r.body?.byteStream()?.use { BitmapFactory.decodeStream(it) }
        }
    } catch (e: Exception) {
        null
    }
}
