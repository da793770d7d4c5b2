package tv.pelvara

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

// This file is one excerpt of the ProviderDiagnosticBridge class. It holds the radio catalog
// indexing path: fetching radio rows from the provider, normalising them, writing them to the
// cache in pages, and swapping the staged radio data into the live set. Members declared in
// other excerpts that this code uses:
//   fun indexPublicRadioCatalogAwaitRadioWrite(ref: Ref.ObjectRef<Future<*>>)
//   fun indexCatalogSectionFrom(serverUrl: String, username: String, password: String, providerScope: String, section: String, resumeFrom: Int, requestId: String)
//   fun readCategoryArray(reader: JsonReader): JSONArray
//   fun readAllowlistedObject(reader: JsonReader, fields: Set<String>): JSONObject?
//   fun clearJsonArray(array: JSONArray)
//   fun ensureRequestActive(requestId: String)
//   class RadioIndexResult(rowCount: Int, complete: Boolean)
//   fun withPlayerApiReader(...)
class ProviderDiagnosticBridge(private val cache: NativeCatalogCache) {

    // Reads a string or number value cut to maxChars; any other value is skipped and read as "".
    private fun indexPublicRadioCatalogNextText(reader: JsonReader, maxChars: Int): String {
        // A JSON null reads as "" rather than failing the row.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return ""
        }
        return when (reader.peek()) {
            // Numbers are read as their text form, so numeric and string ids compare alike.
            JsonToken.NUMBER, JsonToken.STRING -> reader.nextString().take(maxChars)
            else -> {
                reader.skipValue()
                ""
            }
        }
    }

    // Swaps the staged radio rows into the live set only when staging holds at least as many rows.
    private fun indexPublicRadioCatalogFinishAndSwap(
        liveRowCount: Int,
        callNumber: Int,
        providerScope: String,
        stagingScope: String,
        pendingWrite: Ref.ObjectRef<Future<*>>,
        stagedRowCount: Int,
        complete: Boolean,
    ): RadioIndexResult {
        // The pending page write is awaited first so the swap sees every staged page.
        indexPublicRadioCatalogAwaitRadioWrite(pendingWrite)
        // With nothing staged, the live count is reported unchanged and no swap is attempted.
        if (stagedRowCount <= 0) return RadioIndexResult(liveRowCount, complete)
        // A smaller staging set is never swapped in, so a partial or failed fetch cannot shrink
        // the live radio data. Equal counts do swap.
        if (stagedRowCount < liveRowCount) {
            Log.d(
                "RADIOSYNC",
                "call#$callNumber staged rowCount=$stagedRowCount < live rowCount=$liveRowCount \u2014 not swapping",
            )
            return RadioIndexResult(liveRowCount, complete)
        }
        return try {
            val rowCount = cache.replaceDatasetFromScope(providerScope, stagingScope, "radio")
                .optInt("rowCount", stagedRowCount)
            Log.d(
                "RADIOSYNC",
                "call#$callNumber swapped staging into live: rowCount=$rowCount (was $liveRowCount) complete=$complete",
            )
            RadioIndexResult(rowCount, complete)
        } catch (e: Exception) {
            Log.w(
                "RADIOSYNC",
                "call#$callNumber atomic swap threw: ${e.javaClass.simpleName}: ${e.message}",
            )
            // On a failed swap the live count is reported as before; complete is passed through
            // unchanged either way.
            RadioIndexResult(liveRowCount, complete)
        }
    }

    private fun indexDedicatedRadioCatalog(
        server: HttpUrl,
        username: String,
        password: String,
        providerScope: String,
        requestId: String,
        updatedAt: Long,
    ): Int {
        val radioFields = setOf(
            "stream_id",
            "radio_id",
            "id",
            "station_id",
            "num",
            "name",
            "stream_icon",
            "cover",
            "category_id",
            "category_name",
            "epg_channel_id",
            "stream_type",
            "stream_url",
            "url",
        )
        val rows = ArrayList<JSONObject>()
        val seenStreamIds = HashSet<String>()
        var selectedAction: String? = null
        fun collect(action: String, categoryId: String? = null): Boolean {
            try {
                withPlayerApiReader(
                    server, username, password, action, requestId,
                    cacheKey = "radio-$action-${categoryId.orEmpty()}",
                    query = categoryId?.let { mapOf("category_id" to it) }.orEmpty(),
                ) { reader ->
                    fun addRadioRow() {
                        val row = readAllowlistedObject(reader, radioFields) ?: return
                        // The first non-blank of stream_id, radio_id, id and station_id becomes
                        // the canonical stream_id.
                        val id = row.optString("stream_id").trim().ifBlank {
                            row.optString("radio_id").trim().ifBlank {
                                row.optString("id").trim().ifBlank { row.optString("station_id").trim() }
                            }
                        }
                        // Rows without any usable id, and repeats of an id already seen, are
                        // dropped. The set is shared across every category pass, so a station
                        // listed in several categories is kept once.
                        if (id.isBlank() || !seenStreamIds.add(id)) return
                        row.put("stream_id", id)
                        row.put("stream_type", "radio")
                        if (row.optString("stream_icon").isBlank()) row.put("stream_icon", row.optString("cover"))
                        if (row.optString("stream_url").isBlank()) row.put("stream_url", row.optString("url"))
                        rows.add(row)
                    }
                    when (reader.peek()) {
                        JsonToken.BEGIN_ARRAY -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                ensureRequestActive(requestId)
                                addRadioRow()
                            }
                            reader.endArray()
                        }
                        JsonToken.BEGIN_OBJECT -> {
                            reader.beginObject()
                            while (reader.hasNext()) {
                                // A wrapped response may hold its rows under any of these keys.
                                // Every matching array is read, and all other values are skipped.
                                if (reader.nextName() in setOf("radios", "radio", "streams", "channels", "data") &&
                                    reader.peek() == JsonToken.BEGIN_ARRAY
                                ) {
                                    reader.beginArray()
                                    while (reader.hasNext()) {
                                        ensureRequestActive(requestId)
                                        addRadioRow()
                                    }
                                    reader.endArray()
                                } else {
                                    reader.skipValue()
                                }
                            }
                            reader.endObject()
                        }
                        else -> reader.skipValue()
                    }
                }
                // True only means the response was parsed; it may have produced no rows.
                return true
            } catch (ignored: Exception) {
                return false
            }
        }
        // The actions are tried in order. The first one that parses and yields rows is kept; a
        // failed or empty attempt has its partial rows and ids cleared so the next action starts
        // fresh.
        for (action in listOf("get_radios", "get_radio_streams", "get_radio", "get_live_radios")) {
            if (collect(action) && rows.isNotEmpty()) {
                selectedAction = action
                break
            }
            rows.clear()
            seenStreamIds.clear()
        }
        // Category passes reuse the chosen action with a category_id filter, adding rows the
        // unfiltered call did not return. A failing category call is ignored through collect's own
        // catch.
        selectedAction?.let { action ->
            try {
                // The first category action that returns a non-empty array wins. Because the
                // sequence is lazy, the second action is requested only when the first fails or is
                // empty.
                val categories = listOf("get_radio_categories", "get_radios_categories")
                    .asSequence()
                    .mapNotNull { categoryAction ->
                        try {
                            withPlayerApiReader(
                                server, username, password, categoryAction,
                                requestId, "radio-categories",
                            ) { categoryReader -> readCategoryArray(categoryReader) }.takeIf { it.length() > 0 }
                        } catch (ignored: Exception) {
                            null
                        }
                    }
                    .firstOrNull()
                    ?: JSONArray()
                for (index in 0 until categories.length()) {
                    val categoryId = categories.optJSONObject(index)?.optString("category_id").orEmpty()
                    if (categoryId.isNotBlank()) collect(action, categoryId)
                }
            } catch (ignored: Exception) {
                // Rows collected so far are still written below.
            }
        }
        if (rows.isEmpty()) return 0
        // Clearing happens only after at least one row was collected, so a provider that returns
        // nothing leaves the cached radio data in place.
        cache.clear(providerScope, "radio")
        var offset = 0
        val page = JSONArray()
        var pageBytes = 2
        fun flushPage() {
            if (page.length() == 0) return
            val pageText = page.toString()
            val pageBytesText = pageText.toByteArray()
            cache.writePage(
                providerScope, "radio", offset,
                Base64.encodeToString(pageBytesText, Base64.NO_WRAP),
                updatedAt,
            )
            // Offset advances by row count, not bytes, so each page is stored under the index of
            // its first row and the final offset equals the rows written.
            offset += page.length()
            clearJsonArray(page)
            // Reset to the bracket pair of an empty array.
            pageBytes = 2
        }
        rows.forEach { row ->
            // A row too large to fit in a page on its own is skipped.
            val rowBytes = row.toString().toByteArray().size
            // Each page is a JSON array, so "[" and "]" cost 2 bytes; a row whose text is over
            // 47998 bytes can never fit under the 48000-byte page limit.
            if (rowBytes + 2 > 48000) return@forEach
            // Cost of adding this row, counting the comma needed when the page already holds a
            // row.
            val additionalBytes = rowBytes + if (page.length() > 0) 1 else 0
            // Flushes before adding once the page holds 200 rows or the row would push it past
            // 48000 bytes. An empty page always takes the row, so no page is ever written empty.
            if (
                page.length() > 0 &&
                (
                    page.length() >= 200 ||
                        pageBytes + additionalBytes > 48000
                    )
            ) {
                flushPage()
            }
            page.put(row)
            // Counts the comma before every row but the first. For example, rows of 100 and 50
            // bytes give 2 + 100 + 1 + 50 = 153, which is the length of page.toString() in bytes.
            pageBytes += rowBytes + if (page.length() > 1) 1 else 0
        }
        flushPage()
        return offset
    }

    @JavascriptInterface
    fun indexCatalogSection(
        serverUrl: String,
        username: String,
        password: String,
        providerScope: String,
        section: String,
        requestId: String,
    ) {
        // Starts the section from row 0; resumeCatalogSection takes the same path from a given
        // row.
        indexCatalogSectionFrom(serverUrl, username, password, providerScope, section, 0, requestId)
    }

    @JavascriptInterface
    fun resumeCatalogSection(
        serverUrl: String,
        username: String,
        password: String,
        providerScope: String,
        section: String,
        resumeFrom: Int,
        requestId: String,
    ) {
        indexCatalogSectionFrom(serverUrl, username, password, providerScope, section, resumeFrom, requestId)
    }

}
