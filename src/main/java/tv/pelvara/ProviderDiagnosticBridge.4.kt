package tv.pelvara

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlin.io.use
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ProviderDiagnosticBridge(
    private val context: Context,
    private val catalogClient: OkHttpClient,
    private val activeCalls: ConcurrentHashMap<String, Call>,
    private val cache: NativeCatalogCache,
) {
    private class ProviderPayloadIOException(message: String, cause: Throwable? = null) : IOException(message, cause)

    private class ProviderResponseException(val status: Int, message: String = "Provider API returned HTTP $status.") : Exception(message)

    /**
     * Downloads the provider's M3U playlist to a temporary file, then indexes its live entries in batches.
     * Unless the provider is known to have no live rows, the rows are written to a staging scope that
     * replaces the live dataset at the end.
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class, ProviderResponseException::class)
    private fun indexCredentialPlaylist(server: HttpUrl, username: String, password: String, providerScope: String, requestId: String): JSONObject {
        val stagingScope = "${providerScope}__staging"
        val previousLiveCount = try { cache.freshness(providerScope, "live").optInt("rowCount", 0) } catch (e: Exception) { -1 }
        val previousRadioCount = try { cache.freshness(providerScope, "radio").optInt("rowCount", 0) } catch (e: Exception) { -1 }
        /**
         * Kept at 1 or more so the progress total is never zero, even when the provider had no
         * rows before.
         */
        var expectedCount = previousLiveCount.coerceAtLeast(1)
        /**
         * A failed freshness read gives -1, which still routes rows through staging; only a
         * confirmed count of 0 writes straight into the live scope, since there is nothing to keep
         * visible.
         */
        val effectiveScope = if (previousLiveCount != 0) stagingScope else providerScope
        val url = buildEndpointUrl(server, "get.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .addQueryParameter("type", "m3u_plus")
            .addQueryParameter("output", "ts")
            .build()
        val call = catalogClient.newCall(
            Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 PelvaraTV-Android/0.2")
                .header("Accept", "audio/x-mpegurl, application/x-mpegURL, text/plain, */*")
                .get()
                .build(),
        )
        val activeKey = "${requestId}-playlist-index"
        synchronized(this) { activeCalls[activeKey] = call }
        val startedAt = System.currentTimeMillis()
        /**
         * Staging is emptied before any row is written so leftovers from an earlier aborted run
         * cannot be merged into this dataset.
         */
        cache.clear(stagingScope, "live")
        cache.clear(stagingScope, "radio")
        var count = 0
        var radioCount = 0
        val live = JSONArray()
        val radios = JSONArray()
        val groups = HashMap<String, String>()
        val groupWriter = Executors.newSingleThreadExecutor()
        val writes = ArrayDeque<Future<*>>()
        val values = HashMap<String, String>()
        val tempFile = File(context.cacheDir, "playlist-$requestId.m3u")
        try {
            var downloadedBytes = 0L
            val entryCounter = PlaylistEntryCounter()
            call.execute().use { response ->
                if (!response.isSuccessful) throw ProviderResponseException(response.code, "Provider playlist request failed.")
                val body = response.body ?: throw ProviderResponseException(response.code, "Provider returned an empty playlist.")
                // An unknown length (-1) or a body under 1 KB yields 0, which turns off download
                // progress below.
                val expectedKb = (body.contentLength() / 1024L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                body.byteStream().use { input ->
                    tempFile.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureRequestActive(requestId)
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            entryCounter.feed(buffer, read)
                            downloadedBytes += read.toLong()
                            if (expectedKb > 0) {
                                // The download covers the first 35% of the bar; 512 KB of an
                                // expected 1024 KB gives 0.175.
                                deliverCatalogProgress(requestId, "live", (downloadedBytes / 1024L).toInt().coerceAtMost(expectedKb), expectedKb, 0, "download", fraction = downloadedBytes * 0.35 / (expectedKb * 1024.0))
                            }
                        }
                        entryCounter.finish()
                    }
                }
            }
            // If the counter found no entries, the total falls back to the previous live row
            // count.
            if (entryCounter.count > 0) expectedCount = entryCounter.count
            deliverCatalogProgress(requestId, "live", 0, expectedCount, 0, fraction = indexCredentialPlaylistPlaylistFraction(entryCounter.count, 0))
            tempFile.bufferedReader().use { reader ->
                val header = reader.readLine()
                // A blank or missing first line is treated as a non-M3U reply, not as an empty
                // playlist.
                if (!(header ?: "").trimStart().startsWith("#EXTM3U")) throw ProviderPayloadIOException("Provider did not return an M3U playlist.")
                var pendingExtinf: String? = null
                while (true) {
                    ensureRequestActive(requestId)
                    val rawLine = reader.readLine() ?: break
                    val line = rawLine.trim()
                    if (line.isEmpty()) continue
                    if (line.startsWith("#EXTINF:", ignoreCase = true)) {
                        pendingExtinf = line
                        continue
                    }
                    // A URL line with no preceding #EXTINF is skipped; other # lines between
                    // #EXTINF and its URL leave the pending entry in place.
                    val extinf = pendingExtinf ?: continue
                    if (line.startsWith("#")) continue
                    pendingExtinf = null
                    if (indexCredentialPlaylistIsVodLine(line)) continue
                    val streamUrl = line.toHttpUrlOrNull() ?: continue
                    val path = streamUrl.encodedPath.lowercase(Locale.ROOT)
                    val isRadio = path.contains("/radio/")
                    // Movie, series and radio streams are not indexed from the playlist.
                    if (path.contains("/movie/") || path.contains("/series/") || isRadio) continue
                    val contentType = if (isRadio) "radio" else "live"
                    val index = if (contentType == "radio") radioCount else count
                    val title = run {
                        // The last comma is used because attribute values before the title may
                        // themselves contain commas.
                        val comma = extinf.lastIndexOf(',')
                        val explicit = if (comma >= 0) extinf.substring(comma + 1).trim() else ""
                        explicit.ifBlank { indexCredentialPlaylistAttribute(values, extinf, "tvg-name") }
                            .ifBlank { if (contentType == "radio") "Radio ${index + 1}" else "Channel ${index + 1}" }
                    }
                    val groupTitle = indexCredentialPlaylistAttribute(values, extinf, "group-title").ifBlank { if (contentType == "radio") "Radio" else "Uncategorized" }
                    val logo = indexCredentialPlaylistAttribute(values, extinf, "tvg-logo")
                    val epg = indexCredentialPlaylistAttribute(values, extinf, "tvg-id")
                    val segment = streamUrl.pathSegments.lastOrNull().orEmpty()
                    // "123.ts" gives "123"; a segment with no dot is kept whole.
                    val streamId = segment.substringBeforeLast('.', segment)
                    val displayIndex = if (contentType == "radio") "R${index + 1}" else (index + 1).toString()
                    val item = JSONObject()
                        .put("stream_id", streamId).put("num", displayIndex).put("name", title)
                        .put("stream_icon", logo).put("category_id", groupTitle).put("group_name", groupTitle)
                        .put("epg_channel_id", epg).put("stream_type", contentType).put("stream_url", line)
                    val target = if (contentType == "radio") radios else live
                    target.put(item)
                    if (contentType == "radio") radioCount += 1 else count += 1
                    // Batches hold 200 rows; after a flush the array is expected to be empty so
                    // the next batch starts fresh.
                    if (target.length() >= 200) {
                        // The start offset is the index of the batch's first row: when the 200th
                        // live row (index 199) fills the batch, it starts at 0.
                        indexCredentialPlaylistFlushBatch(this, writes, groupWriter, effectiveScope, startedAt, contentType, target, index - target.length() + 1)
                        deliverCatalogProgress(
                            requestId,
                            "live",
                            count,
                            expectedCount,
                            count,
                            fraction = indexCredentialPlaylistPlaylistFraction(entryCounter.count, count),
                        )
                    }
                }
            }
            // Any remaining partial batch is flushed here; count minus its length gives its first
            // row index, for example 450 rows with 50 pending starts at 400.
            indexCredentialPlaylistFlushBatch(this, writes, groupWriter, effectiveScope, startedAt, "live", live, count - live.length())
            indexCredentialPlaylistFlushBatch(this, writes, groupWriter, effectiveScope, startedAt, "radio", radios, radioCount - radios.length())
            // Every queued write must finish before the swap, or the live dataset could be
            // replaced by an incomplete staging scope.
            while (writes.isNotEmpty()) indexCredentialPlaylistAwaitWrite(writes.removeFirst())
            // The staging scope is promoted only after the whole playlist was read without error;
            // a failure leaves the previous live rows in place.
            if (effectiveScope == stagingScope) {
                cache.replaceDatasetFromScope(stagingScope, providerScope, "live")
            }
        } finally {
            // Shutdown runs on failure too, and the wait gives pending group writes up to 30
            // seconds to finish.
            groupWriter.shutdown()
            groupWriter.awaitTermination(30, TimeUnit.SECONDS)
            // The call is unregistered under the same lock used to register it, so no cancellation
            // can find a call that is no longer active.
            synchronized(this) { activeCalls.remove(activeKey) }
            // The downloaded copy is deleted on every path, so failed runs do not leave playlists
            // in the cache directory.
            tempFile.delete()
        }
        /**
         * radioIndexed reports the radio count cached before this run, with an unreadable value
         * (-1) shown as 0.
         */
        return JSONObject().put("ok", true).put("indexed", count).put("radioIndexed", previousRadioCount.coerceAtLeast(0)).put("source", "m3u")
    }
}
