package tv.pelvara

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.InterruptedIOException
import java.net.InetAddress
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray

class ProviderDiagnosticBridge(
    private val catalogClient: OkHttpClient,
    private val cache: NativeCatalogCache
) {
    companion object {
        private fun appendPlaylistEnrichmentAttr(
            memo: MutableMap<String, Regex>,
            extinf: String,
            key: String
        ): String {
            // The key is regex-escaped and must sit at the start or after whitespace, so asking
            // for "id" does not match inside "tvg-id". Each compiled pattern is memoized per key.
            val re = memo.getOrPut(key) { Regex("""(?:^|\s)${Regex.escape(key)}="([^"]*)"""") }
            // A missing attribute and an empty quoted value both come back as an empty string,
            // never null.
            return re.find(extinf)?.groupValues?.getOrNull(1).orEmpty().trim()
        }

        private fun appendPlaylistEnrichmentFlush(
            bridge: ProviderDiagnosticBridge,
            providerScope: String,
            playlistUpdatedAt: Long,
            kind: String,
            page: JSONArray,
            committed: Int
        ) {
            // An empty page is never written, so no cache page exists with zero rows.
            if (page.length() == 0) return
            // Pages are stored as base64-encoded JSON.
            val encodedPayload = Base64.encodeToString(
                page.toString().toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP
            )
            bridge.cache.writePage(
                providerScope,
                kind,
                committed,
                encodedPayload,
                playlistUpdatedAt
            )
            // The same array is reused for the next page, so it must be emptied only after
            // writePage has received its encoded copy.
            bridge.clearJsonArray(page)
        }

        private fun indexPublicRadioCatalogStationTarget(
            bridge: ProviderDiagnosticBridge,
            host: String
        ): Int {
            return try {
                // Every failure path, including an unparsable URL, yields the 50,000 cap, so the
                // caller always gets a usable progress denominator.
                val statsUrl = "$host/json/stats".toHttpUrlOrNull() ?: return 50_000
                val request = Request.Builder()
                    .url(statsUrl)
                    .header("User-Agent", "PELVARA/0.3 AndroidTV contact=pelvara")
                    .header("Accept", "application/json")
                    .get()
                    .build()
                bridge.catalogClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w("RADIOSYNC", "stationTarget $host -> HTTP ${response.code}")
                        return 50_000
                    }
                    val body = response.body ?: return 50_000
                    // Reads the `stations` count from the stats response; falls back to 50,000
                    // when it is missing or unreadable, and never targets more than that.
                    val parsed = JsonReader(body.charStream()).use { reader ->
                        var stations = 50_000
                        // A top-level value that is not an object leaves the default in place
                        // instead of failing.
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject()
                            while (reader.hasNext()) {
                                if (reader.nextName() == "stations") {
                                    when (reader.peek()) {
                                        JsonToken.NUMBER -> stations = reader.nextInt()
                                        // A numeric string is accepted; any other string falls
                                        // back to 50,000.
                                        JsonToken.STRING -> stations = reader.nextString().toIntOrNull() ?: 50_000
                                        else -> {
                                            reader.skipValue()
                                            stations = 50_000
                                        }
                                    }
                                } else {
                                    reader.skipValue()
                                }
                            }
                            reader.endObject()
                        }
                        stations
                    }
                    // Clamping to at least 1 keeps the progress division in the caller from
                    // dividing by zero or going negative; for example, a reported 120,000 becomes
                    // 50,000.
                    parsed.coerceIn(1, 50_000)
                }
            } catch (error: Exception) {
                Log.w("RADIOSYNC", "stationTarget $host threw: ${error.javaClass.simpleName}: ${error.message}")
                50_000
            }
        }

        /**
         * The reference is cleared before waiting, so a failed write is reported once and a second
         * call returns at once.
         */
        private fun indexPublicRadioCatalogAwaitRadioWrite(writeFuture: Ref.ObjectRef<Future<*>?>) {
            val future = writeFuture.element ?: return
            writeFuture.element = null
            try {
                future.get()
            } catch (error: ExecutionException) {
                // The writer's own failure is unwrapped so callers see the real cause under a
                // distinct type.
                throw RadioWriteFailedException(error.cause ?: error)
            }
        }
    }

    @Throws(InterruptedIOException::class, RadioWriteFailedException::class)
    private fun indexPublicRadioCatalog(
        providerScope: String,
        requestId: String,
        updatedAt: Long,
        callNumber: Int
    ): RadioIndexResult {
        val maxWorkMs = 25L * 60_000L
        val deadline = System.currentTimeMillis() + maxWorkMs
        // Rows are fetched into a separate staging scope, and the live scope is touched only by
        // the finish-and-swap step.
        val stagingScope = "${providerScope}__radio_staging"
        val discoveredHosts = try {
            val resolver = InetAddress.getAllByName("all.api.radio-browser.info")
                .mapNotNull { addr ->
                    val name = addr.canonicalHostName
                    // Only reverse-resolved names under the API domain are kept, so a bare IP or a
                    // foreign name never becomes a host.
                    if (name.endsWith(".api.radio-browser.info")) "https://$name" else null
                }
                .distinct()
            resolver
        } catch (error: Exception) {
            Log.w("RADIOSYNC", "DNS discovery for all.api.radio-browser.info failed: ${error.javaClass.simpleName}: ${error.message}")
            emptyList()
        }
        Log.d("RADIOSYNC", "discoveredHosts=$discoveredHosts")
        // The fixed mirrors follow the discovered ones; distinct() drops any mirror DNS already
        // found.
        val hosts = (discoveredHosts + listOf(
            "https://de1.api.radio-browser.info",
            "https://de2.api.radio-browser.info",
            "https://nl1.api.radio-browser.info",
            "https://fi1.api.radio-browser.info"
        )).distinct()
        // The staged row count is the resume offset, so a later call continues where an earlier
        // one stopped rather than refetching from zero.
        val resumedFromOffset = try { cache.freshness(stagingScope, "radio").optInt("rowCount", 0) } catch (error: Exception) {
            Log.w("RADIOSYNC", "cache.freshness threw before resume check: ${error.javaClass.simpleName}: ${error.message}")
            0
        }
        val liveRowCount = try { cache.freshness(providerScope, "radio").optInt("rowCount", 0) } catch (error: Exception) { 0 }
        Log.d("RADIOSYNC", "call#$callNumber resuming from staged rowCount=$resumedFromOffset (live rowCount=$liveRowCount)")
        // One writer thread keeps page writes in order while the next page is fetched; the finally
        // block shuts it down on every exit, including thrown errors.
        val writerExecutor = Executors.newSingleThreadExecutor()
        val writeFuture = Ref.ObjectRef<java.util.concurrent.Future<*>?>()
        try {
        var committed = resumedFromOffset
        var stationTarget = 50_000
        var stationTargetReady = false
        for (host in hosts) {
            // The target is asked only of the first host tried, even if that host later fails.
            if (!stationTargetReady) {
                stationTarget = indexPublicRadioCatalogStationTarget(this, host)
                stationTargetReady = true
            }
            while (true) {
                // The hard cap of 50,000 rows is checked before each fetch, so a resumed run
                // already at the cap finishes without any network call.
                if (committed >= 50_000) {
                    deliverCatalogProgress(requestId, "radio", 100, 100, committed, null, 0.75)
                    return indexPublicRadioCatalogFinishAndSwap(
                        liveRowCount,
                        callNumber,
                        this,
                        stagingScope,
                        providerScope,
                        writeFuture,
                        committed,
                        true
                    )
                }
                ensureRequestActive(requestId)
                // Hitting the deadline passes false to the swap step, the same as exhausting every
                // host, while reaching the cap or the end of the catalog passes true.
                if (System.currentTimeMillis() >= deadline) {
                    Log.w("RADIOSYNC", "call#$callNumber hit its ${maxWorkMs}ms deadline at offset=$committed — stopping cleanly")
                    deliverCatalogProgress(requestId, "radio", 100, 100, committed, null, 0.75)
                    return indexPublicRadioCatalogFinishAndSwap(
                        liveRowCount,
                        callNumber,
                        this,
                        stagingScope,
                        providerScope,
                        writeFuture,
                        committed,
                        false
                    )
                }
                // A negative count means the host failed; zero means it reached the end of the catalog.
                val pageSize = 2000
                val added = indexPublicRadioCatalogFetchAndCommitPage(pageSize, this, requestId, writeFuture, writerExecutor, callNumber, stagingScope, updatedAt, host, committed)
                // On a failed host, the committed offset carries over, so the next host resumes at
                // the same offset instead of restarting.
                if (added < 0) {
                    Log.w("RADIOSYNC", "$host failed at offset=$committed — trying next host, keeping $committed committed rows")
                    break
                }
                if (added == 0) {
                    Log.d("RADIOSYNC", "$host reported end of catalog at offset=$committed")
                    deliverCatalogProgress(requestId, "radio", 100, 100, committed, null, 0.75)
                    return indexPublicRadioCatalogFinishAndSwap(
                        liveRowCount,
                        callNumber,
                        this,
                        stagingScope,
                        providerScope,
                        writeFuture,
                        committed,
                        true
                    )
                }
                committed += added
                // Fetch progress fills the first 75% of the bar; for example, 25,000 of a 50,000
                // target reports 0.375.
                deliverCatalogProgress(requestId, "radio", committed.coerceAtMost(stationTarget), stationTarget, committed, null, (committed.toDouble() / stationTarget).coerceAtMost(1.0) * 0.75)
            }
        }
        // Reached only after every host has broken out on failure.
        Log.w("RADIOSYNC", "all hosts exhausted at offset=$committed — leaving committed rows in place")
        return indexPublicRadioCatalogFinishAndSwap(
            liveRowCount,
            callNumber,
            this,
            stagingScope,
            providerScope,
            writeFuture,
            committed,
            false
        )
        } finally {
            writerExecutor.shutdown()
        }
    }

    private class RadioWriteFailedException(cause: Throwable) : Exception(cause)

}
