package tv.pelvara

import android.content.Context
import android.util.Base64
import android.util.JsonToken
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

class ProviderDiagnosticBridge(
) {
    companion object {
        private const val listingsBodyBytes = 256_000
        private const val simpleDataMissingTtlMs = 30 * 60 * 1000L
        private const val guideAuthTtlMs = 10 * 60 * 1000L
    }

    private val context: Context
    private val guideExecutor: ExecutorService
    private val guideSearchExecutor: ExecutorService
    private val cancelledRequests: ConcurrentHashMap.KeySetView<String, Boolean>
    private val destroyed: AtomicBoolean
    private val xmltvGuide: XmltvGuide

    private val guideAuthValidUntil = ConcurrentHashMap<String, Long>()

    private val playerApiGuideMissingUntil = ConcurrentHashMap<String, Long>()

    // Node and character budget for reading a provider JSON payload.
    private class JsonLimit(var nodesRemaining: Int = 1000, var charactersRemaining: Int = 256000)

    private class ProviderResponseException(
        val status: Int,
        message: String = "Provider API returned HTTP $status."
    ) : Exception(message)

    @JavascriptInterface
    fun loadGuideListings(
        serverUrl: String, username: String, password: String,
        streamId: String, epgChannelId: String, listingLimit: Int, requestId: String
    ) {
        if (destroyed.get()) return
        submitRequest(requestId, guideExecutor) {
            // A request cancelled before it starts is dropped here; removing the id also clears
            // its cancel mark.
            if (cancelledRequests.remove(requestId)) return@submitRequest
            try {
                deliverChunked(requestId, try {
                    guideListings(serverUrl, username, password, streamId, epgChannelId, listingLimit, requestId)
                } catch (error: Exception) {
                    val (code, detail) = safeNetworkError(error)
                    JSONObject().put("ok", false).put("error", code).put("detail", detail)
                })
            } finally { cancelledRequests.remove(requestId) }
        }
    }

    private fun guideListings(
        serverUrl: String, username: String, password: String,
        streamId: String, epgChannelId: String, listingLimit: Int, requestId: String
    ): JSONObject {
        val server = parseServer(serverUrl)
        // The NUL separator keeps server and username from running together, so distinct pairs
        // never share a cache key.
        val authKey = "$server\u0000$username"
        val now = System.currentTimeMillis()
        if ((guideAuthValidUntil[authKey]
                ?: 0L) < now
        ) {
            // A provider error leaves the result unknown: neither a login failure nor a confirmed session.
            val activated = try {
                requestAuthActive(server, username, password, requestId, "epg-auth")
            } catch (_: ProviderResponseException) {
                null
            }
            // A definite rejection ends the request before any guide call, so no listings are
            // fetched with rejected credentials.
            if (activated == false)
                return JSONObject().put("ok", false).put(
                    "error",
                    "invalid_login"
                ).put("detail", "Provider authentication is not active.")
            // Only a confirmed session is cached; an unknown result (null) retries authentication
            // on the next request instead of being trusted for ten minutes.
            if (activated == true) guideAuthValidUntil[authKey] = now + guideAuthTtlMs
        }
        // The requested count is clamped to 1..50 for both the Player-API limit and the XMLTV
        // lookup.
        val reliableLimit = listingLimit.coerceIn(1, 50)
        var epgSource = "none"
        var listings: Any? = null
        // A profile whose provider rejected get_short_epg within the last 30 minutes skips the round
        // trip. Only a provider verdict starts that gate, not a network error.
        if (streamId.isNotBlank()) {
            // While the gate is open, listings stays null and the source stays "none", leaving
            // XMLTV as the only source.
            val skipPlayerApi = (playerApiGuideMissingUntil[authKey] ?: 0L) >= now
            try {
                if (!skipPlayerApi) {
                    val listing = try {
                        withPlayerApiReader(
                            server, username, password, "get_short_epg", requestId, "short-epg",
                            mapOf("stream_id" to streamId, "limit" to reliableLimit.toString()),
                            listingsBodyBytes
                        ) { reader -> readLimitedJsonValue(reader, JsonLimit()) }
                        .also { epgSource = "player_api" }
                    } catch (error: Exception) {
                        // Clearing listings before rethrowing keeps a partial value from reaching
                        // the XMLTV reach comparison.
                        listings =
                            null; throw error
                    }
                    // An empty epg_listings from get_short_epg falls back to get_simple_data_table
                    // (best-effort: a throw here keeps the short-epg response).
                    listings = if (listingCount(listing) == 0) try {
                        withPlayerApiReader(
                            server, username, password, "get_simple_data_table", requestId,
                            "simple-epg", mapOf("stream_id" to streamId),
                            listingsBodyBytes
                        ) { reader -> readLimitedJsonValue(reader, JsonLimit()) }
                    } catch (_: Exception) {
                        listing // a failed table read just keeps the empty listing
                    } else listing
                }
            } catch (error: Exception) {
                // A provider that rejects the Player-API guide falls back to XMLTV below; anything else propagates.
                if (error !is ProviderResponseException && error !is ProviderPayloadIOException) throw error
                // Only a provider verdict or a bad payload reaches here; other exceptions were
                // rethrown above, so a network failure never starts the 30-minute gate.
                playerApiGuideMissingUntil[authKey] = now + simpleDataMissingTtlMs
                Log.i("PelvaraGuide", "player_api guide unavailable (${error.message}); using XMLTV for 30 min")
            }
        }
        var guidePending = false
        var guideDownloaded = 0L
        var guideDownloadSize = -1L
        val listedProgrammes = listingsReach(listings)
        // XMLTV is consulted only when the live listings reach less than an hour past now;
        // listingsReach of null presumably yields a value below that threshold, so a skipped or
        // failed Player-API read always reaches this lookup.
        if ((listedProgrammes < now / 1000L + 3600) && epgChannelId.isNotBlank()) {
            val xmltv = buildEndpointUrl(server, "xmltv.php")
                .addQueryParameter("username", username)
                .addQueryParameter("password", password)
                .build()
            val guide = xmltvGuide.lookup(authKey, xmltv, epgChannelId, reliableLimit)
            // Adopt the XMLTV listings whenever they reach further than the live ones.
            if (guide.listings != null && listingsReach(guide.listings) > listedProgrammes) {
                listings = guide.listings
                epgSource = "xmltv"
            }
            // Progress fields are reported even when the live listings are kept, so the page can
            // show a pending XMLTV download.
            guidePending = guide.status == XmltvGuide.Status.LOADING
            guideDownloaded = guide.downloaded
            guideDownloadSize = guide.downloadSize
        }
        // Prepend cached XMLTV programmes that start before the earliest Player-API listing
        // (timestamps in milliseconds are read as seconds).
        if (epgSource == "player_api" && epgChannelId.isNotBlank()) {
            // Despite its name this holds the earliest start among the Player-API programmes, so
            // XMLTV entries strictly before it can be prepended without overlapping.
            val newestKnown = (listings as? JSONObject)?.optJSONArray("epg_listings")
                ?.let { programmes ->
                    (0 until programmes.length()).mapNotNull { index ->
                        programmes.optJSONObject(index)?.optLong("start_timestamp", 0L)
                            ?.let { if (it > 10_000_000_000L) it / 1000L else it }
                            ?.takeIf { it > 0L }
                    }.minOrNull()
                }
            if (newestKnown != null) {
                val earlier = xmltvGuide.earlier(authKey, epgChannelId, newestKnown)
                if (earlier.isNotEmpty()) listings =
                    (listings as? JSONObject)?.let { object_ ->
                        JSONObject().put(
                            "epg_listings",
                            JSONArray().also { merged ->
                                earlier.forEach { merged.put(it) }
                                object_.optJSONArray("epg_listings")?.let { appended ->
                                    for (index in 0 until appended.length()) merged.put(
                                        appended.get(
                                            index
                                        )
                                    )
                                }
                            }
                        )
                    }
            }
        }
        return JSONObject()
            .put("ok", true)
            .put("listings", listings ?: JSONObject().put("epg_listings", JSONArray()))
            .put("source", epgSource)
            .put("pending", guidePending)
            .put("downloadedBytes", guideDownloaded)
            .put("downloadSize", guideDownloadSize)
    }

    private fun listingCount(payload: Any?): Int =
        (payload as? JSONObject)?.optJSONArray("epg_listings")?.length() ?: 0

    // ── Timeshift (catchup) ────────────────────────────────────────────────────
    private class ProviderPayloadIOException(message: String, cause: Throwable? = null) :
        IOException(message, cause)

    @JavascriptInterface
    fun loadCatchupInfo(serverUrl: String, username: String, password: String, requestId: String) {
        if (destroyed.get()) return
        submitRequest(requestId, guideSearchExecutor) {
            // Unlike the other entry points, this path has no finally, so a cancel that arrives
            // while the request is running stays in the set.
            if (cancelledRequests.remove(requestId)) return@submitRequest
            deliverChunked(requestId, try {
                val server = parseServer(serverUrl)
                // The cache file name uses the first 12 bytes (24 hex characters) of a SHA-256 of
                // server and username, so the username itself never appears in the file name.
                val key = MessageDigest.getInstance("SHA-256")
                    .digest("$server\u0000$username".toByteArray(Charsets.UTF_8))
                    .take(12).joinToString("") { "%02x".format(it) }
                val cacheFile = File(context.cacheDir, "catchup-$key.json")
                // A cache file is reused for 24 hours from its last write; an unreadable file is
                // treated as absent and refetched.
                val cached = if (cacheFile.isFile && System.currentTimeMillis() - cacheFile.lastModified() < 24L * 60 * 60 * 1000) {
                    try { JSONObject(cacheFile.readText()) } catch (_: Exception) { null }
                } else null
                // A cached result is delivered as-is, skipping both provider calls.
                if (cached != null) return@submitRequest deliverChunked(requestId, cached)
                // offsetSeconds is time_now (read as UTC) minus timestamp_now, rounded to 15 minutes.
                var offsetSeconds = 0L
                withPlayerApiReader(server, username, password, null, requestId, "catchup-auth") { reader ->
                    var serverNow = 0L
                    var timeNow = ""
                    reader.beginObject()
                    while (reader.hasNext()) {
                        if (reader.nextName() == "server_info" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject()
                            while (reader.hasNext()) {
                                val name = reader.nextName()
                                if (name == "timestamp_now") serverNow = readScalarString(reader)?.toLongOrNull() ?: 0L
                                else if (name == "time_now") timeNow = readScalarString(reader) ?: ""
                                else reader.skipValue()
                            }
                            reader.endObject()
                        } else reader.skipValue()
                    }
                    reader.endObject()
                    // time_now is parsed as UTC so the offset reflects the provider's wall-clock
                    // zone; an unparsable value leaves the offset at zero.
                    val timeNowSeconds = try {
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                            timeZone = java.util.TimeZone.getTimeZone("UTC")
                        }.parse(timeNow)?.time?.div(1000L)
                    } catch (_: Exception) { null }
                    if (timeNowSeconds != null && serverNow > 0L) {
                        // The difference is rounded to the nearest 900 seconds, so a server whose
                        // time_now reads 3,601 s ahead of timestamp_now gives 3,600, and 450 s
                        // rounds to 900.
                        offsetSeconds = ((timeNowSeconds - serverNow).toDouble() / 900.0).roundToLong() * 900L
                    }
                }
                // Archive channels are streams with tv_archive "1": stream_id -> catchup window days.
                val channels = JSONObject()
                withPlayerApiReader(server, username, password, "get_live_streams", requestId, "catchup-list") { reader ->
                    reader.beginArray()
                    while (reader.hasNext()) {
                        var hasArchive = ""
                        var streamId = ""
                        var archiveDays = ""
                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "tv_archive" -> hasArchive = readScalarString(reader) ?: ""
                                "tv_archive_duration" -> archiveDays = readScalarString(reader) ?: ""
                                "stream_id" -> streamId = readScalarString(reader) ?: ""
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        if (hasArchive == "1" && streamId.isNotEmpty()) {
                            // A missing or non-numeric duration counts as one day, and every
                            // window is clamped to 1..14 days.
                            channels.put(streamId, (archiveDays.toIntOrNull() ?: 1).coerceIn(1, 14))
                        }
                    }
                    reader.endArray()
                }
                JSONObject().put("ok", true).put("channels", channels).put("offsetSeconds", offsetSeconds).also {
                    // A failed cache write is ignored; the fresh result is still delivered.
                    try { cacheFile.writeText(it.toString()) } catch (_: Exception) {}
                }
            } catch (error: Exception) {
                val (code, detail) = safeNetworkError(error)
                JSONObject().put("ok", false).put("error", code).put("detail", detail)
            })
        }
    }

    // ── EPG search: returns the query's hits from the XMLTV guide plus the guide's status and
    //    download progress.
    @JavascriptInterface
    fun searchGuideListings(
        serverUrl: String, username: String, password: String,
        query: String, limit: Int, requestId: String
    ) {
        if (destroyed.get()) return
        submitRequest(requestId, guideSearchExecutor) {
            if (cancelledRequests.remove(requestId)) return@submitRequest
            try {
                deliverChunked(
                    requestId,
                    try {
                        val server = parseServer(serverUrl)
                        val xmltv = buildEndpointUrl(server, "xmltv.php")
                            .addQueryParameter("username", username)
                            .addQueryParameter("password", password)
                            .build()
                        val result = xmltvGuide.search(
                            "$server\u0000$username", xmltv, query.take(80),
                            limit.coerceIn(1, 200)
                        )
                        val found = JSONArray()
                        result.found.forEach {
                            found.put(
                                JSONObject().put("channel", it.channel)
                                    .put(
                                        "title", Base64.encodeToString(
                                            it.title.toByteArray(
                                                Charsets.UTF_8
                                            ), Base64.NO_WRAP
                                        )
                                    )
                                    .put("start_timestamp", it.start)
                                    .put("stop_timestamp", it.stop)
                            )
                        }
                        JSONObject().put("ok", true).put("found", found).put("status", result.status.name.lowercase())
                            .put("downloadedBytes", result.downloaded).put("downloadSize", result.downloadSize)
                    } catch (error: Exception) {
                        val (code, detail) = safeNetworkError(error)
                        JSONObject().put("ok", false).put("error", code).put("detail", detail)
                    }
                )
            } finally {
                cancelledRequests.remove(requestId)
            }
        }
    }
}
