package tv.pelvara

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlin.text.Regex
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal class ProviderDiagnosticBridge(
    private val catalogClient: OkHttpClient,
    private val activeCalls: ConcurrentHashMap<String, Call>,
    private val cache: NativeCatalogCache
) {
    // Streams the provider's M3U playlist and merges its entries into the catalog cache.
    // Returns the live and radio counts reached, also when the pass fails part way.
    private fun appendPlaylistEnrichment(
        server: HttpUrl,
        username: String,
        password: String,
        providerScope: String,
        requestId: String,
        startLiveIndex: Int,
        seenStreamIds: MutableSet<String>,
        refreshedAt: Long
    ): Pair<Int, Int> {
        val request = Request.Builder()
            .url(
                buildEndpointUrl(server, "get.php")
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .addQueryParameter("type", "m3u_plus")
                    .addQueryParameter("output", "ts")
                    .build()
            )
            .header("User-Agent", "Mozilla/5.0 PelvaraTV-Android/0.2")
            .header("Accept", "audio/x-mpegurl, application/x-mpegURL, text/plain, */*")
            .get()
            .build()
        val call = catalogClient.newCall(request)
        // A separate id keeps this call apart from the main request's entry in activeCalls.
        val enrichmentRequestId = "$requestId-m3u-enrichment"
        // The call is registered under the same lock used for removal, so it can be cancelled by
        // its derived id while running. It is always removed in finally.
        synchronized(this) {
            activeCalls[enrichmentRequestId] = call
        }
        // Live numbering continues from startLiveIndex, so entries added here follow the ones
        // already in the catalog.
        var liveCount = startLiveIndex
        // Index of the first entry in the pending live batch
        var liveBatchStart = startLiveIndex
        var radioCount = 0
        val liveItems = JSONArray()
        val radioItems = JSONArray()
        val overlays = linkedMapOf<String, JSONObject>()
        // Compiled attribute patterns are reused across lines, keyed by attribute name.
        val attributeCache = HashMap<String, Regex>()
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) return liveCount to radioCount
                val body = response.body ?: return liveCount to radioCount
                val total = body.contentLength()
                val read = object { var value = 0L }
                var lines = 0
                var pendingInfo: String? = null
                BufferedReader(InputStreamReader(ByteCountingInputStream(body.byteStream()) { read.value = it }, body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8), 8192).use { reader ->
                    val header = reader.readLine() ?: return liveCount to radioCount
                    // A body that does not start with #EXTM3U is not treated as a playlist, and
                    // nothing is added.
                    if (!header.trimStart().startsWith("#EXTM3U")) return liveCount to radioCount
                    while (true) {
                        // Checked on every line so a cancelled request stops the stream quickly.
                        // Whatever it throws is caught below, and the counts reached so far are
                        // returned.
                        ensureRequestActive(requestId)
                        val line = reader.readLine() ?: break
                        val value = line.trim()
                        lines += 1
                        if (lines % 500 == 0 && total > 0) {
                            // Maps the share of bytes read onto 0.85 to 1.0 of overall progress,
                            // e.g. half of the body read gives 0.5 * 0.15 + 0.85 = 0.925. It is
                            // reported every 500 lines and only when the body length is known.
                            deliverCatalogProgress(requestId, "live", liveCount, maxOf(liveCount, 1), liveCount, progress = read.value.toDouble() * 0.15 / total + 0.8500000000000001)
                        }
                        when {
                            value.startsWith("#EXTINF:", ignoreCase = true) -> pendingInfo = value
                            // Blank lines, other directives and URL lines with no preceding
                            // #EXTINF leave the state unchanged.
                            value.isEmpty() || value.startsWith("#") || pendingInfo == null -> Unit
                            else -> {
                                val url = value.toHttpUrlOrNull()
                                // Movie and series URLs are dropped. Clearing the pending info
                                // also means a later URL line with no #EXTINF of its own is
                                // ignored.
                                if (url == null || url.encodedPath.lowercase().let { "/movie/" in it || "/series/" in it }) {
                                    pendingInfo = null
                                } else {
                                    val group = appendPlaylistEnrichmentAttr(attributeCache, pendingInfo!!, "group-title")
                                    val declaredType = appendPlaylistEnrichmentAttr(attributeCache, pendingInfo!!, "stream-type")
                                        .ifBlank { appendPlaylistEnrichmentAttr(attributeCache, pendingInfo!!, "type") }
                                    val normalizedGroup = group.trim().lowercase()
                                    val isRadio =
                                        normalizedGroup == "radio" ||
                                            normalizedGroup.startsWith("radio |") ||
                                            normalizedGroup.startsWith("radio -") ||
                                            normalizedGroup.startsWith("radio:") ||
                                            normalizedGroup.endsWith("| radio") ||
                                            normalizedGroup.endsWith("- radio") ||
                                            "/radio/" in url.encodedPath.lowercase() ||
                                            declaredType.equals("radio", ignoreCase = true) ||
                                            declaredType.equals("radio_stream", ignoreCase = true)
                                    // The stream id is the last path segment without its
                                    // extension, e.g. ".../live/u/p/1234.ts" gives "1234". Entries
                                    // with no usable id are skipped.
                                    val sourceId = url.pathSegments.lastOrNull().orEmpty().substringBeforeLast('.')
                                    if (isRadio || sourceId.isBlank()) {
                                        pendingInfo = null
                                    } else {
                                        // The display name is the text after the last comma of the
                                        // #EXTINF line. If that is blank, tvg-name is used, then
                                        // "Station".
                                        val commaIndex = pendingInfo!!.lastIndexOf(',')
                                        val extractedName = if (commaIndex < 0) "" else pendingInfo!!.substring(commaIndex + 1).trim()
                                        val name = extractedName.ifBlank {
                                            appendPlaylistEnrichmentAttr(attributeCache, pendingInfo!!, "tvg-name")
                                        }.ifBlank { "Station" }
                                        val categoryName = group.ifBlank { if (isRadio) "Radio" else "Uncategorized" }
                                        val streamIcon = appendPlaylistEnrichmentAttr(attributeCache, pendingInfo!!, "tvg-logo")
                                        val epgChannelId = appendPlaylistEnrichmentAttr(attributeCache, pendingInfo!!, "tvg-id")
                                        when {
                                            // A stream id seen earlier, whether in this playlist
                                            // or before it, adds no new entry. Only its logo, EPG
                                            // id and group are kept as an overlay, and a later
                                            // duplicate replaces the earlier overlay.
                                            !isRadio && sourceId in seenStreamIds -> {
                                                overlays[sourceId] = JSONObject().put("stream_icon", streamIcon).put("epg_channel_id", epgChannelId).put("group_name", categoryName)
                                            }
                                            isRadio -> {
                                                radioCount += 1
                                                radioItems.put(JSONObject().put("stream_id", sourceId).put("num", "R$radioCount").put("name", name).put("stream_icon", streamIcon).put("category_id", categoryName).put("group_name", categoryName).put("epg_channel_id", epgChannelId).put("stream_type", "radio").put("stream_url", value))
                                                if (radioItems.length() >= 200) appendPlaylistEnrichmentFlush(providerScope, refreshedAt, "radio", radioItems, radioCount - 200)
                                            }
                                            else -> {
                                                seenStreamIds += sourceId
                                                // Records the index of the first entry of a new
                                                // batch, so the flush receives the position where
                                                // that batch begins rather than the current count.
                                                if (liveItems.length() == 0) liveBatchStart = liveCount
                                                liveCount += 1
                                                liveItems.put(JSONObject().put("stream_id", sourceId).put("num", liveCount.toString()).put("name", name).put("stream_icon", streamIcon).put("category_id", categoryName).put("group_name", categoryName).put("epg_channel_id", epgChannelId).put("stream_type", "live").put("stream_url", value))
                                                if (liveItems.length() >= 200) appendPlaylistEnrichmentFlush(providerScope, refreshedAt, "live", liveItems, liveBatchStart)
                                            }
                                        }
                                        pendingInfo = null
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Final flushes run only when the whole stream was read. Early returns and exceptions
            // skip them and also skip the overlay update.
            appendPlaylistEnrichmentFlush(providerScope, refreshedAt, "live", liveItems, liveBatchStart)
            appendPlaylistEnrichmentFlush(providerScope, refreshedAt, "radio", radioItems, radioCount - radioItems.length())
            // Overlays are applied once, after all new entries have been written.
            cache.enrichLiveMetadata(providerScope, overlays, refreshedAt)
        } catch (e: Exception) {
            // Enrichment is best-effort; keep what was collected so far.
        } finally {
            synchronized(this) { activeCalls.remove(enrichmentRequestId) }
        }
        return liveCount to radioCount
    }
}
