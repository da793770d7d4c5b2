package tv.pelvara

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.InterruptedIOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

private class ProviderDiagnosticBridge(private val context: Context) {
    private class RadioWriteFailedException(cause: Throwable) : Exception(cause)

    private val catalogClient = OkHttpClient()
    private val cache = NativeCatalogCache(context)
    private val activeCalls = ConcurrentHashMap<String, Call>()
    private val cancelledRequests = ConcurrentHashMap.newKeySet<String>()
    private val destroyed = AtomicBoolean(false)

    // Fetches one page of public radio stations, parses it and hands the rows to the cache.
    // Returns the number of rows on the page, or -1 when the page could not be used.
    private fun fetchAndCommitPage(
        host: String,
        offset: Int,
        limit: Int,
        requestId: String,
        cacheKey: String,
        callNumber: Int,
        cachedAt: Long,
        executor: ExecutorService,
        pendingWrite: Ref.ObjectRef<Future<*>?>,
    ): Int {
        val pageUrl = "$host/json/stations?order=name&reverse=false&offset=$offset&limit=$limit"
            .toHttpUrlOrNull() ?: run {
                Log.w("RADIOSYNC", "$host produced an invalid page URL")
                return -1
            }
        val request = Request.Builder()
            .url(pageUrl)
            .header("User-Agent", "PELVARA/0.3 AndroidTV contact=pelvara")
            .header("Accept", "application/json")
            .get()
            .build()
        val call = catalogClient.newCall(request)
        val pageKey = "$requestId-public-radio-page-$offset"
        /**
         * Registration and the cancelled/destroyed check share the lock, so a cancel that runs
         * after this block can find the call in activeCalls.
         */
        synchronized(this) {
            // Cancelling here means no request is sent for a request already cancelled or a
            // destroyed bridge.
            if (destroyed.get() || requestId in cancelledRequests) {
                call.cancel()
                throw InterruptedIOException("Provider request was cancelled.")
            }
            activeCalls[pageKey] = call
        }
        val pageChannels = JSONArray()
        var lineNo = offset
        val tStart = System.nanoTime()
        try {
            call.execute().use { response: Response ->
                val tResponse = System.nanoTime()
                // A non-2xx HTTP response does not throw from execute(), so the
                // `use` block closes it normally and we fail soft here too.
                if (!response.isSuccessful) {
                    Log.w("RADIOSYNC", "$host page offset=$offset -> HTTP ${response.code}")
                    return -1
                }
                val body = response.body ?: run {
                    Log.w("RADIOSYNC", "$host page offset=$offset had no body")
                    return -1
                }
                body.charStream().use { characters ->
                    JsonReader(characters).use { reader ->
                        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                            Log.w("RADIOSYNC", "$host page offset=$offset was not a JSON array (peek=${reader.peek()})")
                            return -1
                        }
                        // Rows are numbered from offset + 1, so page numbers continue across
                        // pages; skipped or rejected entries use no number, so a page of 50
                        // starting at offset 100 with two rejects yields R101 to R148.
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Checked per element so a cancel or destroy stops parsing mid-page
                            // instead of after the whole body is read.
                            ensureRequestActive(requestId)
                            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                                reader.skipValue()
                                continue
                            }
                            var stationUuid = ""
                            var title = ""
                            var rawCountry = ""
                            var rawCountryCode = ""
                            var streamUrl = ""
                            var tags = ""
                            var iconUrl = ""
                            var state = ""
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "stationuuid" -> stationUuid = nextText(reader, 128)
                                    "name" -> title = nextText(reader, 256)
                                    "url_resolved" -> streamUrl = nextText(reader, 2_048)
                                    // "url" is only used when no resolved URL has been read yet
                                    "url" -> nextText(reader, 2_048).let { if (streamUrl.isBlank()) streamUrl = it }
                                    "favicon" -> iconUrl = nextText(reader, 2_048)
                                    "tags" -> tags = nextText(reader, 256)
                                    "country" -> rawCountry = nextText(reader, 128)
                                    "countrycode" -> rawCountryCode = nextText(reader, 8)
                                    "state" -> state = nextText(reader, 128)
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // A row needs an id, a name and a stream URL that parses as HTTP(S);
                            // anything else is dropped silently.
                            if (stationUuid.isBlank() || title.isBlank() || streamUrl.toHttpUrlOrNull() == null) continue
                            val code = rawCountryCode.trim().uppercase(Locale.ROOT)
                            // Only a two-letter code is looked up; an unknown code that yields a
                            // blank display name falls through to the raw country text.
                            val displayCountry = if (code.length == 2) {
                                Locale("", code).displayCountry.takeIf { it.isNotBlank() }
                            } else null
                            // Fallback order is display name, raw country, the code itself, then
                            // "Worldwide", so category_id is never blank.
                            val resolvedCountry = displayCountry ?: rawCountry.ifBlank { code }.ifBlank { "Worldwide" }
                            pageChannels.put(
                                JSONObject()
                                    .put("stream_id", stationUuid)
                                    .put("num", "R${++lineNo}")
                                    .put("name", title)
                                    .put("stream_icon", iconUrl)
                                    .put("category_id", resolvedCountry)
                                    .put("group_name", resolvedCountry)
                                    .put("epg_channel_id", "")
                                    .put("stream_type", "radio")
                                    .put("stream_url", streamUrl)
                                    .put("radio_tags", tags)
                                    .put("radio_country", resolvedCountry)
                                    .put("radio_state", state)
                            )
                        }
                        reader.endArray()
                    }
                }
                val tParse = System.nanoTime()
                // Wait until the previous page's write has finished, then schedule
                // this page's write without waiting for it.
                awaitRadioWrite(pendingWrite)
                val pageRowCount = pageChannels.length()
                if (pageRowCount > 0) {
                    // The write runs on the executor while the next page is fetched; pageChannels
                    // is not touched again here after submission.
                    pendingWrite.element = executor.submit {
                        cache.writePageBulk(
                            cacheKey = cacheKey,
                            streamType = "radio",
                            pageOffset = offset,
                            channels = pageChannels,
                            cachedAt = cachedAt,
                        )
                    }
                }
                val tWrite = System.nanoTime()
                // Nanosecond differences are divided by 1,000,000 to give whole milliseconds,
                // truncating; 2,500,000 ns logs as 2.
                val networkMs = (tResponse - tStart) / 1_000_000
                val parseMs = (tParse - tResponse) / 1_000_000
                // This measures only the wait for the previous write plus scheduling, not this
                // page's own write.
                val writeMs = (tWrite - tParse) / 1_000_000
                Log.d(
                    "RADIOSYNC",
                    "call#$callNumber page host=$host offset=$offset rows=$pageRowCount " +
                        "networkMs=$networkMs parseMs=$parseMs writeMs=$writeMs " +
                        "payloadBytes=${body.contentLength()}",
                )
                // Counts only accepted rows, so a page of entirely rejected rows returns 0 rather
                // than -1.
                return pageChannels.length()
            }
        } catch (error: RadioWriteFailedException) {
            // A failed page write is rethrown instead of being treated as a failed page.
            throw error
        } catch (error: Exception) {
            Log.w("RADIOSYNC", "$host page offset=$offset threw: ${error::class.java.simpleName}: ${error.message}")
            return -1
        } finally {
            // The page key is removed whether the page succeeded, failed or was cancelled, so
            // activeCalls holds only calls still in flight.
            synchronized(this) {
                activeCalls.remove(pageKey)
            }
        }
    }

}
