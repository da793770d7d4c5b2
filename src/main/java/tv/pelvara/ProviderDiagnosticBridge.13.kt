package tv.pelvara

import android.content.Context
import android.os.StatFs
import android.util.JsonToken
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal class ProviderDiagnosticBridge(
    private val context: Context,
    private val webView: WebView,
    private val storeExecutor: ExecutorService,
    private val destroyed: AtomicBoolean,
    private val cache: NativeCatalogCache
) {
    // Latest stop time (in seconds) among the EPG listings. Listings without any stop
    // time count as unbounded; a missing or empty list reaches nowhere.
    private fun listingsReach(payload: Any?): Long {
        val listings = (payload as? JSONObject)?.optJSONArray("epg_listings") ?: return 0L
        if (listings.length() == 0) return 0L
        var latestStop = 0L
        for (index in 0 until listings.length()) {
            val listing = listings.optJSONObject(index) ?: continue
            // A listing with no stop time reads as 0 and never raises latestStop. If every listing
            // lacks one, the result below becomes Long.MAX_VALUE.
            var stop = listing.optLong("stop_timestamp", 0L)
            // Millisecond timestamps are brought down to seconds.
            if (stop > 10_000_000_000L) stop /= 1000
            if (stop > latestStop) latestStop = stop
        }
        // Zero is reserved for a missing or empty list. A non-empty list with no usable stop time
        // counts as reaching without bound.
        return if (latestStop > 0L) latestStop else Long.MAX_VALUE
    }

    @JavascriptInterface
    fun loadVodInfo(
        serverUrl: String,
        username: String,
        password: String,
        vodId: String,
        requestId: String
    ) {
        submitRequest(requestId) {
            val response = try {
                // The id is checked before any network call; a failure here becomes an ok=false
                // response through the catch below.
                require(vodId.isNotBlank() && vodId.length <= 64) { "Invalid movie id." }
                val info = withPlayerApiReader(
                    parseServer(serverUrl), username, password,
                    action = "get_vod_info", requestId = requestId, callName = "vod-info",
                    query = mapOf("vod_id" to vodId), maxBytes = 2_000_000
                ) { reader ->
                    var found = JSONObject()
                    // Only the "info" object is kept, trimmed to the allowlisted fields. Any other
                    // top-level shape yields an empty info object instead of an error.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            if (reader.nextName() == "info") found = readAllowlistedFields(reader, VOD_INFO_FIELDS)
                            else reader.skipValue()
                        }
                        reader.endObject()
                    } else reader.skipValue()
                    found
                }
                JSONObject().put("ok", true).put("info", info)
            } catch (exception: Exception) {
                val safe = safeNetworkError(exception)
                JSONObject().put("ok", false).put("error", safe.first).put("detail", safe.second)
            }
            deliverChunked(requestId, response)
        }
    }

    @JavascriptInterface
    fun loadSeriesInfo(
        serverUrl: String,
        username: String,
        password: String,
        seriesId: String,
        maxSeasons: Int,
        maxEpisodesPerSeason: Int,
        requestId: String
    ) {
        submitRequest(requestId) {
            val response = try {
                require(seriesId.isNotBlank() && seriesId.length <= 64) { "Invalid series id." }
                // Caller limits are clamped, so zero or negative values still return one season
                // and one episode, and huge values cannot exceed 100 seasons or 500 episodes per
                // season.
                val seasonLimit = maxSeasons.coerceIn(1, 100)
                val episodeLimit = maxEpisodesPerSeason.coerceIn(1, 500)
                val server = parseServer(serverUrl)
                // The series request is made only while the login is active. Otherwise an
                // invalid_login result is delivered at once and the info download is skipped.
                val info = if (requestAuthActive(server, username, password, requestId, "series-info-auth")) {
                    withPlayerApiReader(
                        server, username, password,
                        action = "get_series_info", requestId = requestId, callName = "series-info",
                        query = mapOf("series_id" to seriesId), maxBytes = 32_000_000
                    ) { reader -> readSeriesInfo(reader, seasonLimit, episodeLimit) }
                } else {
                    // Returning here skips the shared deliverChunked call at the end, so the
                    // request gets exactly one reply.
                    return@submitRequest deliverChunked(requestId, JSONObject()
                        .put("ok", false)
                        .put("error", "invalid_login")
                        .put("detail", "Provider authentication is not active."))
                }
                val seasons = info.optJSONArray("seasons")
                android.util.Log.d(
                    "PelvaraProvider",
                    "series $seriesId: ${seasons?.length() ?: 0} seasons, ${info.optInt("episodeCount")} episodes"
                )
                JSONObject().put("ok", true).put("info", info)
            } catch (exception: Exception) {
                val safe = safeNetworkError(exception)
                JSONObject().put("ok", false).put("error", safe.first).put("detail", safe.second)
            }
            deliverChunked(requestId, response)
        }
    }

    @JavascriptInterface
    fun writeCachePage(
        providerId: String,
        dataset: String,
        startIndex: Int,
        rowsBase64: String,
        updatedAt: Long,
        requestId: String
    ) {
        deliverStoredResult(requestId) {
            cache.writePage(providerId, dataset, startIndex, rowsBase64, updatedAt)
        }
    }

    @JavascriptInterface
    fun logDiagnostic(message: String) {
        // Only messages with a known tag prefix are logged, each cut to 400 characters, so page
        // text cannot flood logcat.
        if (message.startsWith("[GUIDE]") || message.startsWith("[EPG]") ||
            message.startsWith("[CATALOG_REFRESH]") || message.startsWith("[STARTUP]") ||
            message.startsWith("[PREVIEW]") || message.startsWith("[UPDATE]") ||
            message.startsWith("[CATALOG_HEALTH]") || message.startsWith("[STORAGE]") ||
            message.startsWith("[NEW_EPISODES]")) {
            android.util.Log.i("PelvaraWeb", message.take(400))
        }
    }

    @JavascriptInterface
    fun readCachePage(providerId: String, dataset: String, offset: Int, limit: Int, requestId: String) {
        deliverReadResult(requestId) { cache.readPage(providerId, dataset, offset, limit) }
    }

    @JavascriptInterface
    fun getCacheFreshness(providerId: String, dataset: String, requestId: String) {
        deliverReadResult(requestId) { cache.freshness(providerId, dataset) }
    }

    @JavascriptInterface
    fun getCatalogHealth(providerId: String, requestId: String) {
        deliverReadResult(requestId) { cache.health(providerId) }
    }

    @JavascriptInterface
    fun getCatalogStorage(requestId: String) {
        deliverReadResult(requestId) { cache.storage(context) }
    }

    @JavascriptInterface
    fun getAppStorage(requestId: String) {
        deliverReadResult(requestId) {
            val catalog = context.getDatabasePath("pelvara_catalog.db")
            // SQLite keeps the database across side files (WAL, shared memory, rollback journal).
            // Files that are absent report a length of 0.
            val catalogBytes = listOf("", "-wal", "-shm", "-journal")
                .sumOf { suffix -> File(catalog.path + suffix).length() }
            // Recordings may live on several external volumes and in internal storage. Paths are
            // de-duplicated so no folder is counted twice.
            val recordingRoots = buildList {
                context.getExternalFilesDirs("Recordings")
                    .filterNotNullTo(this)
                add(File(context.filesDir, "Recordings"))
            }.distinctBy { it.absolutePath }
            // A freeBytes value of -1 means free space could not be read.
            val freeBytes = try {
                StatFs(context.filesDir.path).availableBytes
            } catch (_: Exception) {
                -1L
            }
            JSONObject()
                .put("ok", true)
                .put("catalogBytes", catalogBytes)
                .put("cacheBytes", directorySize(context.cacheDir))
                .put("recordingsBytes", recordingRoots.sumOf(::directorySize))
                .put("freeBytes", freeBytes)
        }
    }

    // Clears the app cache; in the update staging directory only stale files are pruned.
    @JavascriptInterface
    fun clearAppCache(requestId: String) {
        submitRequest(requestId, storeExecutor) {
            val before = directorySize(context.cacheDir)
            // Only update files older than six hours are pruned; 6 * 60 * 60 * 1000 = 21,600,000
            // ms. Anything newer, such as a download still being staged, survives.
            val cutoff = System.currentTimeMillis() - 6 * 60 * 60 * 1000L
            context.cacheDir.listFiles()?.forEach { child ->
                if (child.name == "updates") {
                    // Keep recent downloads (e.g. a just-finished update) untouched.
                    child.listFiles()?.filter { it.lastModified() < cutoff }
                        ?.forEach { it.deleteRecursively() }
                } else if (!child.name.startsWith("WebView") && !child.name.contains("chromium", true)) {
                    // Never touch Chromium's own profile data.
                    child.deleteRecursively()
                }
            }
            // WebView.clearCache must run on the UI thread, so it is posted there and this worker
            // waits. The latch is counted down even if the view is destroyed or the call throws.
            val cleared = java.util.concurrent.CountDownLatch(1)
            webView.post {
                try { if (!destroyed.get()) webView.clearCache(true) } catch (_: Exception) {}
                cleared.countDown()
            }
            // The wait is capped at five seconds, so a stalled UI thread cannot hold the store
            // executor. On timeout the size below is measured anyway and may miss what WebView
            // frees later.
            cleared.await(5, java.util.concurrent.TimeUnit.SECONDS)
            val after = directorySize(context.cacheDir)
            deliverNativeResult(requestId, JSONObject().put("ok", true)
                .put("freedBytes", (before - after).coerceAtLeast(0)))
        }
    }

    private fun directorySize(directory: File?): Long {
        // A null or missing path counts as 0 bytes. A directory that cannot be listed also counts
        // as 0 rather than failing.
        if (directory == null || !directory.exists()) return 0
        if (directory.isFile) return directory.length()
        return directory.listFiles()?.sumOf(::directorySize) ?: 0
    }

    // Deletes the catalog database off the main thread, then relaunches the app.
    @JavascriptInterface
    fun rebuildCatalogAndRestart() {
        // Once the bridge is destroyed, no rebuild or exit is scheduled.
        if (destroyed.get()) return
        android.util.Log.w("PelvaraCache", "catalog unreadable: rebuilding it")
        storeExecutor.execute {
            // The cache is closed before the database file is deleted, so no open handle keeps
            // writing to a file that is being removed. Both steps swallow failures so the restart
            // still happens.
            try { cache.close() } catch (_: Exception) {}
            try { context.deleteDatabase("pelvara_catalog.db") } catch (_: Exception) {}
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            if (launch != null) {
                try { context.startActivity(launch) } catch (_: Exception) {}
            }
            // The short pause gives startActivity time to hand the relaunch to the system before
            // the process exits. If the exit came first, the new task might never start.
            Thread.sleep(300)
            Runtime.getRuntime().exit(0)
        }
    }

    @JavascriptInterface
    fun readCacheNeighbors(
        providerId: String,
        dataset: String,
        itemNumber: String,
        radius: Int,
        requestId: String
    ) {
        deliverReadResult(requestId) { cache.neighbors(providerId, dataset, itemNumber, radius) }
    }

    @JavascriptInterface
    fun searchCache(providerId: String, dataset: String, query: String, offset: Int, limit: Int, requestId: String) {
        deliverReadResult(requestId) { cache.search(providerId, dataset, query, offset, limit) }
    }

    @JavascriptInterface
    fun readCacheWindow(
        providerId: String, dataset: String, categoryKey: String,
        query: String, offset: Int, limit: Int, requestId: String
    ) {
        deliverReadResult(requestId) {
            cache.window(providerId, dataset, categoryKey, query, offset, limit)
        }
    }

    @JavascriptInterface
    fun readCacheWindowSorted(
        providerId: String, dataset: String, categoryKey: String, query: String,
        offset: Int, limit: Int, order: String, requestId: String
    ) {
        // order is capped at 16 characters before it reaches the cache.
        deliverReadResult(requestId) {
            cache.window(providerId, dataset, categoryKey, query, offset, limit, order.take(16))
        }
    }

    @JavascriptInterface
    fun getCacheSortReady(providerId: String, dataset: String, requestId: String) {
        deliverStoredResult(requestId) {
            JSONObject().put("ok", true).put("sortReady", cache.hasSortKeys(providerId, dataset))
        }
    }

    @JavascriptInterface
    fun setHiddenCategories(json: String): Boolean = try {
        cache.setHiddenCategories(json).optBoolean("ok")
    } catch (_: Exception) {
        false
    }

    @JavascriptInterface
    fun setUserHidden(json: String): Boolean = try {
        cache.setUserHidden(json).optBoolean("ok")
    } catch (_: Exception) {
        false
    }

    @JavascriptInterface
    fun getCacheCategoryCounts(providerId: String, dataset: String, requestId: String) {
        deliverReadResult(requestId) { cache.categoryCounts(providerId, dataset) }
    }

    @JavascriptInterface
    fun clearProviderCache(providerId: String, dataset: String, requestId: String) {
        deliverStoredResult(requestId) {
            // A blank dataset is passed as null.
            cache.clear(providerId, dataset.takeIf { it.isNotBlank() })
        }
    }

}

/**
 * Each value is the maximum kept length for that field in the movie info.
 */
private val VOD_INFO_FIELDS = mapOf(
    "plot" to 5000, "cast" to 2000, "director" to 500,
    "genre" to 300, "releasedate" to 64, "duration" to 64,
    "country" to 200, "rating" to 32
)
