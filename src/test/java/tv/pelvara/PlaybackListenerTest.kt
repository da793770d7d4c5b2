/*
 * Runs NativePlaybackController and its PlaybackListener against a MockWebServer on loopback. The
 * page is a WebView subclass that records scripts instead of running them. runUntil advances
 * Robolectric's clock in 20 ms steps, and states and calls read the recorded callbacks back as
 * JSON. One test feeds hand-built MPEG-TS packets straight through TsTimestampRepairDataSource.
 */
package tv.pelvara

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import tv.pelvara.stubs.DeviceDecoders

// Instrumented, so the app's System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = ["tv.pelvara"])
@RunWith(RobolectricTestRunner::class)
class PlaybackListenerTest {
  // Keeps every script the controller sends to the page.
  private class Page(context: Context) : WebView(context) {
    val scripts = mutableListOf<String>()
    /**
     * Records scripts without running them, so the tests read them back in order.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
      scripts += script
    }
  }

  /**
   * A var because a test shuts the server down and starts a new one on the same port.
   */
  private var server = MockWebServer()
  /**
   * The dispatcher runs on the server's threads while tests read the list on the main thread.
   */
  private val requested = CopyOnWriteArrayList<String>()
  private lateinit var page: Page
  private lateinit var controller: NativePlaybackController

  /**
   * Live paths get a TS file and 7.mp4 a real title; other movie paths hold the connection without
   * answering, and everything else, timeshift included, gets 404.
   */
  private val channels = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
      val path = request.path.orEmpty()
      requested += path
      return when {
        path.startsWith("/live/") -> media("channel.ts", "video/mp2t")
        path == "/movie/u/p/7.mp4" -> media("title.mp4", "video/mp4")
        path.startsWith("/movie/") -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        else -> MockResponse().setResponseCode(404)
      }
    }
  }

  @Before
  fun setUp() {
    DeviceDecoders.install()
    server.dispatcher = channels
    // Port 0 lets the system pick any free port.
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    page = Page(activity)
    controller = NativePlaybackController(activity, page)
    activity.setContentView(FrameLayout(activity).apply {
      addView(controller.view)
      addView(page)
    })
  }

  @After
  fun tearDown() {
    // Release first, then run the looper so pending callbacks finish before the server goes away.
    controller.release()
    shadowOf(Looper.getMainLooper()).idle()
    server.shutdown()
  }

  private fun media(name: String, type: String) = MockResponse()
    .setHeader("Content-Type", type)
    .setBody(Buffer().write(javaClass.getResource("/media/$name")!!.readBytes()))

  private fun url(path: String) = server.url(path).toString()

  // The arguments of each page callback of one kind, in order.
  private fun calls(callback: String): List<JSONArray> =
    page.scripts.filter { it.startsWith("window.$callback?.(") }
      .map { JSONArray("[" + it.substringAfter("?.(").substringBeforeLast(");") + "]") }

  private fun states(id: String) = calls("__pelvaraNativePlaybackState")
    .filter { it.getString(0) == id }.map { it.getString(1) to it.getString(2) }

  // Advances Robolectric's clock in small steps, letting the player's threads keep up.
  private fun runUntil(limitMs: Long, done: () -> Boolean) {
    // elapsed counts simulated time, so limitMs is in Robolectric milliseconds, not wall time.
    var elapsed = 0L
    while (!done()) {
      check(elapsed < limitMs) { "gave up; page saw ${page.scripts}" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      elapsed += 20
      Thread.sleep(1)
    }
  }

  @Test
  fun liveChannelPlaysAndStops() {
    controller.play(url("/live/u/p/1.ts"), "video/mp2t", "ch1")
    runUntil(10_000) { states("ch1").any { it.first == "playing" } }
    // The first state a channel reports is loading.
    assertEquals("loading", states("ch1").first().first)

    controller.stop("ch1")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("stopped", states("ch1").last().first)
  }

  @Test
  fun liveChannelReconnectsOnceItsPathAnswers() {
    // The channel's server is down at first: its port refuses connections.
    val port = server.port
    // Shutting down frees the port, so the stream's connection is refused until a server comes
    // back on it.
    server.shutdown()
    controller.play("http://127.0.0.1:$port/live/u/p/2.ts", "video/mp2t", "ch2")
    runUntil(60_000) { ("loading" to NativePlaybackController.RECONNECTING_DETAIL) in states("ch2") }
    // Restarted on the same port, so the same stream address answers again.
    server = MockWebServer().apply { dispatcher = channels; start(InetAddress.getByName("127.0.0.1"), port) }
    runUntil(60_000) { states("ch2").last().first == "playing" }
  }

  @Test
  fun liveStreamClockStaysContinuousAcrossAJump() {
    // Adaptation-field-only packets carrying a PCR: the clock jumps 10,000 s after the third.
    val pcrs = listOf(0L, 3_600L, 7_200L, 900_000_000L, 900_003_600L)
    val stream = ByteArray(pcrs.size * 188)
    pcrs.forEachIndexed { i, pcr ->
      val p = i * 188
      // Sync byte 0x47, PID 0x100, adaptation field only (0x20), a 183-byte field, and the PCR
      // flag (0x10).
      byteArrayOf(0x47, 0x01, 0x00, 0x20, 183.toByte(), 0x10).copyInto(stream, p)
      // The 33-bit base's top 32 bits fill bytes 6 to 9, and its lowest bit is the top bit of byte
      // 10.
      for (b in 0..3) stream[p + 6 + b] = (pcr shr (25 - 8 * b)).toByte()
      stream[p + 10] = ((pcr and 1) shl 7).toByte()
    }
    val source = TsTimestampRepairDataSource(ByteArrayDataSource(stream))
    source.open(DataSpec(Uri.EMPTY))
    val out = ByteArray(stream.size)
    var read = 0
    // read may return less than asked, so it loops until the buffer is full.
    while (read < out.size) read += source.read(out, read, out.size - read)
    val emitted = pcrs.indices.map { i ->
      (0..3).fold(0L) { v, b -> (v shl 8) or (out[i * 188 + 6 + b].toLong() and 0xFF) } shl 1 or ((out[i * 188 + 10].toLong() and 0xFF) shr 7)
    }
    // After the jump the clock keeps its 3,600 step: 7,200 + 3,600 = 10,800, then 14,400.
    assertEquals(listOf(0L, 3_600L, 7_200L, 10_800L, 14_400L), emitted)
  }

  @Test
  fun onDemandTitleReportsProgressAndSeeks() {
    controller.play(url("/movie/u/p/7.mp4"), "video/mp4", "m1")
    // Argument 2 is the duration, which is known once it is above zero.
    runUntil(10_000) { calls("__pelvaraNativePlaybackProgress").any { it.getLong(2) > 0 } }
    val duration = calls("__pelvaraNativePlaybackProgress").last().getLong(2)

    controller.seekTo("m1", 6_000)
    shadowOf(Looper.getMainLooper()).idle()
    val progress = calls("__pelvaraNativePlaybackProgress").last()
    // The seek shows up in the next progress report as the new position with the same duration.
    assertEquals(listOf(6_000L, duration), listOf(progress.getLong(1), progress.getLong(2)))
  }

  @Test
  fun errorsReachThePage() {
    // An address that is not http(s) never reaches the player.
    controller.play("rtsp://127.0.0.1/live/1", "", "bad")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("error" to "This channel has an invalid stream address."), states("bad"))
    assertNull(controller.player)

    // Not in the provider's archive.
    controller.play(url("/timeshift/u/p/60/2024-01-01:10-00/1.ts"), "video/mp2t", "t1")
    runUntil(10_000) { states("t1").any { it.first == "error" } }
    assertEquals("error" to NativePlaybackController.REPLAY_NOT_IN_ARCHIVE_MESSAGE, states("t1").last())

    // A title that never sends data is reopened up to the limit, then given up on.
    controller.play(url("/movie/u/p/9.mp4"), "video/mp4", "m2")
    runUntil(120_000) { states("m2").any { it.first == "error" } }
    assertEquals("error" to NativePlaybackController.TITLE_STALLED_MESSAGE, states("m2").last())
    // One first open plus one request for each reopen, so the listener gives up exactly at the
    // limit.
    assertEquals(1 + NativePlaybackController.TITLE_REOPEN_LIMIT, requested.count { it == "/movie/u/p/9.mp4" })
  }
}
