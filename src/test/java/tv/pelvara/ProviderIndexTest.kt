/*
 * Exercises the native catalog index against a local ProviderServer built from providerData, and
 * reads what it stored back through AppHarness's page bridge. Each bridge call takes a request id,
 * and its answer is fetched with app.result under that same id, so ids must not repeat within a
 * test. The index helper chooses between a fresh index and a resume. The read helper wraps the
 * call-then-fetch pattern. The tests then check what the local catalog holds and how it resumes,
 * publishes, cancels, searches, hides and clears.
 */
package tv.pelvara

import android.util.Base64
import java.io.File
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
import tv.pelvara.stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
class ProviderIndexTest {
  @get:Rule val folder = TemporaryFolder()
  /**
   * The provider folder is made on first use, after the TemporaryFolder rule has set up its root;
   * provider and app are lazy for the same reason.
   */
  private val data by lazy { providerData(folder.newFolder("provider")) }
  private val provider by lazy { ProviderServer(data) }
  private val app by lazy { AppHarness() }
  /**
   * Scope under which the default account's catalog is stored; other scope strings keep separate
   * datasets apart.
   */
  private val scope = "p0000000a"

  @After fun stop() = provider.close()

  /**
   * A positive resumeFrom selects resumeCatalogSection, which carries on from that row index; zero
   * or less starts a full index. The result for rid is awaited for up to 30_000 ms.
   */
  private fun index(section: String, rid: String, user: String = "ana", scope: String = this.scope, resumeFrom: Int = 0): JSONObject {
    if (resumeFrom > 0) app.page.resumeCatalogSection(provider.url, user, "pw", scope, section, resumeFrom, rid)
    else app.page.indexCatalogSection(provider.url, user, "pw", scope, section, rid)
    return app.result(rid, 30_000)
  }

  /**
   * Runs call with rid, then returns the result posted under that same id, so call must only start
   * the request and not consume its answer.
   */
  private fun read(rid: String, call: (String) -> Unit): JSONObject = call(rid).let { app.result(rid) }

  /**
   * Collects the "name" of every row in the result's "rows" array, in row order.
   */
  private fun names(result: JSONObject) = result.getJSONArray("rows").let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).getString("name") } }

  @Test
  fun indexFillsTheLocalCatalogWithProgress() {
    // Live from the M3U: short, so the category rebuild is tried and the playlist kept.
    index("live", "x1").let {
      assertEquals("m3u_partial_preserved", it.getString("source"))
      assertEquals(3, it.getInt("indexed"))
    }
    // At least one progress call for x1 must name the "categories" step at argument 6, showing the
    // category rebuild was attempted.
    assertTrue(app.calls("__pelvaraNativeCatalogProgress").any { it[0] == "x1" && it[6] == "categories" })
    val live = read("w1") { app.page.readCacheWindow(scope, "live", "", "", 0, 10, it) }
    assertEquals(listOf("News One", "Sport Two", "News Three"), names(live))
    // "News" is category 1's name in providerData, the category of News One.
    assertEquals("News", live.getJSONArray("rows").getJSONObject(0).getString("group_name"))
    // No M3U for this account: player_api list, then the category sweep and the M3U enrichment.
    provider.requests.clear()
    // Account "tv" lists allowed_output_formats ["m3u8"] in providerData, and it is indexed under
    // its own scope so the first account's live rows stay untouched.
    index("live", "x2", "tv", "p0000000b").let {
      assertEquals("player_api", it.getString("source"))
      assertEquals(3, it.getInt("indexed"))
    }
    // requests was cleared above, so this counts only this run: one full list plus one request for
    // each of the two live categories (News, Sports) gives 3.
    assertEquals(3, provider.requests.count { it.endsWith("get_live_streams") })
    assertEquals(2, provider.requests.count { it == "/get.php" })
    // Movies and series from player_api, with progress along the way.
    assertEquals(260, index("movies", "x3").getInt("indexed"))
    assertTrue(app.calls("__pelvaraNativeCatalogProgress").count { it[0] == "x3" && it[1] == "movies" } >= 1)
    // providerData has one series. Account "old" has status Expired and is refused, and the
    // "radio" section answers "disabled".
    assertEquals(1, index("series", "x4").getInt("indexed"))
    assertEquals("invalid_login", index("series", "x5", "old").getString("error"))
    assertEquals("disabled", index("radio", "x6").getString("error"))
  }

  @Test
  fun resumeGoesOnAfterTheRowsWrittenAndRefusesAShiftedList() {
    assertEquals(260, index("movies", "r1").getInt("indexed"))
    // The rows already written are kept: a title changed before row 200 stays as first read.
    val movies = File(data, "streams.json")
    // Renames Movie 1 in the served file; resuming from 200 reads again only rows from index 200
    // on, so row 0 keeps its first title.
    movies.writeText(movies.readText().replace("\"Movie 1\"", "\"Renamed\""))
    assertEquals(260, index("movies", "r2", resumeFrom = 200).getInt("indexed"))
    assertEquals(listOf("Movie 1"), names(read("w1") { app.page.readCacheWindow(scope, "movies", "", "", 0, 1, it) }))
    // Puts stream 999 at the front of the vod list, shifting every row by one; the resume sees
    // that the rows before 200 no longer match, answers resume_mismatch, and the 260 stored rows
    // are left as they were.
    movies.writeText(movies.readText().replace("\"vod\":[", "\"vod\":[{\"stream_id\":999,\"name\":\"New\",\"category_id\":\"10\"},"))
    assertEquals("resume_mismatch", index("movies", "r3", resumeFrom = 200).getString("error"))
    read("f1") { app.page.getCacheFreshness(scope, "movies", it) }.let { assertEquals(260, it.getInt("rowCount")) }
  }

  @Test
  fun publishMovesAStagedScopeLiveAndCancelStopsAnIndex() {
    // The "__next" suffix gives a staged scope; publishing moves its movies to the live scope, as
    // rowCount 260 there and 0 in the staged scope show.
    assertEquals(260, index("movies", "s1", scope = "${scope}__next").getInt("indexed"))
    app.page.publishCatalogSection("${scope}__next", scope, "movies", "s2")
    assertEquals(260, app.result("s2").getInt("rowCount"))
    read("s3") { app.page.getCacheFreshness("${scope}__next", "movies", it) }.let { assertEquals(0, it.getInt("rowCount")) }
    // Starts a movie index in its own scope and cancels it at once; after 1.5 s and an idle, no
    // result was posted for s4 and fewer than all 260 rows were stored.
    app.page.indexCatalogSection(provider.url, "ana", "pw", "p0000000c", "movies", "s4")
    app.page.cancelProviderRequest("s4")
    Thread.sleep(1500)
    app.idle()
    assertFalse(app.calls("__pelvaraNativeResult").any { it[0] == "s4" })
    read("s5") { app.page.getCacheFreshness("p0000000c", "movies", it) }.let { assertTrue(it.getInt("rowCount") < 260) }
  }

  @Test
  fun localCatalogReadsSearchesHidesAndClears() {
    index("live", "l1")
    index("movies", "l2")
    index("series", "l3")
    // Category "10" holds the even-numbered movies (10 + n % 2), 130 of the 260, so the first
    // three are Movie 2, 4 and 6.
    read("c1") { app.page.readCacheWindow(scope, "movies", "10", "", 0, 3, it) }.let {
      assertEquals(130, it.getInt("total"))
      assertEquals(listOf("Movie 2", "Movie 4", "Movie 6"), names(it))
    }
    // providerData sets added to now minus n hours, so Movie 1 is the newest and the "added" order
    // starts Movie 1, Movie 2.
    read("c2") { app.page.readCacheWindowSorted(scope, "movies", "", "", 0, 2, "added", it) }.let { assertEquals(listOf("Movie 1", "Movie 2"), names(it)) }
    // "movie 25" matches Movie 25 and Movie 250 to 259, which gives 1 + 10 = 11 titles despite the
    // lowercase query.
    read("c3") { app.page.searchCache(scope, "movies", "movie 25", 0, 20, it) }.let { assertEquals(11, names(it).size) }
    read("c4") { app.page.getCacheCategoryCounts(scope, "movies", it) }.let {
      assertEquals("""[["10",130],["11",130]]""", it.getJSONArray("categories").toString())
      assertEquals(260, it.getInt("recent"))
    }
    // Neighbours of channel number 2, with 1 as the last argument, return all three channels in
    // number order.
    read("c5") { app.page.readCacheNeighbors(scope, "live", "2", 1, it) }.let { assertEquals(listOf("News One", "Sport Two", "News Three"), names(it)) }
    // Hiding category 11 drops the odd-numbered movies and leaves 130; "{}" then clears the hidden
    // set for the reads after it.
    assertTrue(app.page.setHiddenCategories("""{"movies":["11"]}"""))
    read("c6") { app.page.readCacheWindow(scope, "movies", "", "", 0, 1, it) }.let { assertEquals(130, it.getInt("total")) }
    assertTrue(app.page.setHiddenCategories("{}"))
    // Hiding item 1001 (Movie 1) makes Movie 2 the first row; input that is not JSON is refused
    // with false.
    assertTrue(app.page.setUserHidden("""{"movies":{"items":[{"id":"1001","title":"Movie 1"}]}}"""))
    read("c7") { app.page.readCacheWindow(scope, "movies", "", "", 0, 1, it) }.let { assertEquals(listOf("Movie 2"), names(it)) }
    assertFalse(app.page.setUserHidden("not json"))
    read("c8") { app.page.getCatalogHealth(scope, it) }.let {
      assertEquals("", it.getString("broken"))
      assertEquals(260, it.getJSONObject("datasets").getJSONObject("movies").getInt("rows"))
    }
    // Channel number 2 maps to stream 102 and stream 103 to number 3, following num and stream_id
    // in providerData.
    read("c9") { app.page.catalogChannelIdentity(scope, """["2"]""", """["103"]""", it) }.let {
      assertEquals("102", it.getJSONObject("byNumber").getString("2"))
      assertEquals("3", it.getJSONObject("byStream").getString("103"))
    }
    // A page row that is not an object is kept as an empty one, and the page still reads back.
    // Accented capitals are found by a search in lowercase, and hidden by the title's words.
    val mixed = Base64.encodeToString("""["plain",{"stream_id":"9","name":"Élite niño"}]""".toByteArray(), Base64.NO_WRAP)
    // The page is written directly as base64 into a separate scope, away from the indexed rows.
    read("w1") { app.page.writeCachePage("p0000000e", "live", 0, mixed, 1, it) }
    read("w2") { app.page.readCachePage("p0000000e", "live", 0, 5, it) }.let { assertEquals("""[{},{"stream_id":"9","name":"Élite niño"}]""", it.getJSONArray("rows").toString()) }
    read("w3") { app.page.searchCache("p0000000e", "live", "élite", 0, 5, it) }.let { assertEquals(1, it.getJSONArray("rows").length()) }
    assertTrue(app.page.setUserHidden("""{"live":{"items":[{"id":"9","title":"Élite niño"}]}}"""))
    // Hiding by id "9" and title leaves only the empty row that came from "plain".
    read("w4") { app.page.readCacheWindow("p0000000e", "live", "", "", 0, 5, it) }.let { assertEquals("[{}]", it.getJSONArray("rows").toString()) }
    val page = Base64.encodeToString(JSONArray().put(JSONObject().put("name", "Cached")).toString().toByteArray(), Base64.NO_WRAP)
    // Stored with 0 and 3 and the given large value; a read that passes 4 instead of 3 finds no
    // rows.
    read("p1") { app.page.writeCatalogCachePage(scope, "movies", 0, 3, 4_000_000_000_000, page, it) }
    read("p2") { app.page.readCatalogCachePage(scope, "movies", 0, 3, it) }.let { assertEquals("Cached", it.getJSONArray("rows").getJSONObject(0).getString("name")) }
    read("p3") { app.page.readCatalogCachePage(scope, "movies", 0, 4, it) }.let { assertFalse(it.has("rows")) }
    // Removes the single series row. The 263 that follows matches the 3 live and 260 movie rows
    // left in the scope, and the cached movie page is gone afterwards.
    read("d1") { app.page.clearProviderCache(scope, "series", it) }.let { assertEquals(1, it.getInt("removed")) }
    read("d2") { app.page.removeProviderCatalog(scope, it) }.let { assertEquals(263, it.getInt("removed")) }
    read("d3") { app.page.readCatalogCachePage(scope, "movies", 0, 3, it) }.let { assertFalse(it.has("rows")) }
    // "provider-1" is answered with ok false.
    read("d4") { app.page.removeProviderCatalog("provider-1", it) }.let { assertFalse(it.getBoolean("ok")) }
  }
}
