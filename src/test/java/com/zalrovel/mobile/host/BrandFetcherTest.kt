/*
 * Checks BrandFetcher against a MockWebServer, one queued reply per request. The brand tests cover
 * the request path, which reply fields end up in the Brand, and when the fixed default brand comes
 * back instead: a reply that is not white-labelled, an error status, a body that is not JSON, and
 * workspace 0, which makes no request at all. The logo test checks that a PNG body decodes to an
 * image of the right size and that an error status gives null.
 */
package com.zalrovel.mobile.host

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrandFetcherTest {
    /**
     * Started at construction, so the init block below can read its URL before any test runs.
     */
    private val server = MockWebServer().apply { start() }

    init {
        // The trailing slash is dropped so that BrandFetcher's paths such as "/api/brand" join
        // without a double slash.
        BrandFetcher.apiBase = server.url("/").toString().trimEnd('/')
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun whiteLabelBrandWithFallbacks() {
        server.enqueue(MockResponse().setBody(
            """{"white_label":true,"name":"Zed","accent":"#123456","logo_url":"http://x/l.png"}"""))
        // Blank name and accent are replaced by the fallback values, and the missing logo_url
        // becomes null, as the second assertion shows.
        server.enqueue(MockResponse().setBody("""{"white_label":true,"name":"","accent":""}"""))
        assertEquals(Brand("Zed", "http://x/l.png", "#123456", true), BrandFetcher.fetch(5))
        // takeRequest returns the first recorded request, so this checks the query made by the
        // first fetch.
        assertEquals("/api/brand?workspace=5", server.takeRequest().path)
        assertEquals(Brand("Acme", null, "#ff6c2c", true), BrandFetcher.fetch(5))
    }

    @Test
    fun defaultBrandWhenNotWhiteLabeledFailedOrNotJson() {
        val default = Brand("Acme Desk", null, "#ff6c2c", false)
        server.enqueue(MockResponse().setBody("""{"white_label":false,"name":"Zed"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("<html>"))
        // Each of the three queued replies gives the same default: white_label false discards
        // "Zed", 500 is an error, and "<html>" does not parse.
        repeat(3) { assertEquals(default, BrandFetcher.fetch(5)) }
        assertEquals(default, BrandFetcher.fetch(0))
        // Only three requests were recorded, so fetch(0) returned the default without asking the
        // server.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun logoIsDecodedOrNull() {
        // A 3×2 image is written with ImageIO so the decoded width and height can be compared.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        server.enqueue(MockResponse().setResponseCode(404))
        val logo = BrandFetcher.fetchLogo(server.url("/logo.png").toString())!!
        assertEquals(3 to 2, logo.width to logo.height)
        assertNull(BrandFetcher.fetchLogo(server.url("/logo.png").toString()))
    }
}
