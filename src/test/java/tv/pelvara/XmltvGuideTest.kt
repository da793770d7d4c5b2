/*
 * Tests XmltvGuide against a MockWebServer. xmltv builds a guide of hour-long programmes around
 * the current hour, and awaitReady polls lookup until the guide is READY. The test then checks the
 * listings, a search that ignores accents and case, and that a stale saved guide keeps being
 * served when playback starts while its refresh is still downloading.
 */
package tv.pelvara

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class XmltvGuideTest {
    @get:Rule val server = MockWebServer()
    @get:Rule val folder = TemporaryFolder()

    private val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun xmltv(vararg titles: String, padding: Int = 0): String {
        // The current time is floored to the hour. Programme i runs from hour i - 1 to hour i, so
        // programme 0 has just ended, programme 1 is on the air and programme 2 is next.
        val now = System.currentTimeMillis() / 3_600_000 * 3_600_000
        val programmes = titles.mapIndexed { i, title ->
            val start = format.format(now + (i - 1) * 3_600_000L)
            val stop = format.format(now + i * 3_600_000L)
            "<programme channel=\"News.One\" start=\"$start\" stop=\"$stop\"><title>$title</title><desc>${"x".repeat(padding)}</desc></programme>"
        }
        return "<?xml version=\"1.0\"?><tv>${programmes.joinToString("")}</tv>"
    }

    private fun titles(lookup: XmltvGuide.Lookup): List<String> {
        val listings = lookup.listings!!.getJSONArray("epg_listings")
        // The titles arrive base64-encoded, and flag 0 decodes them with Base64.DEFAULT.
        return (0 until listings.length()).map { String(Base64.decode(listings.getJSONObject(it).getString("title"), 0)) }
    }

    private fun awaitReady(guide: XmltvGuide, url: okhttp3.HttpUrl): XmltvGuide.Lookup {
        // The guide gets at most 200 × 25 ms = 5 s to load.
        repeat(200) {
            val lookup = guide.lookup("svc", url, "news.one", 5)
            if (lookup.status == XmltvGuide.Status.READY) return lookup
            Thread.sleep(25)
        }
        throw AssertionError("guide never became ready")
    }

    @Test
    fun loadsLooksUpSearchesAndKeepsOldGuideWhenRefreshMeetsPlayback() {
        var playing = false
        val guide = XmltvGuide(OkHttpClient(), folder.root) { playing }
        val url = server.url("/xmltv.php")
        server.enqueue(MockResponse().setBody(xmltv("Morning News", "Café Olé", "Late Show")))

        // Now (the programme on the air) and next, after the finished one before it.
        assertEquals(listOf("Morning News", "Café Olé", "Late Show"), titles(awaitReady(guide, url)))
        // Both the lowercase e and the uppercase OLE in the query match Café Olé.
        val found = guide.search("svc", url, "cafe OLE", 10)
        assertEquals(listOf("Café Olé"), found.found.map { it.title })

        // Seven hours later the app starts again: the saved guide is restored but stale, so a refresh
        // starts, and playback begins mid-download.
        val saved = (1..200).firstNotNullOf { Thread.sleep(25); folder.root.listFiles()!!.singleOrNull { it.name.endsWith(".json") } }
        saved.setLastModified(System.currentTimeMillis() - 7 * 3_600_000L)
        val restarted = XmltvGuide(OkHttpClient(), folder.root) { playing }
        // Two descs of 200_000 characters, throttled to 16_384 bytes per 50 ms, make a body slow
        // enough to be still downloading when playback starts.
        server.enqueue(MockResponse().setBody(xmltv("Fresh One", "Fresh Two", padding = 200_000))
            .throttleBody(16_384, 50, TimeUnit.MILLISECONDS))
        // This consumes the first guide's request, so that the next takeRequest sees the refresh.
        server.takeRequest()
        restarted.lookup("svc", url, "news.one", 5)
        assertEquals("/xmltv.php", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        // playing turns true only after the refresh request has reached the server.
        playing = true
        // The whole body would take about 1.3 s; well after that the old guide is still served.
        Thread.sleep(2500)
        val after = restarted.lookup("svc", url, "news.one", 5)
        assertEquals(XmltvGuide.Status.READY, after.status)
        assertTrue(titles(after).contains("Café Olé"))
        // Exactly two requests means that the refresh was never retried.
        assertEquals(2, server.requestCount)
    }
}
