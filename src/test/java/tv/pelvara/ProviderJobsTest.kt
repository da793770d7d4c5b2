/*
 * Builds the provider files served by ProviderServer and checks the bridge calls that talk to that
 * provider outside the catalog index. These are the connection check, stored settings, bootstrap,
 * paged catalog batches, details, guide, images, app data and the delayed cleanup. providerData
 * writes accounts, categories, streams, series, a guide and a poster into one folder, and
 * ProviderIndexTest uses it too. Answers come back through AppHarness in three ways: app.result
 * for plain answers, app.chunked for bootstrap, details and guide answers, and app.await on a
 * named page callback for diagnostics and catalog batches.
 */
package tv.pelvara

import android.content.Context
import android.util.Base64
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import tv.pelvara.stubs.ProviderServer
import java.util.concurrent.TimeUnit

/** Writes a small provider into [dir] for the provider stand-in: three accounts, three channels with a guide, movies and a series. */
fun providerData(dir: File, movies: Int = 260): File {
  // Guide times are relative to this second, so the programmes sit in the same place around the
  // current time on every run.
  val now = System.currentTimeMillis() / 1000
  File(dir, "accounts.json").writeText("""[{"username":"ana","password":"pw","status":"Active","exp_date":"1893456000","max_connections":"2"},
    {"username":"old","password":"pw","status":"Expired"},{"username":"tv","password":"pw","status":"Active","allowed_output_formats":["m3u8"]}]""")
  File(dir, "categories.json").writeText("""{"live":[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Sports"}],
    "vod":[{"category_id":"10","category_name":"Drama"},{"category_id":"11","category_name":"Comedy"}],"series":[{"category_id":"20","category_name":"Crime"}]}""")
  val live = """[{"stream_id":101,"num":1,"name":"News One","category_id":"1","epg_channel_id":"news.one","tv_archive":1,"tv_archive_duration":3},
    {"stream_id":102,"num":2,"name":"Sport Two","category_id":"2","epg_channel_id":"sport.two"},{"stream_id":103,"num":3,"name":"News Three","category_id":"1","epg_channel_id":""}]"""
  // Movie n gets stream_id 1000 + n, category 10 when n is even and 11 when odd, and added n hours
  // before now; 260 movies give 130 per category.
  val vod = (1..movies).joinToString(",", "[", "]") {
    """{"stream_id":${1000 + it},"name":"Movie $it","category_id":"${10 + it % 2}","container_extension":"mp4","added":"${now - it * 3600}","info":{"plot":"Plot $it","duration_secs":5400}}"""
  }
  File(dir, "streams.json").writeText("""{"live":$live,"vod":$vod}""")
  // Three seasons of three episodes each, keyed by season number; an episode id is 5000 +
  // season*10 + episode, so S2E2 is 5022.
  val episodes = (1..3).joinToString(",", "{", "}") { s -> "\"$s\":" + (1..3).joinToString(",", "[", "]") { e -> """{"id":"${5000 + s * 10 + e}","episode_num":$e,"title":"S${s}E$e","container_extension":"mkv","season":$s}""" } }
  File(dir, "series.json").writeText("""[{"series_id":501,"name":"The Case","category_id":"20","info":{"plot":"Detectives","genre":"Crime"},
    "seasons":[{"season_number":1,"name":"One"},{"season_number":2,"name":"Two"},{"season_number":3,"name":"Three"}],"episodes":$episodes}]""")
  // Offsets are seconds from now and every programme lasts an hour. Early News ran from 90 to 30
  // minutes ago, Noon News and Third Hour are on now, and Late News starts in 30 minutes. Stream
  // 103 has an empty epg_channel_id, so news.three is not tied to it in streams.json.
  val guide = listOf(Triple("news.one", "Early News", -5400), Triple("news.one", "Noon News", -1800), Triple("news.one", "Late News", 1800), Triple("news.three", "Third Hour", -1800))
  File(dir, "guide.json").writeText(guide.joinToString(",", "[", "]") { (channel, title, offset) ->
    val start = now + offset
    """{"channel":"$channel","title":"$title","description":"About $title","start":$start,"stop":${start + 3600}}"""
  })
  File(dir, "images").mkdir()
  // Sets each pixel to x*y, giving an 800×600 PNG that the fetched copy must come in under.
  ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 800) for (y in 0 until 600) setRGB(x, y, x * y) }, "png", File(dir, "images/poster.png"))
  return dir
}

@RunWith(RobolectricTestRunner::class)
class ProviderJobsTest {
  @get:Rule val folder = TemporaryFolder()
  /**
   * Each test gets its own provider folder and server, closed in stop.
   */
  private val provider by lazy { ProviderServer(providerData(folder.newFolder("provider"))) }
  private val app by lazy { AppHarness() }

  @After fun stop() = provider.close()

  /**
   * Waits for the diagnostic callback whose first argument is rid and returns its second argument,
   * the report.
   */
  private fun diagnostic(rid: String) = app.await("__pelvaraNativeDiagnosticResult") { it[0] == rid }[1] as JSONObject
  /**
   * Guide titles arrive base64-encoded; this decodes each epg_listings entry in order.
   */
  private fun titles(listings: JSONObject) = listings.getJSONObject("listings").getJSONArray("epg_listings").let { a ->
    (0 until a.length()).map { String(Base64.decode(a.getJSONObject(it).getString("title"), 0)) }
  }

  @Test
  fun providerCheckReportsSuccessAndWhatWentWrong() {
    app.page.testProvider(provider.url, "ana", "pw", "t1")
    diagnostic("t1").let {
      assertEquals(200, it.get("httpStatus"))
      assertTrue(it.getBoolean("extm3uDetected") && it.getBoolean("playerApiAuthActive"))
      assertEquals("/get.php", it.getString("requestPath"))
      assertFalse(it.has("error"))
    }
    app.page.testProvider(provider.url, "ana", "wrong", "t2")
    diagnostic("t2").let {
      // A wrong password gives 401, while player_api still answers with valid JSON that is not an
      // active account.
      assertEquals(401, it.get("httpStatus"))
      assertTrue(it.getBoolean("playerApiValidJson"))
      assertFalse(it.getBoolean("playerApiAuthActive") || it.getBoolean("extm3uDetected"))
    }
    // Port 0 binds a free port and use closes the socket at once, so nothing is listening there.
    val closed = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
    app.page.testProvider("http://127.0.0.1:$closed", "ana", "pw", "t3")
    assertEquals("connection_error", diagnostic("t3").getString("error"))
    // The portal answers every request with an HTML sign-in page. The preview drops the script and
    // tags, and masks the username and password wherever they appear in the text.
    MockWebServer().use { portal ->
      portal.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
        override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
          MockResponse().setHeader("Content-Type", "text/html").setBody("<html><script>x()</script><body>Sign in, ana: pw expired</body></html>")
      }
      app.page.testProvider(portal.url("/").toString(), "ana", "pw", "t4")
      diagnostic("t4").let {
        assertEquals("Sign in, [REDACTED]: [REDACTED] expired", it.getString("htmlPreview"))
        assertFalse(it.getBoolean("playerApiValidJson") || it.getBoolean("extm3uDetected"))
      }
    }
    app.page.testProvider("ftp://127.0.0.1", "ana", "pw", "t5")
    assertEquals("invalid_url", diagnostic("t5").getString("error"))
  }

  @Test
  fun savedProvidersAndPlaybackStateSurviveANewBridge() {
    // Three stores under the name "home"; each must answer ok before the activity is finished.
    app.page.storeProviderConfiguration("home", provider.url, "ana", "pw", "s1")
    app.page.saveSecureProviderConfig("""{"active":"home"}""", "s2")
    app.page.savePlaybackState("home", "102", "s3")
    listOf("s1", "s2", "s3").forEach { assertTrue(app.result(it).getBoolean("ok")) }
    app.activity.finish()
    // A second harness reads back what the first stored after its activity finished.
    val again = AppHarness()
    again.page.loadProviderConfiguration("home", "l1")
    again.page.loadSecureProviderConfig("l2")
    again.page.loadPlaybackState("home", "l3")
    assertEquals("ana", again.result("l1").getString("username"))
    assertEquals("""{"active":"home"}""", again.result("l2").getString("serializedConfig"))
    assertEquals("102", again.result("l3").getString("channelNumber"))
    again.page.removeProviderConfiguration("home", "r1")
    again.result("r1")
    again.page.loadProviderConfiguration("home", "l4")
    assertFalse(again.result("l4").has("username"))
  }

  @Test
  fun bootstrapGivesAccountAndCategoriesAndRefusesAnInactiveAccount() {
    app.page.bootstrapCatalog(provider.url, "ana", "pw", "b1")
    // userInfo comes through as accounts.json gives it, so max_connections stays the string "2".
    app.chunked("b1").let {
      assertTrue(it.getBoolean("ok"))
      assertEquals("Active", it.getJSONObject("userInfo").getString("status"))
      assertEquals("2", it.getJSONObject("userInfo").getString("max_connections"))
      assertEquals("Sports", it.getJSONArray("liveCategories").getJSONObject(1).getString("category_name"))
      assertEquals(2, it.getJSONArray("vodCategories").length())
      assertEquals("20", it.getJSONArray("seriesCategories").getJSONObject(0).getString("category_id"))
    }
    app.page.bootstrapCatalog(provider.url, "old", "pw", "b2")
    // The Expired account "old" is refused with invalid_login.
    assertEquals("invalid_login", app.chunked("b2").getString("error"))
  }

  @Test
  fun catalogPageComesInBatchesAndRefusesAnUnknownSection() {
    // Asks for 250 rows from offset. It waits for the batch for rid whose argument 3 is true, then
    // returns every batch for rid in arrival order.
    fun page(rid: String, category: String, offset: Int, section: String = "movies", user: String = "ana"): List<List<Any?>> {
      app.page.loadCatalogSection(provider.url, user, "pw", section, category, offset, 250, rid)
      app.await("__pelvaraNativeCatalogBatch") { it[0] == rid && it[3] == true }
      return app.calls("__pelvaraNativeCatalogBatch").filter { it[0] == rid }
    }
    val first = page("c1", "", 0)
    val rows = first.map { JSONArray(String(Base64.decode(it[2] as String, 0))).length() }
    // From offset 0, the 250 rows arrive as batches of 200 and 50, then a closing empty batch.
    assertEquals(listOf(200, 50, 0), rows)
    // The closing batch has 250 at argument 4, true at 9 and 250 at 10. From offset 250 only 10 of
    // 260 rows remain, so argument 9 turns false and argument 10 reaches 250 + 10 = 260.
    assertEquals(listOf(250, 0, 250, true, 250), first.last().let { listOf(it[4], it[7], it[8], it[9], it[10]) })
    val rest = page("c2", "", 250).last()
    assertEquals(listOf(10, false, 260), listOf(rest[4], rest[9], rest[10]))
    // Category 10 gives 130 rows, each with category_id "10" and without the info object that
    // streams.json carries.
    val drama = page("c3", "10", 0)
    val dramaRows = JSONArray(String(Base64.decode(drama.first()[2] as String, 0)))
    assertEquals(130, drama.last()[4])
    assertEquals("10", dramaRows.getJSONObject(0).getString("category_id"))
    assertFalse(dramaRows.getJSONObject(0).has("info"))
    // Argument 5 of the closing batch carries the error for an unknown section and for the Expired
    // account.
    assertEquals("invalid_section", page("c4", "", 0, "radio").last()[5])
    assertEquals("invalid_login", page("c5", "", 0, "series", "old").last()[5])
  }

  @Test
  fun detailsAreCutToTheLimitsAsked() {
    // Movie 1007's info is passed on; duration_secs reads back as the string "5400", though
    // providerData writes a number.
    app.page.loadVodInfo(provider.url, "ana", "pw", "1007", "v1")
    app.chunked("v1").getJSONObject("info").let {
      assertEquals("Plot 7", it.getString("plot"))
      assertEquals("5400", it.getString("duration_secs"))
    }
    // An empty movie id is refused as invalid_url.
    app.page.loadVodInfo(provider.url, "ana", "pw", "", "v2")
    assertEquals("invalid_url", app.chunked("v2").getString("error"))
    // With 2 and 2 the series keeps seasons 1 and 2 and two episodes of each: 2 × 2 = 4 episodes,
    // S2E2 second in season 2, season 3 absent.
    app.page.loadSeriesInfo(provider.url, "ana", "pw", "501", 2, 2, "v3")
    app.chunked("v3").getJSONObject("info").let {
      assertEquals("Detectives", it.getJSONObject("info").getString("plot"))
      assertEquals(2, it.getJSONArray("seasons").length())
      assertEquals(4, it.getInt("episodeCount"))
      assertEquals("S2E2", it.getJSONObject("episodes").getJSONArray("2").getJSONObject(1).getString("title"))
      assertFalse(it.getJSONObject("episodes").has("3"))
    }
    app.page.loadSeriesInfo(provider.url, "old", "pw", "501", 2, 2, "v4")
    assertEquals("invalid_login", app.chunked("v4").getString("error"))
  }

  @Test
  fun guideTakesShortEpgFirstAndTheXmltvGuideWhenItFallsShort() {
    // Channel 103 has no guide through player_api: the XMLTV guide loads, then answers.
    val fromXmltv = (1..100).firstNotNullOf { i ->
      app.page.loadGuideListings(provider.url, "ana", "pw", "103", "news.three", 5, "g$i")
      app.chunked("g$i").takeIf { it.getString("source") == "xmltv" } ?: null.also { Thread.sleep(50) }
    }
    assertEquals(listOf("Third Hour"), titles(fromXmltv))
    // Short EPG reaches far enough; the finished programme before it comes from the loaded guide.
    app.page.loadGuideListings(provider.url, "ana", "pw", "101", "news.one", 2, "e1")
    app.chunked("e1").let {
      assertEquals("player_api", it.getString("source"))
      assertEquals(listOf("Early News", "Noon News", "Late News"), titles(it))
    }
    // A count of 1 gives only the programme on now.
    app.page.loadShortEpg(provider.url, "ana", "pw", "101", 1, "e2")
    assertEquals(listOf("Noon News"), titles(app.chunked("e2")))
    app.page.loadShortEpg(provider.url, "old", "pw", "101", 1, "e3")
    assertEquals("invalid_login", app.chunked("e3").getString("error"))
    // The search ignores case: "late NEWS" finds the one Late News programme, whose title is still
    // base64.
    app.page.searchGuideListings(provider.url, "ana", "pw", "late NEWS", 10, "q1")
    app.chunked("q1").let {
      assertEquals("ready", it.getString("status"))
      val found = it.getJSONArray("found").getJSONObject(0)
      assertEquals("news.one", found.getString("channel"))
      assertEquals("Late News", String(Base64.decode(found.getString("title"), 0)))
      assertEquals(1, it.getJSONArray("found").length())
    }
    app.page.loadCatchupInfo(provider.url, "ana", "pw", "k1")
    app.chunked("k1").let {
      // Only stream 101 sets tv_archive, so it alone is listed, with its tv_archive_duration of 3.
      assertEquals("""{"101":3}""", it.getJSONObject("channels").toString())
      assertEquals(0, it.getInt("offsetSeconds"))
    }
  }

  @Test
  fun imageComesCompactedAndANonImageIsRefused() {
    val poster = File(folder.root, "provider/images/poster.png")
    // The answer must be a data:image URL whose decoded payload is smaller than the PNG on disk.
    app.page.fetchProviderImage("${provider.url}/images/poster.png", "i1")
    app.result("i1").let {
      val url = it.getString("dataUrl")
      assertTrue(url, url.startsWith("data:image/"))
      assertTrue(Base64.decode(url.substringAfter(","), 0).size < poster.length())
    }
    // xmltv.php answers with a guide rather than an image, so the fetch answers ok false.
    app.page.fetchProviderImage("${provider.url}/xmltv.php?username=ana&password=pw", "i2")
    assertFalse(app.result("i2").getBoolean("ok"))
  }

  @Test
  fun appDataAndTheCleanupScheduledAtHostStart() {
    assertEquals("0.6.1", JSONObject(app.page.getAppVersion()).getString("versionName"))
    assertTrue(app.page.durableSet("theme", "dark"))
    assertEquals("dark", JSONObject(app.page.durableSnapshot()).getString("theme"))
    // A 4096-byte file in cacheDir must be deleted and counted in freedBytes.
    File(app.activity.cacheDir, "stale.bin").writeBytes(ByteArray(4096))
    app.page.clearAppCache("a1")
    assertTrue(app.result("a1").getLong("freedBytes") >= 4096)
    assertFalse(File(app.activity.cacheDir, "stale.bin").exists())
    app.page.getAppStorage("a2")
    assertTrue(app.result("a2").has("recordingsBytes"))
    app.page.getCatalogStorage("a3")
    assertEquals(0, app.result("a3").getInt("rows"))
    app.page.logDiagnostic("[GUIDE] loaded")
    app.page.logDiagnostic("anything else")
    // Only the "[GUIDE]" message reaches the PelvaraWeb log; the other is dropped.
    assertEquals(listOf("[GUIDE] loaded"), ShadowLog.getLogsForTag("PelvaraWeb").map { it.msg })
    // Three minutes after the host started, the cleanup builds the sort indexes and compacts once.
    ShadowStatFs.registerStats(app.activity.getDatabasePath("pelvara_catalog.db").parentFile!!, 1_000_000, 1_000_000, 1_000_000)
    // Advances the main looper by 180 s, the three minutes the cleanup waits after the host
    // starts.
    ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS)
    val prefs = app.activity.getSharedPreferences("pelvara_cleanup", Context.MODE_PRIVATE)
    // Keeps only the step name of each cleanup log line, cut at ":" or " in ".
    fun steps() = ShadowLog.getLogsForTag("PelvaraCleanup").map { it.msg.substringBefore(":").substringBefore(" in ") }
    // The log lines can arrive after the looper returns, so this polls up to 200 × 25 ms for three
    // of them.
    repeat(200) { if (steps().size < 3) Thread.sleep(25) }
    // Each step leaves a true flag in pelvara_cleanup; finding the sort indexes already present
    // still counts as done.
    assertEquals(setOf("radio_removed_050", "sort_indexes_050", "radio_compacted_050"), prefs.all.filterValues { it == true }.keys)
    assertEquals(listOf("radio removed", "sort indexes already there", "database compacted"), steps())
  }
}
