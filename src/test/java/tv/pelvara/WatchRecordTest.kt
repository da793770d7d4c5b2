package tv.pelvara

import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.storage.StorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.ui.PlayerView
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.util.ReflectionHelpers
import tv.pelvara.stubs.DeviceStorage
import tv.pelvara.stubs.ProviderServer

// Instrumented, so the app's System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = ["tv.pelvara"])
@RunWith(RobolectricTestRunner::class)
class WatchRecordTest {
  /**
   * Each test gets its own provider data directory, which is removed after the test.
   */
  @get:Rule val folder = TemporaryFolder()
  private lateinit var provider: ProviderServer
  private lateinit var app: AppHarness
  /**
   * These getters look the view up again on every read, and the !! fails the test at once if the
   * view is absent.
   */
  private val player get() = app.find(PlayerView::class.java)!!
  private val corner get() = app.find(FrameCornerView::class.java)!!

  @Before
  fun setUp() {
    // The provider's channels 1 (video), 2 and 3 (two sound tracks, eng and fra) and movie 7.
    val data = folder.newFolder("provider")
    File(data, "accounts.json").writeText("""[{"username":"u","password":"p"}]""")
    File(data, "media").mkdir()
    // Channels 2 and 3 are both copies of languages.ts, so both carry the same eng and fra sound
    // tracks. Each pair maps a test resource to the file name the provider serves under /live/ or
    // /movie/.
    for ((from, to) in listOf("channel.ts" to "1.ts", "languages.ts" to "2.ts", "languages.ts" to "3.ts", "title.mp4" to "7.mp4")) {
      File(data, "media/$to").writeBytes(javaClass.getResource("/media/$from")!!.readBytes())
    }
    // The server binds port 0, so url carries whatever free port it was given.
    provider = ProviderServer(data)
    // Today, as the device's clock reads (recordings are named after it).
    SystemClock.setCurrentTimeMillis(1_760_000_000_000)
    // Without this, Robolectric's StatFs reports no space, and the recorder would find every
    // volume full.
    DeviceStorage.install()
    app = AppHarness()
  }

  @After
  fun tearDown() {
    app.started.destroy()
    provider.close()
  }

  @Test
  fun liveChannelPlaysFullScreenOrInline() {
    app.page.playStream(url("/live/u/p/1.ts"), "video/mp2t", "ch1")
    until { "playing" in states("ch1") }
    assertEquals(View.VISIBLE, player.visibility)

    // A style on its own leaves the corner view hidden; it appears only once an inline frame is
    // set.
    app.page.setPlaybackFrameStyle(8.0, 2.0, 0xffffffff.toDouble(), 0.0, 0.0, 0.0)
    app.idle()
    assertEquals(View.GONE, corner.visibility)
    // A frame with a non-zero size puts the player inline at those margins and that size, shows
    // the corner view and mutes it (volume 0). The all-zero frame below returns it to
    // MATCH_PARENT, hides the corner and restores volume 1.
    app.page.setPlaybackFrame(10.0, 20.0, 320.0, 180.0, 0.0)
    app.idle()
    val inline = player.layoutParams as FrameLayout.LayoutParams
    assertEquals(listOf(10, 20, 320, 180, View.VISIBLE), listOf(inline.leftMargin, inline.topMargin, inline.width, inline.height, corner.visibility))
    assertEquals(0f, player.player!!.volume)
    app.page.setPlaybackFrame(0.0, 0.0, 0.0, 0.0, 0.0)
    app.idle()
    assertEquals(listOf(ViewGroup.LayoutParams.MATCH_PARENT, View.GONE), listOf(player.layoutParams.width, corner.visibility))
    assertEquals(1f, player.player!!.volume)

    // All three calls are made before a single idle, so the last three states must arrive in call
    // order. Stopping also hides the player.
    app.page.pausePlayback("ch1")
    app.page.resumePlayback("ch1")
    app.page.stopPlayback("ch1")
    app.idle()
    assertEquals(listOf("paused", "playing", "stopped"), states("ch1").takeLast(3))
    assertEquals(View.GONE, player.visibility)
  }

  @Test
  fun onDemandTitleStartsWhereAskedAndSeeksWithinItsLength() {
    // The title is asked to start at 3_000 ms. The first progress report may come a little later,
    // hence the >= check below.
    app.page.playStreamFrom(url("/movie/u/p/7.mp4"), "video/mp4", "m1", 3_000)
    until { progress("m1").isNotEmpty() }
    val (start, duration) = progress("m1").first()
    assertTrue("started at $start", start >= 3_000)
    // After a seek to 6_000 and an explicit progress request, the last report must be exactly
    // 6_000 with an unchanged duration.
    app.page.seekPlayback("m1", 6_000)
    app.page.requestPlaybackProgress("m1")
    app.idle()
    assertEquals(6_000L to duration, progress("m1").last())

    // A live channel, sent without end (a file served whole has a length to seek in), has no position to go to.
    val live = MockWebServer().apply {
      // A chunked body carries no Content-Length, so the player sees a stream of unknown length.
      // It is sent in 4096-byte chunks.
      enqueue(MockResponse().setHeader("Content-Type", "video/mp2t").setChunkedBody(Buffer().write(javaClass.getResource("/media/channel.ts")!!.readBytes()), 4096))
      start(InetAddress.getByName("127.0.0.1"), 0)
    }
    app.page.playStream(live.url("/live/u/p/1.ts").toString(), "video/mp2t", "ch1")
    until { "playing" in states("ch1") }
    app.page.seekPlayback("ch1", 2_000)
    app.idle()
    // Neither the seek nor any progress report produces a progress callback for ch1.
    assertEquals(emptyList<Any>(), progress("ch1"))
    live.shutdown()
  }

  @Test
  fun soundAndSubtitleTracksAreListedAndChosen() {
    app.page.playStream(url("/live/u/p/2.ts"), "video/mp2t", "ch2")
    until { "playing" in states("ch2") }
    // Each track reads as language to selected. The first track is chosen when no preference is
    // set.
    assertEquals(listOf("en" to true, "fr" to false), audioTracks("ch2"))
    app.page.selectAudioTrack("ch2", "2:0")
    // A selection takes effect asynchronously, so it is awaited rather than asserted.
    until { audioTracks("ch2") == listOf("en" to false, "fr" to true) }

    // The preference is set before ch3 starts, so fra is already selected when it first plays.
    app.page.setPreferredAudioLanguage("fr")
    app.page.playStream(url("/live/u/p/3.ts"), "video/mp2t", "ch3")
    until { "playing" in states("ch3") }
    assertEquals(listOf("en" to false, "fr" to true), audioTracks("ch3"))

    app.page.selectSubtitleTrack("ch3", "3:0")
    until { subtitles("ch3") == listOf(true) }
    // An empty track id turns subtitles off.
    app.page.selectSubtitleTrack("ch3", "")
    until { subtitles("ch3") == listOf(false) }
  }

  @Test
  fun normalizationAndBoostShapeTheSound() {
    // Reflection reaches the private controller field for its audioShaper, which the page calls
    // don't expose.
    val shaper = ReflectionHelpers.getField<NativePlaybackController>(app.activity, "controller").audioShaper
    // Two seconds of a quiet tone (-40 dBFS) at 8 kHz: the last sample as it comes out.
    fun shaped(): Int {
      // Each call resets and reconfigures the shaper, so the page settings changed between calls
      // are the only difference between results.
      shaper.reset()
      shaper.configure(AudioProcessor.AudioFormat(8_000, 1, C.ENCODING_PCM_16BIT))
      shaper.flush()
      // 32_000 bytes hold 16_000 16-bit samples, which is two seconds of mono audio at 8 kHz.
      val input = ByteBuffer.allocateDirect(32_000).order(ByteOrder.nativeOrder())
      repeat(16_000) { input.putShort(328) }
      input.flip()
      shaper.queueInput(input)
      val output = shaper.output.order(ByteOrder.nativeOrder())
      // limit() - 2 is the byte offset of the last 16-bit sample.
      return output.getShort(output.limit() - 2).toInt()
    }
    app.page.setAudioNormalization(false)
    // With normalization off and no boost, 328 comes out as 327.
    assertEquals(327, shaped())
    app.page.setVolumeBoost(7)
    // Boost 7 doubles that sample: 2 × 327 = 654.
    assertEquals(654, shaped())
    // The boost is cleared so that the next check sees normalization alone.
    app.page.setVolumeBoost(0)
    // Normalization lifts a quiet sound.
    app.page.setAudioNormalization(true)
    assertTrue(shaped() > 340)
  }

  @Test
  fun recordsTheLiveChannelPlayingOnly() {
    // With nothing playing, and below with an on-demand title playing, startRecording answers
    // error notPlaying: only a live channel qualifies.
    assertEquals("notPlaying", JSONObject(app.page.startRecording("{}")).getString("error"))
    app.page.playStreamFrom(url("/movie/u/p/7.mp4"), "video/mp4", "m1", 0)
    until { "playing" in states("m1") }
    assertEquals("notPlaying", JSONObject(app.page.startRecording("{}")).getString("error"))

    app.page.playStream(url("/live/u/p/1.ts"), "video/mp2t", "ch1")
    until { "playing" in states("ch1") }
    val id = JSONObject(app.page.startRecording("""{"title":"News at six"}""")).getString("id")
    // Waiting for 2 × 13_160 = 26_320 bytes ensures that at least one whole pass of the channel
    // file is held.
    until { recorded(id) >= 2 * CHANNEL_BYTES }
    // stopRecording takes no id and answers with the id of the recording it stopped.
    assertEquals(id, JSONObject(app.page.stopRecording()).getString("id"))
    val recording = recordings().single()
    assertEquals(listOf("News at six", false), listOf(recording.getString("title"), recording.getBoolean("recording")))
    // It holds the stream as read from the channel: a whole pass follows the first, partial one.
    val (channel, held) = listOf(javaClass.getResource("/media/channel.ts")!!.readBytes(), File(Uri.parse(recording.getString("uri")).path!!).readBytes())
      .map { String(it, Charsets.ISO_8859_1) }
    assertTrue(channel in held)

    // The recording's URI plays back like any TS stream.
    app.page.playStream(recording.getString("uri"), "video/mp2t", "rec")
    until { "playing" in states("rec") }
    app.page.stopPlayback("rec")
    assertTrue(app.page.deleteRecording(id))
    assertEquals(0, recordings().size)
  }

  @Test
  fun recordsAChannelWithoutPlayingItAndKeepsWithinTheCap() {
    val first = recordStream("First")
    recordStream("Second")
    // Recording straight from a URL produces no playback state callbacks at all.
    assertEquals(emptyList<Any>(), app.calls("__pelvaraNativePlaybackState"))
    val status = JSONObject(app.page.recordingStatus())
    // A cap one byte short of room for a new recording beside the two: the oldest goes.
    app.page.setRecordingCap((MIN_FREE_TO_START + status.getLong("used") - 1).toDouble())
    recordStream("Third")
    // The pruned callback's first argument is a JSON array of the titles removed, here only First.
    assertEquals(listOf("""["First"]"""), app.calls("__pelvaraNativeRecordingsPruned").map { it[0].toString() })
    // The listing comes newest first.
    assertEquals(listOf("Third", "Second"), recordings().map { it.getString("title") })
    assertTrue(first !in recordings().map { it.getString("id") })
  }

  @Test
  fun recordingsGoToTheVolumeChosenAmongThosePresent() {
    // The app's outside storage is on a memory card; the inside box stays.
    val card = app.activity.getExternalFilesDirs("Recordings").single()
    shadowOf(app.activity.getSystemService(StorageManager::class.java))
      .addStorageVolume(StorageVolumeBuilder("card", card, "SD card", Process.myUserHandle(), "mounted").setIsPrimary(false).setIsRemovable(true).build())
    fun status() = JSONObject(app.page.recordingStatus())
    val present = status().getJSONArray("volumes").let { v -> (0 until v.length()).map { v.getJSONObject(it).getBoolean("present") } }
    // The default volume is internal, and three volumes are listed, whose present flags are true,
    // true and false.
    assertEquals(listOf("internal", true, true, false), listOf(status().getString("volume")) + present)
    // An unknown volume name is refused with false. The name sd is accepted, and the status then
    // reports it as removable.
    assertFalse(app.page.setRecordingVolume("tape"))
    assertTrue(app.page.setRecordingVolume("sd"))
    assertEquals(listOf("sd", true), listOf(status().getString("volume"), status().getBoolean("removable")))
    val id = recordStream("On the card")
    // The recording file sits directly in the card directory.
    assertEquals(card.path, Uri.parse(recordings().single().getString("uri")).path!!.substringBeforeLast('/'))
    assertTrue(app.page.deleteRecording(id))
  }

  @Test
  fun exitReleasesThePlayerDropsTheTunnelAndFinishes() {
    // With a null prepare result, VpnService.prepare reports consent as already given, so no
    // permission screen is started.
    ShadowVpnService.setPrepareResult(null)
    app.page.newVpnSetupKey("key")
    app.result("key")
    app.page.installVpnProfileFor(
      """{"clientAddresses":["10.8.0.2/32"],"serverPublicKey":"${KeyPair().publicKey.toBase64()}","endpoint":"127.0.0.1:51820","allowedIps":["0.0.0.0/0"]}""",
      "device", "b", "install",
    )
    app.result("install")
    app.page.connectVpn("connect")
    until { VpnRuntimeState.value() == VpnRuntimeState.Value.CONNECTED }
    app.page.playStream(url("/live/u/p/1.ts"), "video/mp2t", "ch1")
    until { "playing" in states("ch1") }

    // A single exit call must drop the tunnel, finish the activity, detach the player from its
    // view and hide it.
    app.page.exitApp()
    until { VpnRuntimeState.value() == VpnRuntimeState.Value.DISCONNECTED }
    assertTrue(app.activity.isFinishing)
    assertEquals(listOf(null, View.GONE), listOf(player.player, player.visibility))
  }

  /**
   * This records channel 1 by URL without playing it, waits until one whole channel file's worth
   * of bytes is held, stops by id and returns that id.
   */
  private fun recordStream(title: String): String {
    val id = JSONObject(app.page.startStreamRecording(url("/live/u/p/1.ts"), """{"title":"$title"}""")).getString("id")
    until { recorded(id) >= CHANNEL_BYTES }
    assertEquals(id, JSONObject(app.page.stopRecordingId(id)).getString("id"))
    return id
  }

  // A recording is listed once its file holds bytes.
  private fun recorded(id: String) = recordings().firstOrNull { it.getString("id") == id }?.getLong("bytes") ?: 0L

  private fun url(path: String) = provider.url + path

  private fun states(id: String) = app.calls("__pelvaraNativePlaybackState").filter { it[0] == id }.map { it[1] }

  /**
   * Each report is a position and a duration in milliseconds. Callback arguments are read as
   * Number because they may arrive as Int or Long.
   */
  private fun progress(id: String) = app.calls("__pelvaraNativePlaybackProgress").filter { it[0] == id }
    .map { (it[1] as Number).toLong() to (it[2] as Number).toLong() }

  /**
   * Only the latest track report for the id counts. last throws if no report has arrived yet.
   */
  private fun audioTracks(id: String) = (app.calls("__pelvaraNativeAudioTracks").last { it[0] == id }[1] as JSONArray)
    .let { tracks -> (0 until tracks.length()).map { tracks.getJSONObject(it).let { t -> t.getString("language") to t.getBoolean("selected") } } }

  private fun subtitles(id: String): List<Boolean> {
    // A fresh list is requested and the looper is idled, so that the callback read below reflects
    // the current selection.
    app.page.requestSubtitleTracks(id)
    app.idle()
    val tracks = app.calls("__pelvaraNativeSubtitleTracks").last { it[0] == id }[1] as JSONArray
    return (0 until tracks.length()).map { tracks.getJSONObject(it).getBoolean("selected") }
  }

  private fun recordings() = JSONArray(app.page.listRecordings()).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

  // Advances Robolectric's clock in small steps, letting the player's threads keep up.
  private fun until(limitMs: Long = 30_000, done: () -> Boolean) {
    var elapsed = 0L
    while (!done()) {
      // Giving up after the default 30_000 ms of Robolectric time takes 1_500 steps of 20 ms. The
      // failure shows every playback state the page received.
      check(elapsed < limitMs) { "gave up; page saw ${app.calls("__pelvaraNativePlaybackState")}" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      elapsed += 20
      // The one-millisecond real sleep gives the player's background threads time to run between
      // clock steps.
      Thread.sleep(1)
    }
  }


  private companion object {
    /**
     * The byte length of the channel.ts resource, which recordings are measured against.
     */
    const val CHANNEL_BYTES = 13_160L // channel.ts
    /**
     * 1 shl 30 = 1_073_741_824 bytes, the room the cap arithmetic above keeps free for starting a
     * new recording.
     */
    const val MIN_FREE_TO_START = 1L shl 30
  }
}
