/*
 * Bridges a WebView page to native work: most JavaScript-interface methods take a request id, run
 * on a bridge executor through submitRequest, and answer later through a callback script evaluated
 * on the main thread. Provider calls stream JSON or M3U text from the server's player_api.php,
 * get.php and xmltv.php endpoints under size caps and field allowlists. They then write catalog
 * rows page by page into NativeCatalogCache, often through a staging scope that is swapped in at
 * the end. activeCalls, activeTasks, cancelledRequests and the destroyed flag let
 * cancelProviderRequest and destroy stop work, which long loops notice through
 * ensureRequestActive. Playback, recording, VPN and storage calls mostly just forward.
 */
package tv.pelvara

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.util.MalformedJsonException
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.EOFException
import java.io.File
import java.io.FilterReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.Reader
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import kotlin.collections.ArrayDeque
import kotlin.io.use
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.text.Charsets
import kotlin.text.Regex
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Takes the page's WebView, the default executor that submitRequest uses when no other pool is
 * named, the playback controller whose player and recorder calls it forwards, and a callback that
 * starts the VPN permission flow for a request id. deliverVpnPermissionResult is the matching
 * entry that posts a permission outcome to the page.
 */
internal class ProviderDiagnosticBridge(
  private val context: Context,
  private val webView: WebView,
  private val executor: ExecutorService,
  private val playbackController: NativePlaybackController,
  private val vpnPermissionRequester: (requestId: String) -> Unit,
) {
  /**
   * Holds constants and helpers shared by all instances. visibleHosts in particular is a single
   * counter for every bridge in the process, not one per instance.
   */
  private companion object {
    /**
     * Number of started hosts: onHostStart adds one and onHostStop removes one. The VPN is only
     * shut down while the count is zero, so a second activity still on screen keeps the VPN up.
     */
    private val visibleHosts = AtomicInteger(0)
    /**
     * safeNetworkError kinds that make executeCatalogBootstrap report the whole bootstrap as
     * failed. Other per-category errors, such as provider_response, only land in its warnings.
     */
    private val RETRYABLE_NETWORK_ERRORS = setOf("dns_error", "timeout", "tls_error", "connection_error", "network_error")
    /**
     * After a provider rejects the Player-API guide, guideListings skips that call for this long
     * (30 minutes) for that server and user.
     */
    const val GUIDE_SOURCE_RETRY_MS = 30L * 60_000L
    /**
     * A confirmed guide login is reused for 10 minutes before guideListings asks the provider
     * again.
     */
    const val GUIDE_AUTH_REUSE_MS = 600_000L
    /**
     * Player-API listings must reach at least one hour past now, or guideListings also consults
     * XMLTV.
     */
    const val GUIDE_MIN_AHEAD_S = 3600L
    /**
     * Total tries of the live playlist route, the first one included. Only transient I/O errors
     * are retried, each after the delay below.
     */
    const val LIVE_PLAYLIST_ATTEMPTS = 3
    const val LIVE_PLAYLIST_RETRY_DELAY_MS = 3000L
    /**
     * Share of the progress bar given to downloading the playlist in indexCredentialPlaylist.
     * playlistFraction spreads the remaining 0.65 over the indexed entries.
     */
    const val LIVE_PLAYLIST_DOWNLOAD_SHARE = 0.35
    /**
     * Progress shares of the three Player-API live stages: main list, category sweep and M3U
     * enrichment. They add up to 1.0, so each stage starts where the previous one ends.
     */
    const val LIVE_FALLBACK_LIST_SHARE = 0.3
    const val LIVE_FALLBACK_SWEEP_SHARE = 0.55
    const val LIVE_FALLBACK_ENRICHMENT_SHARE = 0.15
    /**
     * How long after a host stops without finishing the VPN is shut down, unless a host has
     * started again in the meantime.
     */
    const val BACKGROUND_VPN_GRACE_MS = 15_000L
    /**
     * Longest single JSON string that JsonStringLimitReader lets through on any Player-API
     * response. It is counted in raw characters, escapes included.
     */
    const val JSON_STRING_MAX_CHARS = 1_000_000
    /**
     * Whole-response character caps applied through LimitedReader to the movie info and series
     * info calls.
     */
    const val VOD_INFO_MAX_CHARS = 2_000_000
    const val SERIES_INFO_MAX_CHARS = 32_000_000
    /**
     * readCategoryArray fails once a category list passes 10,000 rows or about 1,000,000
     * serialized bytes.
     */
    const val CATEGORY_MAX_ROWS = 10_000
    const val CATEGORY_MAX_BYTES = 1_000_000
    /**
     * Short EPG calls ask for at most 50 listings and read at most 256,000 characters of response.
     */
    const val SHORT_EPG_MAX_LISTINGS = 50
    const val SHORT_EPG_MAX_CHARS = 256_000
    /**
     * Catalog rows are sent and stored in batches of at most 200 rows and 48,000 serialized bytes,
     * brackets and commas included. During indexing a row above 16,384 bytes is dropped, and every
     * scalar field is cut to 8,192 characters.
     */
    const val CATALOG_BATCH_SIZE = 200
    const val CATALOG_BATCH_MAX_BYTES = 48_000
    const val CATALOG_ROW_MAX_BYTES = 16_384
    const val CATALOG_FIELD_MAX_CHARS = 8192
    /**
     * Largest page size accepted by loadCatalogSection; the page's request is clamped into 1..250.
     */
    const val CATALOG_SECTION_MAX_PAGE_SIZE = 250
    /**
     * Minimum spacing of progress posts for one request and section once work has started.
     */
    const val CATALOG_PROGRESS_MIN_INTERVAL_MS = 300L
    /**
     * Images larger than 2,500,000 bytes are refused. An image already within 400 pixels on its
     * longer edge and within 96,000 bytes is stored as it came.
     */
    const val PROVIDER_IMAGE_MAX_BYTES = 2_500_000
    const val PROVIDER_IMAGE_COMPACT_BYTES = 96_000
    const val PROVIDER_IMAGE_MAX_EDGE = 400
    /**
     * Delay between a host start and the database maintenance run that scheduleRadioCleanup posts.
     */
    const val RADIO_CLEANUP_DELAY_MS = 180_000L
    const val RADIO_PAGES_SHARE = 0.75
    /**
     * Preference flags that record which maintenance steps have finished. Each flag is set only
     * after its step completes, so an interrupted step runs again on a later launch.
     */
    const val RADIO_COMPACTED_KEY = "radio_compacted_050"
    const val RADIO_REMOVED_KEY = "radio_removed_050"
    const val SORT_INDEXES_KEY = "sort_indexes_050"
    /**
     * Each map names a field that may be copied from the provider and the most characters kept
     * from it. readAllowlistedFields skips every field not listed.
     */
    private val VOD_INFO_FIELDS = mapOf("plot" to 4096, "description" to 4096, "genre" to 256, "releasedate" to 32, "release_date" to 32, "year" to 16, "rating" to 16, "rating_5based" to 16, "duration" to 16, "duration_secs" to 16, "cast" to 1024, "actors" to 1024, "director" to 512)
    private val SERIES_INFO_FIELDS = mapOf("name" to 512, "cover" to 2048, "plot" to 4096, "description" to 4096, "cast" to 1024, "director" to 512, "genre" to 256, "releaseDate" to 32, "release_date" to 32, "rating" to 16, "rating_5based" to 16, "backdrop_path" to 2048, "episode_run_time" to 16, "youtube_trailer" to 64)
    /**
     * Season and episode fields kept by readSeriesInfo and readEpisode. An episode's nested info
     * object is filtered by EPISODE_INFO_FIELDS.
     */
    private val SEASON_FIELDS = mapOf("id" to 64, "season_number" to 16, "name" to 256, "cover" to 2048, "cover_big" to 2048, "episode_count" to 16, "air_date" to 32, "overview" to 2048)
    private val EPISODE_FIELDS = mapOf("id" to 64, "episode_num" to 16, "title" to 512, "container_extension" to 16, "season" to 16)
    private val EPISODE_INFO_FIELDS = mapOf("duration_secs" to 16, "duration" to 16, "plot" to 2048, "movie_image" to 2048, "releasedate" to 32, "air_date" to 32, "rating" to 16)
    /**
     * A cached catchup answer is reused for 24 hours before loadCatchupInfo asks the provider
     * again.
     */
    const val CATCHUP_REFRESH_MS = 24L * 60 * 60_000

    /**
     * The only two category fields that readCategoryArray keeps.
     */
    private val CATEGORY_FIELDS = setOf("category_id", "category_name")

        const val LOG_TAG = "PelvaraCleanup"

        /**
         * Dataset name of the live channels in the catalog cache.
         */
        private const val LIVE_SECTION = "live"
        /**
         * Fewest unique streams a category rebuild must find before rebuildLiveCatalogByCategories
         * may keep it.
         */
        private const val CATEGORY_REBUILD_THRESHOLD = 1000

        /**
         * Reads one quoted attribute value from an #EXTINF line by regex; memo holds one compiled
         * pattern per key, so each key is compiled once per enrichment pass. The key must start
         * the line or follow whitespace, so tvg-id is not found inside xtvg-id. A missing
         * attribute or a missing closing quote gives an empty string.
         */
        private fun extinfAttribute(
            memo: MutableMap<String, Regex>,
            extinf: String,
            key: String
        ): String {
            val re = memo.getOrPut(key) { Regex("""(?:^|\s)${Regex.escape(key)}="([^"]*)"""") }
            return re.find(extinf)?.groupValues?.getOrNull(1).orEmpty().trim()
        }

        /**
         * Writes one page of playlist rows to the cache at the index of its first row, then
         * empties the array so the caller can keep filling the same instance. An empty page writes
         * nothing.
         */
        private fun flushPlaylistPage(
            bridge: ProviderDiagnosticBridge,
            providerScope: String,
            playlistUpdatedAt: Long,
            kind: String,
            page: JSONArray,
            committed: Int
        ) {
            if (page.length() == 0) return
            // Pages are stored as base64-encoded JSON.
            val encodedPayload = Base64.encodeToString(
                page.toString().toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP
            )
            // committed is the catalog index of the page's first row, not a page number.
            bridge.cache.writePage(
                providerScope,
                kind,
                committed,
                encodedPayload,
                playlistUpdatedAt
            )
            bridge.clearJsonArray(page)
        }

        private fun radioStationTarget(
            bridge: ProviderDiagnosticBridge,
            host: String
        ): Int {
            return try {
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
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject()
                            while (reader.hasNext()) {
                                if (reader.nextName() == "stations") {
                                    when (reader.peek()) {
                                        JsonToken.NUMBER -> stations = reader.nextInt()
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
                    parsed.coerceIn(1, 50_000)
                }
            } catch (error: Exception) {
                Log.w("RADIOSYNC", "stationTarget $host threw: ${error.javaClass.simpleName}: ${error.message}")
                50_000
            }
        }

        private fun awaitRadioWrite(writeFuture: Ref.ObjectRef<Future<*>?>) {
            val future = writeFuture.element ?: return
            writeFuture.element = null
            try {
                future.get()
            } catch (error: ExecutionException) {
                throw RadioWriteFailedException(error.cause ?: error)
            }
        }

        /**
         * Default budgets of JsonLimit: 1,000 values, a nesting depth of 16, and 256,000
         * characters of strings and names across one response.
         */
        private const val JSON_NODE_LIMIT = 1000
        private const val JSON_DEPTH_LIMIT = 16
        private const val JSON_TOTAL_CHARACTER_LIMIT = 256_000
  }

  /**
   * Client for short provider calls. The interceptor hands each request on unchanged, a whole call
   * may take at most 36 seconds, and redirects are followed, including those between HTTP and
   * HTTPS.
   */
  private val client = OkHttpClient.Builder()
    .addInterceptor(Interceptor { chain -> chain.proceed(chain.request()) })
    .callTimeout(36, TimeUnit.SECONDS)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .followRedirects(true)
    .followSslRedirects(true)
    .build()
  // No call timeout for catalog downloads, with a longer read timeout.
  private val catalogClient = client.newBuilder()
    .callTimeout(0, TimeUnit.MILLISECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .build()
  /**
   * Running OkHttp calls keyed as "<requestId>-<suffix>", so cancelProviderRequest can find every
   * call of a request by its prefix. Registrations happen under the bridge's lock.
   */
  private val activeCalls = ConcurrentHashMap<String, Call>()
  /**
   * Request ids marked cancelled. A mark is removed when the request's task ends or by the worker
   * itself, and the delivery helpers drop results while it is present.
   */
  private val cancelledRequests = ConcurrentHashMap.newKeySet<String>()
  // Last progress post time per request id.
  private val progressPostedAt = ConcurrentHashMap<String, Long>()
  /**
   * The single current task per request id. Submitting under an id that is already in use cancels
   * the older task.
   */
  private val activeTasks = ConcurrentHashMap<String, Future<*>>()
  /**
   * Separate pools keep work classes apart: four threads for catalog indexing, two for stores and
   * settings, three for cache reads and two for guide listings. A long index run therefore cannot
   * occupy a cache read's thread.
   */
  private val indexExecutor = Executors.newFixedThreadPool(4)
  private val storeExecutor = Executors.newFixedThreadPool(2)
  private val readExecutor = Executors.newFixedThreadPool(3)
  private val guideExecutor = Executors.newFixedThreadPool(2)
  // one worker: queued searches run in order
  private val guideSearchExecutor = Executors.newSingleThreadExecutor()
  /**
   * The XMLTV guide shares the catalog client and the cache directory and gets a check of whether
   * media is playing. The controller's end-of-media hook is wired to the guide here.
   */
  private val xmltvGuide = XmltvGuide(
    catalogClient,
    context.cacheDir,
    { playbackController.mediaActive },
  ).also { guide ->
    playbackController.onMediaEnded = { guide.onPlaybackEnded() }
  }
  /**
   * Both maps are keyed by the server URL, a NUL character and the username. Each holds the
   * wall-clock time until which the stored verdict applies.
   */
  private val guideAuthValidUntil = ConcurrentHashMap<String, Long>()
  private val playerApiGuideMissingUntil = ConcurrentHashMap<String, Long>()
  /**
   * Ids of section imports in progress. removeStoredRadio postpones compaction while any id is
   * present.
   */
  private val activeIndexPulls = ConcurrentHashMap.newKeySet<String>()
  private val radioIndexCallCount = AtomicInteger(0)
  /**
   * Set once, by destroy. It is checked before new work starts and again before each delivery, so
   * nothing reaches the WebView afterwards.
   */
  private val destroyed = AtomicBoolean(false)
  /**
   * The stores and the VPN manager get the application context rather than the activity.
   */
  private val cache = NativeCatalogCache(context.applicationContext)
  private val providerStore = SecureProviderStore(context.applicationContext)
  private val durableStore = DurableStore(context.applicationContext)

  private val vpn = NativeVpnManager(context.applicationContext)
  /**
   * When a VPN status broadcast arrives, reads the current status and hands it to the page. The
   * script is posted to the main thread and dropped if the bridge was destroyed meanwhile.
   */
  private val vpnStatusReceiver = object : BroadcastReceiver() {
    override fun onReceive(receiveContext: Context?, intent: Intent?) {
      if (intent?.action != "tv.pelvara.vpn.STATUS" || destroyed.get()) return
      // JSONObject.quote turns the status text into a JavaScript string literal, and the page
      // parses it back into an object.
      val script = "window.__pelvaraNativeVpnState?.(JSON.parse(" + JSONObject.quote(vpn.status().toString()) + "));"
      webView.post { if (!destroyed.get()) webView.evaluateJavascript(script, null) }
    }
  }

  init {
    // Registers for the status broadcast as not exported, so only broadcasts from this app or the
    // system reach it. destroy unregisters it.
    ContextCompat.registerReceiver(
      context,
      vpnStatusReceiver,
      IntentFilter("tv.pelvara.vpn.STATUS"),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    // Recorder events are posted to the main thread before touching the WebView.
    playbackController.recorder.listener = object : Recorder.Listener {
      // Every recorder callback follows the same pattern: post to the main thread, skip if
      // destroyed, and call the page's optional handler with quoted arguments.
      override fun onRecordingStopped(id: String, reason: String) {
        webView.post {
          if (!destroyed.get()) {
            webView.evaluateJavascript(
              "window.__pelvaraNativeRecordingStopped?.(" + JSONObject.quote(id) + ", " + JSONObject.quote(reason) + ");",
              null,
            )
          }
        }
      }

      override fun onRecordingsPruned(titles: List<String>) {
        webView.post {
          if (!destroyed.get()) {
            // JSONArray's text form is already a valid JavaScript array literal of the pruned
            // titles.
            webView.evaluateJavascript("window.__pelvaraNativeRecordingsPruned?.(" + JSONArray(titles) + ");", null)
          }
        }
      }

      // present is written into the script as the literal true or false.
      override fun onVolumeChanged(kind: String, present: Boolean) {
        webView.post {
          if (!destroyed.get()) {
            webView.evaluateJavascript(
              "window.__pelvaraNativeRecordingVolume?.(" + JSONObject.quote(kind) + ", " + present + ");",
              null,
            )
          }
        }
      }
    }
  }

  /**
   * Main-thread handler used for the delayed VPN shutdown and the delayed start of maintenance.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Posted by onHostStop with a grace delay. When it fires it rechecks the shared host count and
   * does nothing while a host is visible.
   */
  private val backgroundVpnShutdown = Runnable {
    if (!destroyed.get() && visibleHosts.get() == 0) {
      disconnectVpnIfUp()
    }
  }
  /**
   * Lazy, so the preferences file is opened only when maintenance is scheduled or run.
   */
  private val cleanupPrefs: SharedPreferences by lazy {
    context.getSharedPreferences("pelvara_cleanup", Context.MODE_PRIVATE)
  }
  /**
   * Keeps the maintenance from being scheduled twice. It is cleared when a run ends, whether the
   * run succeeded or not.
   */
  private val radioCleanupScheduled = AtomicBoolean(false)
  /**
   * Posted to the main thread, it starts its own thread at background priority, so the database
   * work never runs on the main thread. A failure leaves the flags of unfinished steps unset, so
   * scheduleRadioCleanup tries again on a later host start.
   */
  private val radioCleanup = Runnable {
    Thread({
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
      try {
        removeStoredRadio()
      } catch (e: Exception) {
        Log.w(LOG_TAG, "radio cleanup stopped: " + e.javaClass.simpleName + "; tried again next launch")
      } finally {
        radioCleanupScheduled.set(false)
      }
    }, "pelvara-radio-cleanup").start()
  }

  /**
   * Records the stream that is playing now. It answers notPlaying when the controller has no
   * recordable playback id.
   */
  @JavascriptInterface
  fun startRecording(metaJson: String): String {
    val id = playbackController.recordablePlaybackId()
      ?: return JSONObject().put("ok", false).put("error", "notPlaying").toString()
    // Metadata is cut to 4,096 characters before parsing. Text that does not parse, including an
    // object cut in half, gives empty metadata rather than an error.
    val meta = try { JSONObject(metaJson.take(4096)) } catch (_: Exception) { JSONObject() }
    return playbackController.recorder.start(id, meta).toString()
  }

  @JavascriptInterface
  fun startStreamRecording(streamUrl: String, metaJson: String): String {
    // Same metadata rule as startRecording. Any recorder exception becomes a generic error answer.
    val meta = try { JSONObject(metaJson.take(4096)) } catch (_: Exception) { JSONObject() }
    return try {
      playbackController.recorder.startStream(streamUrl, meta).toString()
    } catch (_: Exception) {
      JSONObject().put("ok", false).put("error", "error").toString()
    }
  }

  @JavascriptInterface
  fun stopRecording(): String = playbackController.recorder.stop().toString()

  @JavascriptInterface
  fun stopRecordingId(id: String): String = playbackController.recorder.stop(id).toString()

  @JavascriptInterface
  fun setRecordingVolume(kind: String): Boolean =
    playbackController.recorder.setVolume(kind)

  /**
   * Status and list fall back to an empty object or an empty array when the recorder throws.
   */
  @JavascriptInterface
  fun recordingStatus(): String = try {
    playbackController.recorder.status().toString()
  } catch (_: Exception) { "{}" }

  @JavascriptInterface
  fun listRecordings(): String = try { playbackController.recorder.list().toString() } catch (_: Exception) { "[]" }

  @JavascriptInterface
  fun deleteRecording(id: String): Boolean = playbackController.recorder.delete(id)

  /**
   * Converting to Long drops any fraction of the byte count.
   */
  @JavascriptInterface
  fun setRecordingCap(bytes: Double) {
    // JS numbers arrive as Double
    playbackController.recorder.setCapBytes(bytes.toLong())
  }

  /**
   * Remote shortcuts, key capture and voice search exist only when the context is MainActivity.
   * Otherwise these calls answer with their fallback value or do nothing.
   */
  @JavascriptInterface
  fun getRemoteShortcuts(): String {
    return (context as? MainActivity)?.remoteShortcuts?.toJson() ?: "{}"
  }

  @JavascriptInterface
  fun setRemoteShortcuts(json: String): Boolean {
    // The JSON is cut to 8,192 characters before it is saved.
    return (context as? MainActivity)?.remoteShortcuts?.save(json.take(8192)) ?: false
  }

  @JavascriptInterface
  fun setRemoteKeyCapture(on: Boolean) {
    (context as? MainActivity)?.remoteKeyCapture = on
  }

  /** Voice search availability as reported by the activity; "no-service" when there is none. */
  @JavascriptInterface
  fun voiceSearchAvailability(): String =
    (context as? MainActivity)?.voiceSearch?.availability() ?: "no-service"

    /**
     * Returns true once the start is posted to the UI thread, not when recognition has begun. The
     * language tag is cut to 8 characters.
     */
    @JavascriptInterface
    fun startVoiceSearch(language: String): Boolean {
        val activity = context as? MainActivity ?: return false
        if (destroyed.get()) return false
        activity.runOnUiThread { activity.voiceSearch.start(language.take(8)) }
        return true
    }

    @JavascriptInterface
    fun stopVoiceSearch() {
        val activity = context as? MainActivity ?: return
        activity.runOnUiThread { activity.voiceSearch.stop() }
    }

    @JavascriptInterface
    fun cancelVoiceSearch() {
        val activity = context as? MainActivity ?: return
        activity.runOnUiThread { activity.voiceSearch.cancel() }
    }

    /**
     * Releases playback, drops the VPN and finishes the task, in that order and all on the UI
     * thread.
     */
    @JavascriptInterface
    fun exitApp() {
        if (destroyed.get()) return
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            playbackController.release()
            disconnectVpnIfUp()
            activity.finishAndRemoveTask()
        }
    }

    /**
     * Runs the three maintenance steps in order, skipping any whose flag says it finished before:
     * delete radio rows, build sort indexes, compact the database.
     */
    private fun removeStoredRadio() {
        val started = System.currentTimeMillis()
        // 1. Remove the radio rows in batches, with a pause between batches.
        if (!cleanupPrefs.getBoolean(RADIO_REMOVED_KEY, false)) {
            // Deletes 2,000 rows per batch until a batch deletes nothing. A destroy stops the loop
            // and returns before the flag is set, so the next run carries on where this one
            // stopped.
            var removed = 0
            while (!destroyed.get()) {
                val batch = cache.deleteRadioRows(2_000)
                if (batch == 0) break
                removed += batch
                // Pause between batches.
                Thread.sleep(150)
            }
            if (destroyed.get()) return
            cleanupPrefs.edit().putBoolean(RADIO_REMOVED_KEY, true).apply()
            Log.i(LOG_TAG, "radio removed: $removed rows in ${System.currentTimeMillis() - started} ms")
        }
        // 2. Build the sort indexes.
        if (!cleanupPrefs.getBoolean(SORT_INDEXES_KEY, false) && !destroyed.get()) {
            // ensureSortIndexes returns 0 when the indexes already existed, and the log line
            // reports that case separately.
            val indexMs = cache.ensureSortIndexes()
            cleanupPrefs.edit().putBoolean(SORT_INDEXES_KEY, true).apply()
            Log.i(LOG_TAG, "sort indexes ${if (indexMs == 0L) "already there" else "built in $indexMs ms"}")
        }
        // 3. Compact, if there is room.
        if (!destroyed.get() && !cleanupPrefs.getBoolean(RADIO_COMPACTED_KEY, false)) {
            val dbFile = context.getDatabasePath("pelvara_catalog.db")
            val free = StatFs(dbFile.parent).availableBytes
            // Required free space is one and a half times the database file plus 200 MiB; a 400
            // MiB file needs 800 MiB. When compaction is put off its flag stays unset, so a later
            // run tries again.
            val needed = dbFile.length() * 3 / 2 + 200L * 1024 * 1024
            // Only with no index download running and with free space for the copy.
            if (activeIndexPulls.isEmpty() && free >= needed) {
                val beforeBytes = dbFile.length()
                val compactStarted = System.currentTimeMillis()
                cache.compact()
                cleanupPrefs.edit().putBoolean(RADIO_COMPACTED_KEY, true).apply()
                // Sizes are logged in whole MiB, since 1 shl 20 is 1,048,576 bytes.
                Log.i(LOG_TAG, "database compacted: ${beforeBytes / (1 shl 20)} MB -> " +
                    "${dbFile.length() / (1 shl 20)} MB in ${System.currentTimeMillis() - compactStarted} ms")
            } else {
                Log.i(LOG_TAG, "compaction put off (catalog indexing or not enough free space)")
            }
        }
    }

    /**
     * Only posts the delayed start, on the caller's thread. The row-removal flag needs no check
     * here, because the compaction step is reached only after the removal step has finished.
     */
    private fun scheduleRadioCleanup() {
        if (destroyed.get()) return
        // Nothing to do once compaction and the indexes are both done.
        if (cleanupPrefs.getBoolean(RADIO_COMPACTED_KEY, false) &&
            cleanupPrefs.getBoolean(SORT_INDEXES_KEY, false)) return
        // compareAndSet lets only the first caller post the run. Later host starts do nothing
        // until the run's finally clears the flag.
        if (radioCleanupScheduled.compareAndSet(false, true)) {
            // Starts three minutes later.
            mainHandler.postDelayed(radioCleanup, RADIO_CLEANUP_DELAY_MS)
        }
    }

    /**
     * Counts this host as visible and cancels any pending background shutdown first, so a return
     * within the grace period keeps the VPN connected.
     */
    fun onHostStart() {
        visibleHosts.incrementAndGet()
        mainHandler.removeCallbacks(backgroundVpnShutdown)

        // Reconnects the VPN in the background when auto-connect is on.
        storeExecutor.execute {
            // The reconnect runs on the store pool, off the main thread, and is skipped if destroy
            // came first.
            if (!destroyed.get()) vpn.reconnectIfAutoConnect()
        }
        // Schedules the database maintenance if it is still due.
        scheduleRadioCleanup()
    }

    /**
     * There are three cases. A configuration change keeps the VPN as it is; a stop without
     * finishing arms the 15-second shutdown; a finishing stop disconnects at once unless another
     * host is still visible. Any earlier pending shutdown is removed first, so at most one is ever
     * pending.
     */
    fun onHostStop(finishing: Boolean, changingConfigurations: Boolean) {
        visibleHosts.decrementAndGet()
        mainHandler.removeCallbacks(backgroundVpnShutdown)
        // A configuration change does not turn the VPN off.
        if (changingConfigurations) return
        if (!finishing) {
            mainHandler.postDelayed(backgroundVpnShutdown, BACKGROUND_VPN_GRACE_MS)
            return
        }
        // On close, only when no other Activity is still visible.
        if (visibleHosts.get() == 0) disconnectVpnIfUp()
    }

    /**
     * Disconnects only while connecting or connected. Calling it when the VPN is already down or
     * in error does nothing.
     */
    private fun disconnectVpnIfUp() {
        val state = VpnRuntimeState.value()
        if (state == VpnRuntimeState.Value.CONNECTING ||
            state == VpnRuntimeState.Value.CONNECTED) {
            vpn.disconnect()
        }
    }

    /**
     * Waits for any connect in progress to settle. It reports ok when the VPN is connected, and
     * blocked when the guard's last fresh result was blocked while the VPN is in error. In every
     * other case it runs the guard's check and recovery. Only the blocked state carries a detail
     * text.
     */
    @JavascriptInterface
    fun getAppNetworkHealth(requestId: String) {
        deliverStoredResult(requestId) {
            VpnRuntimeState.awaitNotConnecting()
            val health = if (VpnRuntimeState.value() == VpnRuntimeState.Value.CONNECTED) {
                AppNetworkGuard.Health.OK
            } else if (AppNetworkGuard.lastHealth() == AppNetworkGuard.Health.BLOCKED &&
                VpnRuntimeState.value() == VpnRuntimeState.Value.ERROR &&
                AppNetworkGuard.isFresh()
            ) {
                AppNetworkGuard.Health.BLOCKED
            } else AppNetworkGuard.checkAndRecover(context)
            JSONObject()
                .put("ok", true)
                .put("health", health.name.lowercase(Locale.ROOT))
                .put(
                    "detail",
                    if (health == AppNetworkGuard.Health.BLOCKED) {
                        "Android is still blocking PELVARA's network after an earlier VPN " +
                            "session. Restart the TV box to clear it."
                    } else ""
                )
        }
    }

    /**
     * Each playback call is ignored after destroy; otherwise it is forwarded with the page's
     * playback id.
     */
    @JavascriptInterface
    fun playStream(streamUrl: String, mimeType: String, playbackId: String) {
        if (!destroyed.get()) {
            playbackController.play(streamUrl, mimeType, playbackId)
        }
    }

    @JavascriptInterface
    fun playStreamFrom(
        streamUrl: String,
        mimeType: String,
        playbackId: String,
        startPositionMs: Long
    ) {
        if (!destroyed.get()) {
            playbackController.play(streamUrl, mimeType, playbackId, startPositionMs)
        }
    }

    @JavascriptInterface
    fun pausePlayback(playbackId: String) {
        if (!destroyed.get()) playbackController.pause(playbackId)
    }

    @JavascriptInterface
    fun resumePlayback(playbackId: String) {
        if (!destroyed.get()) playbackController.resume(playbackId)
    }

    @JavascriptInterface
    fun stopPlayback(playbackId: String) {
        if (!destroyed.get()) playbackController.stop(playbackId)
    }

    @JavascriptInterface
    fun seekPlayback(playbackId: String, positionMs: Long) {
        if (!destroyed.get()) playbackController.seekTo(playbackId, positionMs)
    }

    @JavascriptInterface
    fun requestPlaybackProgress(playbackId: String) {
        if (!destroyed.get()) playbackController.requestProgress(playbackId)
    }

    @JavascriptInterface
    fun requestSubtitleTracks(playbackId: String) {
        if (!destroyed.get()) playbackController.requestSubtitleTracks(playbackId)
    }

    @JavascriptInterface
    fun requestAudioTracks(playbackId: String) {
        if (!destroyed.get()) playbackController.requestAudioTracks(playbackId)
    }

    @JavascriptInterface
    fun selectAudioTrack(playbackId: String, trackId: String) {
        if (!destroyed.get()) playbackController.selectAudioTrack(playbackId, trackId)
    }

    @JavascriptInterface
    fun selectSubtitleTrack(playbackId: String, trackId: String) {
        if (!destroyed.get()) playbackController.selectSubtitleTrack(playbackId, trackId)
    }

    // Converts page pixels to device pixels: the WebView's native width over the
    // page's width, or the display density when either is missing.
    private fun frameScale(pageWidth: Double): Double {
        val nativeWidth = webView.width
        // Example: a WebView 1,920 pixels wide showing a page 960 pixels wide gives a scale of
        // 2.0.
        return if (pageWidth > 0 && nativeWidth > 0) nativeWidth / pageWidth
        else context.resources.displayMetrics.density.toDouble()
    }

    @JavascriptInterface
    fun setPlaybackFrame(left: Double, top: Double, width: Double, height: Double, pageWidth: Double) {
        if (destroyed.get()) return
        val scale = frameScale(pageWidth)
        val frameLeft = Math.round(left * scale).toInt()
        val frameTop = Math.round(top * scale).toInt()
        val frameRight = Math.round((left + width) * scale).toInt()
        val frameBottom = Math.round((top + height) * scale).toInt()
        playbackController.updateFrame(frameLeft, frameTop, frameRight - frameLeft, frameBottom - frameTop)
    }

    // Same scale as the frame; a negative radius removes the style.
    @JavascriptInterface
    fun setPlaybackFrameStyle(
        radius: Double,
        border: Double,
        borderColor: Double,
        outsideLeft: Double,
        outsideRight: Double,
        pageWidth: Double
    ) {
        if (destroyed.get()) return
        if (radius < 0) {
            playbackController.updateFrameStyle(null)
            return
        }
        val scale = frameScale(pageWidth)
        // The colour arrives as a JavaScript number. toLong then toInt keeps its low 32 bits, so
        // 4,294,901,760 (0xFFFF0000) becomes the signed ARGB int -65,536. Radius and border are
        // scaled; the two outside margins are passed unscaled.
        playbackController.updateFrameStyle(
            FrameCornerView.Style(
                radius = (radius * scale).toFloat(),
                border = (border * scale).toFloat(),
                borderColor = borderColor.toLong().toInt(),
                outsideLeft = outsideLeft.toLong().toInt(),
                outsideRight = outsideRight.toLong().toInt()
            )
        )
    }

    // The installed version, as JSON.
    @JavascriptInterface
    fun getAppVersion(): String = JSONObject()
        .put("versionName", "0.6.1")
        .put("versionCode", 29)
        .toString()

    // The portal's prefs: snapshot() gives the whole map; set() stores one and
    // returns whether it was stored. On any error they give "{}" or false.
    @JavascriptInterface
    fun durableSnapshot(): String {
        return try {
            durableStore.snapshot()
        } catch (_: Exception) {
            "{}"
        }
    }

    @JavascriptInterface
    fun durableSet(key: String, value: String?): Boolean {
        return try {
            durableStore.set(key, value)
        } catch (_: Exception) {
            false
        }
    }

    // Audio settings of the native player.
    @JavascriptInterface
    fun setAudioPassthrough(enabled: Boolean) {
        if (!destroyed.get()) playbackController.setAudioPassthrough(enabled)
    }

    @JavascriptInterface
    fun setPreferredAudioLanguage(language: String) {
        if (!destroyed.get()) playbackController.setPreferredAudioLanguage(language)
    }

    @JavascriptInterface
    fun setAudioNormalization(enabled: Boolean) {
        if (!destroyed.get()) playbackController.setAudioNormalization(enabled)
    }

    @JavascriptInterface
    fun setVolumeBoost(db: Int) {
        if (!destroyed.get()) playbackController.setVolumeBoost(db)
    }

    @JavascriptInterface
    fun setPlaybackFullscreen() {
        if (!destroyed.get()) playbackController.updateFrame(0, 0, -1, -1)
    }

    // =========================================================================
    // Provider test and catalog loading
    // =========================================================================

    @JavascriptInterface
    fun testProvider(
        serverUrl: String,
        username: String,
        password: String,
        requestId: String
    ) {
        // Runs the endpoint diagnostic for a server and login. Any exception becomes a diagnostic
        // object with only error and detail filled in, and the result goes to the diagnostic
        // callback rather than the generic result callback.
        if (destroyed.get()) return
        submitRequest(requestId) {
            // Returns, consuming the mark, when a cancel landed between submitRequest's check and
            // this line. The finally removes any mark that arrives during the run.
            if (cancelledRequests.remove(requestId)) return@submitRequest
            try {
                val started = System.nanoTime()
                val stored = try {
                    executeRequest(serverUrl, username, password, requestId, started)
                } catch (error: Exception) {
                    val (kind, message) = safeNetworkError(error)
                    baseDiagnostic(elapsedSince(started)).apply {
                        put("error", kind)
                        put("detail", message)
                    }
                }
                deliver(requestId, stored)
            } finally {
                cancelledRequests.remove(requestId)
            }
        }
    }

    @JavascriptInterface
    fun bootstrapCatalog(
        serverUrl: String,
        username: String,
        password: String,
        requestId: String
    ) {
        if (destroyed.get()) return
        // Bootstrap results carry full category lists, so they go back through deliverChunked
        // rather than as one script.
        submitRequest(requestId) {
            if (cancelledRequests.remove(requestId)) return@submitRequest
            try {
                val result = try {
                    executeCatalogBootstrap(serverUrl, username, password, requestId)
                } catch (error: Exception) {
                    val (kind, message) = safeNetworkError(error)
                    JSONObject()
                        .put("ok", false)
                        .put("error", kind)
                        .put("detail", message)
                }
                deliverChunked(requestId, result)
            } finally {
                cancelledRequests.remove(requestId)
            }
        }
    }

    @JavascriptInterface
    fun loadCatalogSection(
        serverUrl: String,
        username: String,
        password: String,
        section: String,
        categoryId: String,
        offset: Int,
        pageSize: Int,
        requestId: String
    ) {
        if (destroyed.get()) return
        submitRequest(requestId) {
            if (cancelledRequests.remove(requestId)) return@submitRequest
            var batchIndex = 0
            var emittedCount = 0
            var rejectedRows = 0
            // Rows collected for the next non-final batch. The array is emptied and reused, never
            // replaced, because emitPending refers to this instance.
            val pendingBatch = JSONArray()
            var pendingBytes = 2
            // The page size is clamped to 1..250, but the offset is taken as given and checked
            // inside the try, so a negative offset reaches the page as a final error batch.
            val resolvedPageSize = pageSize.coerceIn(1, CATALOG_SECTION_MAX_PAGE_SIZE)
            val resolvedOffset = offset
            var scannedCount = 0
            var hasNextPage = false
            // Sends the rows gathered so far as a non-final batch; reset starts a fresh batch afterwards.
            fun emitPending(reset: Boolean = true) {
                // Counts the rows before sending them; emittedCount is the running total passed
                // with every batch. deliverCatalogBatch blocks until the page has evaluated the
                // batch, so batches arrive in order and the reader waits for the page.
                emittedCount += pendingBatch.length()
                deliverCatalogBatch(requestId, batchIndex, pendingBatch, false, emittedCount, "", "")
                batchIndex++
                if (reset) {
                    clearJsonArray(pendingBatch)
                    pendingBytes = 2
                }
            }
            try {
                // A bad offset or a category id over 128 characters raises
                // IllegalArgumentException, which safeNetworkError reports as invalid_url.
                if (resolvedOffset < 0) throw IllegalArgumentException("Invalid catalog offset.")
                if (categoryId.length > 128) throw IllegalArgumentException("Invalid category id.")
                // Each section maps to its Player-API action and the fields kept per row. Any
                // other name ends the request with invalid_section.
                val specification = when (section) {
                    "movies" -> SectionSpecification(
                        "get_vod_streams",
                        setOf(
                            "stream_id", "name", "stream_icon", "category_id", "container_extension",
                            "year", "releaseDate", "rating_5based", "rating", "added"
                        )
                    )
                    "series" -> SectionSpecification(
                        "get_series",
                        setOf(
                            "series_id", "name", "cover", "category_id", "year", "releaseDate",
                            "rating_5based", "rating", "last_modified"
                        )
                    )
                    "live" -> SectionSpecification(
                        "get_live_streams",
                        setOf(
                            "stream_id", "num", "name", "stream_icon", "category_id",
                            "epg_channel_id", "stream_type"
                        )
                    )
                    else -> throw InvalidSectionException()
                }
                val server = parseServer(serverUrl)
                // Authenticates first with a call of its own. An inactive login ends the request
                // as invalid_login.
                if (!requestAuthActive(server, username, password, requestId, "section-auth")) throw InactiveAuthException()
                // category_id is sent only when the trimmed id is not empty, so a blank id lists
                // the whole section.
                withPlayerApiReader(
                    server,
                    username,
                    password,
                    specification.action,
                    requestId,
                    "section-$section",
                    categoryId.trim().takeIf { it.isNotEmpty() }?.let { mapOf("category_id" to it) }.orEmpty()
                ) { reader ->
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                        throw ProviderResponseException(status = 0, message = "Provider returned invalid section JSON.")
                    }
                    reader.beginArray()
                    var scanned = 0
                    while (reader.hasNext()) {
                        ensureRequestActive(requestId)
                        // Rows before the requested offset are skipped without being parsed.
                        if (scanned < resolvedOffset) {
                            reader.skipValue()
                            scanned++
                            continue
                        }
                        // The page is full; one more row exists, so the caller is told there is more.
                        if (scannedCount >= resolvedPageSize) {
                            hasNextPage = true
                            // Throwing ends the read at once and leaves the rest of the body
                            // unread; the catch below then finishes the page exactly as a normal
                            // end does. Example: offset 250 and page size 250 skip rows 0..249,
                            // read rows 250..499, and stop at row 500 with hasNextPage true and
                            // nextOffset 500.
                            throw CatalogPageCompleteException()
                        }
                        // scannedCount counts every row read for the page, including rows that are
                        // not objects or are rejected as oversized, so nextOffset stays a position
                        // in the provider's list.
                        scannedCount++
                        val item = readAllowlistedObject(reader, specification.fields)
                        if (item != null) {
                            val itemBytes = item.toString().toByteArray(Charsets.UTF_8).size
                            // A row that cannot fit into any batch on its own is counted as rejected.
                            if (itemBytes + 2 > CATALOG_BATCH_MAX_BYTES) {
                                rejectedRows++
                            } else {
                                // A comma is counted for every row after the first. Example: a
                                // batch holding one 30,000-byte row has pendingBytes 30,002, and a
                                // 20,000-byte row would make 50,003, over 48,000. The first row is
                                // therefore sent alone, and the new row starts a fresh batch with
                                // no comma.
                                var separatorBytes = if (pendingBatch.length() > 0) 1 else 0
                                if (
                                    pendingBatch.length() > 0 &&
                                    pendingBytes + itemBytes + separatorBytes > CATALOG_BATCH_MAX_BYTES
                                ) {
                                    emitPending()
                                    separatorBytes = 0
                                }
                                pendingBatch.put(item)
                                pendingBytes += itemBytes + separatorBytes
                            }
                        }
                        // Besides the byte limit, a batch is sent as soon as it holds 200 rows.
                        if (pendingBatch.length() == CATALOG_BATCH_SIZE || pendingBytes >= CATALOG_BATCH_MAX_BYTES) {
                            emitPending()
                        }
                    }
                    reader.endArray()
                    // The last non-empty batch is sent before the completion marker, which always
                    // carries an empty row array.
                    if (pendingBatch.length() > 0) emitPending(reset = false)
                }
                // The final marker reports the page's position. hasNextPage is false on this path
                // because the list ended, and nextOffset is the offset plus the rows read.
                deliverCatalogBatch(
                    requestId,
                    batchIndex,
                    JSONArray(),
                    true,
                    emittedCount,
                    "",
                    catalogRejectionDetail(rejectedRows),
                    resolvedOffset,
                    resolvedPageSize,
                    hasNextPage,
                    resolvedOffset + scannedCount
                )
            } catch (pageComplete: CatalogPageCompleteException) {
                if (pendingBatch.length() > 0) emitPending(reset = false)
                deliverCatalogBatch(
                    requestId,
                    batchIndex,
                    JSONArray(),
                    true,
                    emittedCount,
                    "",
                    catalogRejectionDetail(rejectedRows),
                    resolvedOffset,
                    resolvedPageSize,
                    hasNextPage,
                    resolvedOffset + scannedCount
                )
            } catch (error: Exception) {
                // Errors reach the page only while the request is still live. After a cancel, a
                // destroy or a thread interrupt, the request ends without a final batch.
                if (
                    !destroyed.get() &&
                    !Thread.currentThread().isInterrupted &&
                    !cancelledRequests.contains(requestId)
                ) {
                    val (errorCode, errorDetail) = when (error) {
                        is InactiveAuthException -> "invalid_login" to "Provider authentication is not active."
                        is InvalidSectionException -> "invalid_section" to "Catalog section was not recognized."
                        else -> safeNetworkError(error)
                    }
                    // Delivery can itself fail when the request was cancelled meanwhile or the
                    // WebView stopped. Such a failure is swallowed.
                    try {
                        deliverCatalogBatch(
                            requestId,
                            batchIndex,
                            JSONArray(),
                            true,
                            emittedCount,
                            errorCode,
                            errorDetail
                        )
                    } catch (deliveryError: Exception) {
                    }
                }
            } finally {
                cancelledRequests.remove(requestId)
            }
        }
    }

    /**
     * Downloads the provider's M3U playlist to a temporary file, then indexes its live entries in batches.
     * Unless the provider is known to have no live rows, the rows are written to a staging scope that
     * replaces the live dataset at the end.
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class, ProviderResponseException::class)
    private fun indexCredentialPlaylist(server: HttpUrl, username: String, password: String, providerScope: String, requestId: String): JSONObject {
        // A previous count of 0 writes straight into the provider scope. Any other value,
        // including -1 when the freshness read failed, indexes into staging and swaps it in only
        // after every write has finished, so a failed run leaves the old live list in place.
        val stagingScope = "${providerScope}__staging"
        val previousLiveCount = try { cache.freshness(providerScope, "live").optInt("rowCount", 0) } catch (e: Exception) { -1 }
        val previousRadioCount = try { cache.freshness(providerScope, "radio").optInt("rowCount", 0) } catch (e: Exception) { -1 }
        // expectedCount seeds the progress total from the previous count until the downloaded
        // file's entry count is known.
        var expectedCount = previousLiveCount.coerceAtLeast(1)
        val effectiveScope = if (previousLiveCount != 0) stagingScope else providerScope
        // buildEndpointUrl drops any endpoint name, credentials and query from the configured URL
        // before get.php is appended.
        val url = buildEndpointUrl(server, "get.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .addQueryParameter("type", "m3u_plus")
            .addQueryParameter("output", "ts")
            .build()
        // catalogClient has no overall call timeout, so a large playlist may keep downloading as
        // long as data arrives within the read timeout.
        val call = catalogClient.newCall(
            Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 PelvaraTV-Android/0.2")
                .header("Accept", "audio/x-mpegurl, application/x-mpegURL, text/plain, */*")
                .get()
                .build(),
        )
        val activeKey = "${requestId}-playlist-index"
        // Registered under "<requestId>-playlist-index", so cancelProviderRequest can cancel the
        // download.
        synchronized(this) { activeCalls[activeKey] = call }
        val startedAt = System.currentTimeMillis()
        // Staging is cleared before the download starts, so rows left by an earlier aborted run
        // are not mixed in.
        cache.clear(stagingScope, "live")
        cache.clear(stagingScope, "radio")
        var count = 0
        var radioCount = 0
        val live = JSONArray()
        val radios = JSONArray()
        val groups = HashMap<String, String>()
        // A single writer thread keeps cache writes in submission order while parsing continues,
        // and writes holds their futures.
        val groupWriter = Executors.newSingleThreadExecutor()
        val writes = ArrayDeque<Future<*>>()
        val values = HashMap<String, String>()
        // The playlist is saved to a temp file named after the request and then parsed from disk
        // in a second pass. The file is deleted in the finally.
        val tempFile = File(context.cacheDir, "playlist-$requestId.m3u")
        try {
            var downloadedBytes = 0L
            val entryCounter = PlaylistEntryCounter()
            call.execute().use { response ->
                if (!response.isSuccessful) throw ProviderResponseException(response.code, "Provider playlist request failed.")
                val body = response.body ?: throw ProviderResponseException(response.code, "Provider returned an empty playlist.")
                // contentLength is -1 when the size is unknown, and -1 / 1024 is 0, so an unknown
                // size posts no download progress.
                val expectedKb = (body.contentLength() / 1024L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                body.byteStream().use { input ->
                    tempFile.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureRequestActive(requestId)
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            // PlaylistEntryCounter sees the same bytes as they are written, so the
                            // entry total is known when parsing starts.
                            entryCounter.feed(buffer, read)
                            downloadedBytes += read.toLong()
                            if (expectedKb > 0) {
                                // Example: 7 MiB of a declared 10 MiB gives 0.7 × 0.35 = 0.245 of
                                // the bar.
                                deliverCatalogProgress(requestId, "live", (downloadedBytes / 1024L).toInt().coerceAtMost(expectedKb), expectedKb, 0, "download", fraction = downloadedBytes * LIVE_PLAYLIST_DOWNLOAD_SHARE / (expectedKb * 1024.0))
                            }
                        }
                        entryCounter.finish()
                    }
                }
            }
            // A counted total replaces the estimate; a count of zero keeps the estimate.
            if (entryCounter.count > 0) expectedCount = entryCounter.count
            deliverCatalogProgress(requestId, "live", 0, expectedCount, 0, fraction = playlistFraction(entryCounter.count, 0))
            tempFile.bufferedReader().use { reader ->
                val header = reader.readLine()
                // A first line that does not start with #EXTM3U raises ProviderPayloadIOException,
                // which the live retry loop does not retry.
                if (!(header ?: "").trimStart().startsWith("#EXTM3U")) throw ProviderPayloadIOException("Provider did not return an M3U playlist.")
                // pendingExtinf holds the last #EXTINF line until the next non-comment line, which
                // is its URL. A URL with no #EXTINF before it is skipped, and other # lines in
                // between are ignored.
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
                    val extinf = pendingExtinf ?: continue
                    if (line.startsWith("#")) continue
                    pendingExtinf = null
                    if (isVodLine(line)) continue
                    // The info line is already cleared at this point, so a line that does not
                    // parse as a URL drops the whole entry and the next entry starts clean.
                    val streamUrl = line.toHttpUrlOrNull() ?: continue
                    val path = streamUrl.encodedPath.lowercase(Locale.ROOT)
                    val isRadio = path.contains("/radio/")
                    // Movie, series and radio streams are not indexed from the playlist.
                    if (path.contains("/movie/") || path.contains("/series/") || isRadio) continue
                    val contentType = if (isRadio) "radio" else "live"
                    val index = if (contentType == "radio") radioCount else count
                    // The title comes from the text after the last comma, then from tvg-name, then
                    // from "Channel N" by position. Example: #EXTINF:-1 tvg-name="News", with
                    // nothing after the comma gives "News".
                    val title = run {
                        val comma = extinf.lastIndexOf(',')
                        val explicit = if (comma >= 0) extinf.substring(comma + 1).trim() else ""
                        explicit.ifBlank { attribute(values, extinf, "tvg-name") }
                            .ifBlank { if (contentType == "radio") "Radio ${index + 1}" else "Channel ${index + 1}" }
                    }
                    // A missing group gives "Uncategorized", and the group name fills both
                    // category_id and group_name.
                    val groupTitle = attribute(values, extinf, "group-title").ifBlank { if (contentType == "radio") "Radio" else "Uncategorized" }
                    val logo = attribute(values, extinf, "tvg-logo")
                    val epg = attribute(values, extinf, "tvg-id")
                    val segment = streamUrl.pathSegments.lastOrNull().orEmpty()
                    val streamId = segment.substringBeforeLast('.', segment)
                    val displayIndex = if (contentType == "radio") "R${index + 1}" else (index + 1).toString()
                    val item = JSONObject()
                        .put("stream_id", streamId).put("num", displayIndex).put("name", title)
                        .put("stream_icon", logo).put("category_id", groupTitle).put("group_name", groupTitle)
                        .put("epg_channel_id", epg).put("stream_type", contentType).put("stream_url", line)
                    val target = if (contentType == "radio") radios else live
                    target.put(item)
                    if (contentType == "radio") radioCount += 1 else count += 1
                    // A full batch of 200 goes to flushBatch with the index of its first row.
                    // Because count was already advanced, that index is count - 200.
                    if (target.length() >= 200) {
                        flushBatch(writes, groupWriter, effectiveScope, startedAt, contentType, target, index - target.length() + 1)
                        // Example: 400 of 1,000 counted entries gives 0.35 + 0.65 × 0.4 = 0.61 of
                        // the bar.
                        deliverCatalogProgress(
                            requestId,
                            "live",
                            count,
                            expectedCount,
                            count,
                            fraction = playlistFraction(entryCounter.count, count),
                        )
                    }
                }
            }
            // The remaining partial batches go out after parsing, and every queued write is
            // awaited before the swap, so the swap only sees finished pages.
            flushBatch(writes, groupWriter, effectiveScope, startedAt, "live", live, count - live.length())
            flushBatch(writes, groupWriter, effectiveScope, startedAt, "radio", radios, radioCount - radios.length())
            while (writes.isNotEmpty()) awaitWrite(writes.removeFirst())
            if (effectiveScope == stagingScope) {
                // replaceDatasetFromScope moves the staged live rows over the provider's live
                // dataset.
                cache.replaceDatasetFromScope(stagingScope, providerScope, "live")
            }
        } finally {
            // Even on failure, the writer is drained for up to 30 seconds, the call is
            // unregistered and the temp file is deleted.
            groupWriter.shutdown()
            groupWriter.awaitTermination(30, TimeUnit.SECONDS)
            synchronized(this) { activeCalls.remove(activeKey) }
            tempFile.delete()
        }
        // radioIndexed reports the radio count read before the run, floored at 0.
        return JSONObject().put("ok", true).put("indexed", count).put("radioIndexed", previousRadioCount.coerceAtLeast(0)).put("source", "m3u")
    }

    // The download fills the first 35% of the bar and the indexed entries the rest; with no
    // entry count yet the bar stays at the end of the download share.
    private fun playlistFraction(total: Int, done: Int): Double =
        if (total <= 0) LIVE_PLAYLIST_DOWNLOAD_SHARE
        else LIVE_PLAYLIST_DOWNLOAD_SHARE + (1 - LIVE_PLAYLIST_DOWNLOAD_SHARE) * done.coerceAtMost(total) / total

    /**
     * Unwraps ExecutionException, so the writer's own exception, such as a database error, reaches
     * the caller.
     */
    private fun awaitWrite(future: Future<*>) {
        try {
            future.get()
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        }
    }

    private fun flushBatch(
        deque: ArrayDeque<Future<*>>,
        executor: ExecutorService,
        scope: String,
        updatedAt: Long,
        dataset: String,
        batch: JSONArray,
        startIndex: Int
    ) {
        if (batch.length() == 0) return
        // The rows are copied before the shared batch array is emptied and refilled, because the
        // write runs later on the writer thread and must see only this batch.
        val batchCopy = JSONArray().apply { for (i in 0 until batch.length()) put(batch.get(i)) }
        clearJsonArray(batch)
        // Backpressure: if 3 writes are already queued, wait for the oldest before submitting more
        while (deque.size >= 3) {
            awaitWrite(deque.removeFirst())
        }
        val future = executor.submit {
            cache.writePageBulk(scope, dataset, startIndex, batchCopy, updatedAt)
        }
        deque.addLast(future)
    }

    /**
     * Finds name="value" where the name is at the start or after whitespace, so tvg-id is not
     * matched inside xtvg-id. After a false hit the search resumes one character later, so a later
     * real occurrence is still found. An unterminated value or an absent name gives "".
     */
    private fun attribute(needles: HashMap<String, String>, extinf: String, name: String): String {
        // The needle per attribute name is built once and reused from needles.
        val needle = needles.getOrPut(name) { "$name=\"" }
        var searchFrom = 0

        while (true) {
            val at = extinf.indexOf(needle, searchFrom)
            if (at < 0) return ""
            if (at == 0 || extinf[at - 1].isWhitespace()) {
                val start = at + needle.length
                val end = extinf.indexOf('"', start)
                return if (end < 0) "" else extinf.substring(start, end).trim()
            }
            searchFrom = at + 1
        }
    }

    /**
     * Checks anywhere in the line and ignores case, so a movie or series URL is dropped before it
     * is even parsed as a URL.
     */
    private fun isVodLine(line: String): Boolean {
        return line.contains("/movie/", ignoreCase = true) || line.contains("/series/", ignoreCase = true)
    }

    // ─── Category-based live catalog rebuild ──────────────────────────────────
    // Fetches every live category in parallel on a pool of 8 threads, deduplicates
    // the streams by stream_id and swaps the result into the live cache only when
    // enough streams were found.
    private fun rebuildLiveCatalogByCategories(
        server: HttpUrl,
        username: String,
        password: String,
        scope: String,
        requestId: String
    ): JSONObject {
        // Rows are written to a separate rebuild scope and replace the live dataset only after the
        // count checks below. Rows left there by an earlier run are cleared first.
        val rebuildScope = "${scope}__category_rebuild"
        cache.clear(rebuildScope, LIVE_SECTION)
        val updatedAt = System.currentTimeMillis()

        // Step 1: fetch category list (single call)
        val categories: JSONArray
        // A failed category list ends the rebuild with ok false and leaves the live dataset
        // untouched.
        try {
            categories = withPlayerApiReader(
                server, username, password, "get_live_categories", requestId, "rebuild-live-categories"
            ) { reader -> readCategoryArray(reader) }
        } catch (error: Exception) {
            val (_, detail) = safeNetworkError(error)
            return JSONObject()
                .put("ok", false)
                .put("source", "category_rebuild")
                .put("indexed", 0)
                .put("detail", "Could not load live categories: $detail")
        }

        val totalCategories = categories.length()
        val allowedFields = setOf(
            "stream_id", "num", "name", "stream_icon", "category_id", "epg_channel_id", "stream_type"
        )

        // Step 2: fetch each category's streams in parallel; a null row list marks a failed category
        val pool = Executors.newFixedThreadPool(8)
        // take() hands back category results in completion order, so rows are written in the order
        // categories finish, not in the provider's order.
        val completionService = java.util.concurrent.ExecutorCompletionService<Pair<String, JSONArray?>>(pool)
        var submitted = 0
        for (index in 0 until categories.length()) {
            val categoryId = categories.optJSONObject(index)
                ?.optString("category_id").orEmpty().trim()
            if (categoryId.isBlank()) continue
            // Any exception inside a category, a cancel included, yields a null list. That is
            // counted below as a failed category rather than ending the rebuild.
            completionService.submit {
                var result: JSONArray? = null
                try {
                    withPlayerApiReader(
                        server, username, password, "get_live_streams", requestId,
                        "rebuild-live-$categoryId",
                        extra = mapOf("category_id" to categoryId)
                    ) { reader ->
                        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return@withPlayerApiReader }
                        reader.beginArray()
                        result = JSONArray()
                        while (reader.hasNext()) {
                            ensureRequestActive(requestId)
                            val row = readAllowlistedObject(reader, allowedFields)
                                ?: continue
                            result!!.put(row)
                        }
                        reader.endArray()
                    }
                    Pair(categoryId, result ?: JSONArray())
                } catch (_: Exception) {
                    Pair(categoryId, null)
                }
            }
            submitted++
        }
        // If no category was submitted, nothing is posted, because deliverCatalogProgress ignores
        // a total of 0.
        deliverCatalogProgress(requestId, LIVE_SECTION, 0, submitted, 0, "categories", 0.0)

        // Step 3: collect results and write deduplicated pages as we go.
        val dedupWriteBatch = 150
        val seenStreamIds = mutableSetOf<String>()
        var writtenCount = 0        // total deduped rows written to cache (monotonically increasing)
        var categoriesWithStreams = 0
        var failedCategories = 0
        var dedupBatch = JSONArray()

        fun flushDedupBatch() {
            if (dedupBatch.length() == 0) return
            val bytes = dedupBatch.toString().toByteArray(Charsets.UTF_8)
            val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
            cache.writePage(rebuildScope, LIVE_SECTION, writtenCount, encoded, updatedAt)
            writtenCount += dedupBatch.length()
            clearJsonArray(dedupBatch)
        }

        try {
            repeat(submitted) {
                ensureRequestActive(requestId)
                // Blocks for the next finished category. A cancel is noticed between categories by
                // the check above.
                val (_, rows) = completionService.take().get()
                if (rows == null) {
                    failedCategories++
                    return@repeat
                }
                var addedFromCategory = 0
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    val id = row.optString("stream_id").trim()
                    if (id.isBlank()) continue
                    // The first occurrence wins, so a stream listed in several categories is kept
                    // under whichever category finished first.
                    if (!seenStreamIds.add(id)) continue
                    dedupBatch.put(row)
                    addedFromCategory++
                    if (dedupBatch.length() >= dedupWriteBatch) flushDedupBatch()
                }
                flushDedupBatch()  // each category ends on its own page boundary
                if (addedFromCategory > 0) categoriesWithStreams++
                deliverCatalogProgress(
                    requestId,
                    LIVE_SECTION,
                    it + 1,
                    submitted,
                    writtenCount,
                    "categories",
                    (it + 1).toDouble() / submitted
                )
            }
        } finally {
            // shutdownNow interrupts category fetches still running when the loop ends early
            // through an exception.
            pool.shutdownNow()
        }

        // Fewer than 1,000 unique streams counts as a failed rebuild: the staged rows are dropped
        // and ok is false.
        if (writtenCount < CATEGORY_REBUILD_THRESHOLD) {
            cache.clear(rebuildScope, LIVE_SECTION)
            return JSONObject()
                .put("ok", false)
                .put("indexed", writtenCount)
                .put("source", "category_rebuild_incomplete")
                .put("categoryCount", totalCategories)
                .put("categoriesWithRows", categoriesWithStreams)
                .put("failedCategories", failedCategories)
                .put("detail", "Category rebuild found only $writtenCount unique streams from $categoriesWithStreams/$totalCategories categories.")
        }

        val previousCount = try {
            cache.freshness(scope, LIVE_SECTION).optInt("rowCount", 0)
        } catch (_: Exception) { 0 }
        // A large existing list must be matched to 85%: with 20,000 cached rows the rebuild needs
        // 17,000. Below 10,000 cached rows the floor of 1,000 applies.
        val required = when {
            previousCount >= 10_000 -> (previousCount * 0.85).toInt()
            else -> CATEGORY_REBUILD_THRESHOLD
        }
        // Falling short keeps the cached list and reports ok with the cached count.
        if (writtenCount < required) {
            cache.clear(rebuildScope, LIVE_SECTION)
            val radioFreshness = try { cache.freshness(scope, "radio") } catch (_: Exception) { JSONObject() }
            return JSONObject()
                .put("ok", true)
                .put("indexed", previousCount)
                .put("radioIndexed", radioFreshness.optInt("rowCount", 0))
                .put("source", "local_cache_preserved")
                .put("categoryCount", totalCategories)
                .put("categoriesWithRows", categoriesWithStreams)
                .put("failedCategories", failedCategories)
                .put("detail", "Fresh rebuild was incomplete; kept $previousCount cached channels.")
        }
        // Only here is the rebuilt set swapped over the live dataset.
        cache.replaceDatasetFromScope(rebuildScope, scope, LIVE_SECTION)
        val radioFreshness = try { cache.freshness(scope, "radio") } catch (_: Exception) { JSONObject() }
        return JSONObject()
            .put("ok", true)
            .put("indexed", writtenCount)
            .put("radioIndexed", radioFreshness.optInt("rowCount", 0))
            .put("source", "category_rebuild")
            .put("categoryCount", totalCategories)
            .put("categoriesWithRows", categoriesWithStreams)
            .put("failedCategories", failedCategories)
            .put("detail", "Rebuilt $writtenCount live streams from $categoriesWithStreams/$totalCategories categories.")
    }

    // Walks every live category and appends the streams not seen yet to the provider's
    // live cache, keeping each written page under 200 rows and about 48000 bytes.
    // Returns the write index after the last appended row.
    private fun appendLiveCategorySweep(
        server: HttpUrl,
        username: String,
        password: String,
        providerScope: String,
        requestId: String,
        startIndex: Int,
        seenStreamIds: MutableSet<String>,
        updatedAt: Long
    ): Int {
        // A failed category list returns startIndex unchanged, so the sweep adds nothing.
        val categories = try {
            withPlayerApiReader(
                server, username, password, "get_live_categories", requestId, "enrich-live-categories"
            ) { reader -> readCategoryArray(reader) }
        } catch (error: Exception) {
            return startIndex
        }

        val allowedFields = setOf(
            "stream_id", "num", "name", "stream_icon", "category_id", "epg_channel_id", "stream_type"
        )
        // writeIndex continues after the rows the main pass wrote, so sweep rows are appended
        // after them.
        var writeIndex = startIndex
        // Estimated serialized size of the pending batch, starting with its brackets
        var batchBytes = 2

        // Uses the same byte accounting as loadCatalogSection: 2 bytes of brackets, plus each row,
        // plus a comma between rows.
        fun flush(batch: JSONArray) {
            if (batch.length() == 0) return
            val bytes = batch.toString().toByteArray(Charsets.UTF_8)
            cache.writePage(
                providerScope,
                LIVE_SECTION,
                writeIndex,
                Base64.encodeToString(bytes, Base64.NO_WRAP),
                updatedAt
            )
            writeIndex += batch.length()
            clearJsonArray(batch)
            batchBytes = 2
        }

        for (catIndex in 0 until categories.length()) {
            ensureRequestActive(requestId)
            val categoryId = categories.optJSONObject(catIndex)
                ?.optString("category_id").orEmpty()
            if (categoryId.isBlank()) continue

            // Each category starts its own batch, so a page never mixes rows of two categories.
            val batch = JSONArray()
            batchBytes = 2
            try {
                withPlayerApiReader(
                    server, username, password, "get_live_streams", requestId, "enrich-live-$categoryId",
                    extra = mapOf("category_id" to categoryId)
                ) { reader ->
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return@withPlayerApiReader }
                    reader.beginArray()
                    while (reader.hasNext()) {
                        ensureRequestActive(requestId)
                        val row = readAllowlistedObject(reader, allowedFields)
                            ?: continue
                        val id = row.optString("stream_id").trim()
                        // Rows already seen in the main pass, or earlier in the sweep, are
                        // skipped. seenStreamIds is the same set the enrichment step uses next.
                        if (id.isBlank() || !seenStreamIds.add(id)) continue

                        val rowBytes = row.toString().toByteArray(Charsets.UTF_8).size
                        // A row that could not fit a page on its own is dropped; 48,000 matches
                        // CATALOG_BATCH_MAX_BYTES.
                        if (rowBytes + 2 > 48000) continue

                        // Count the comma the row adds when the batch is serialized.
                        val projected = rowBytes + if (batch.length() > 0) 1 else 0
                        if (batch.length() > 0 &&
                            (batch.length() >= 200 ||
                                batchBytes + projected > 48000)
                        ) {
                            flush(batch)
                        }
                        batch.put(row)
                        // The comma is counted for every row after the first, matching the
                        // projection above.
                        batchBytes += rowBytes + if (batch.length() > 1) 1 else 0
                    }
                    reader.endArray()
                }
                // The category's last partial batch is written even if later categories fail.
                flush(batch)
            } catch (error: Exception) {
                // A failed category leaves the categories already merged in place.
            }

            // Example: after the 4th of 10 categories the bar reads 0.3 + 4 × 0.55 / 10 = 0.52.
            deliverCatalogProgress(
                requestId, LIVE_SECTION, writeIndex, maxOf(writeIndex, 1), writeIndex,
                fraction = (catIndex + 1) * LIVE_FALLBACK_SWEEP_SHARE / categories.length() + LIVE_FALLBACK_LIST_SHARE
            )
        }

        return writeIndex
    }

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
        // Sends the same get.php request as indexCredentialPlaylist, but this pass streams the
        // body directly instead of saving it first.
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
        // Registered under "<requestId>-m3u-enrichment", so the request's cancel also stops this
        // download.
        val enrichmentRequestId = "$requestId-m3u-enrichment"
        synchronized(this) {
            activeCalls[enrichmentRequestId] = call
        }
        // liveCount continues from the end of the sweep, so new playlist rows are appended after
        // everything already written.
        var liveCount = startLiveIndex
        // Index of the first entry in the pending live batch
        var liveBatchStart = startLiveIndex
        var radioCount = 0
        val liveItems = JSONArray()
        val radioItems = JSONArray()
        // Metadata overlays for streams already in the cache, keyed by stream id. A later line for
        // the same id replaces an earlier overlay.
        val overlays = linkedMapOf<String, JSONObject>()
        val attributeCache = HashMap<String, Regex>()
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) return liveCount to radioCount
                val body = response.body ?: return liveCount to radioCount
                val total = body.contentLength()
                // Holder that the byte-counting stream updates; the progress fraction reads it.
                val read = object { var value = 0L }
                var lines = 0
                var pendingInfo: String? = null
                // The body's declared charset is used, or UTF-8 when none is given.
                BufferedReader(InputStreamReader(ByteCountingInputStream(body.byteStream()) { read.value = it }, body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8), 8192).use { reader ->
                    val header = reader.readLine() ?: return liveCount to radioCount
                    // A missing or non-M3U header returns the counts unchanged, without an error.
                    if (!header.trimStart().startsWith("#EXTM3U")) return liveCount to radioCount
                    while (true) {
                        ensureRequestActive(requestId)
                        val line = reader.readLine() ?: break
                        val value = line.trim()
                        lines += 1
                        // Progress is posted every 500 lines, and only when the length is known.
                        // Example: half of the body read gives 0.5 × 0.15 + 0.85 = 0.925.
                        if (lines % 500 == 0 && total > 0) {
                            deliverCatalogProgress(requestId, "live", liveCount, maxOf(liveCount, 1), liveCount, fraction = read.value.toDouble() * LIVE_FALLBACK_ENRICHMENT_SHARE / total + (LIVE_FALLBACK_LIST_SHARE + LIVE_FALLBACK_SWEEP_SHARE))
                        }
                        when {
                            value.startsWith("#EXTINF:", ignoreCase = true) -> pendingInfo = value
                            value.isEmpty() || value.startsWith("#") || pendingInfo == null -> Unit
                            else -> {
                                val url = value.toHttpUrlOrNull()
                                // A URL that does not parse, or a movie or series URL, clears the
                                // pending info, so the entry is skipped.
                                if (url == null || url.encodedPath.lowercase().let { "/movie/" in it || "/series/" in it }) {
                                    pendingInfo = null
                                } else {
                                    val group = extinfAttribute(attributeCache, pendingInfo!!, "group-title")
                                    val declaredType = extinfAttribute(attributeCache, pendingInfo!!, "stream-type")
                                        .ifBlank { extinfAttribute(attributeCache, pendingInfo!!, "type") }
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
                                    // extension; a segment with no dot is kept whole.
                                    val sourceId = url.pathSegments.lastOrNull().orEmpty().substringBeforeLast('.')
                                    // Radio entries are not added here: those found by the group
                                    // name checks above, a /radio/ path or a declared radio type.
                                    // Entries whose URL has no usable last segment are skipped
                                    // too.
                                    if (isRadio || sourceId.isBlank()) {
                                        pendingInfo = null
                                    } else {
                                        // The name comes from the text after the last comma, then
                                        // from tvg-name, then from "Station".
                                        val commaIndex = pendingInfo!!.lastIndexOf(',')
                                        val extractedName = if (commaIndex < 0) "" else pendingInfo!!.substring(commaIndex + 1).trim()
                                        val name = extractedName.ifBlank {
                                            extinfAttribute(attributeCache, pendingInfo!!, "tvg-name")
                                        }.ifBlank { "Station" }
                                        val categoryName = group.ifBlank { if (isRadio) "Radio" else "Uncategorized" }
                                        val streamIcon = extinfAttribute(attributeCache, pendingInfo!!, "tvg-logo")
                                        val epgChannelId = extinfAttribute(attributeCache, pendingInfo!!, "tvg-id")
                                        when {
                                            // A stream already known only adds an overlay of its
                                            // logo, guide id and group; no new row is written.
                                            !isRadio && sourceId in seenStreamIds -> {
                                                overlays[sourceId] = JSONObject().put("stream_icon", streamIcon).put("epg_channel_id", epgChannelId).put("group_name", categoryName)
                                            }
                                            isRadio -> {
                                                radioCount += 1
                                                radioItems.put(JSONObject().put("stream_id", sourceId).put("num", "R$radioCount").put("name", name).put("stream_icon", streamIcon).put("category_id", categoryName).put("group_name", categoryName).put("epg_channel_id", epgChannelId).put("stream_type", "radio").put("stream_url", value))
                                                if (radioItems.length() >= 200) flushPlaylistPage(this, providerScope, refreshedAt, "radio", radioItems, radioCount - 200)
                                            }
                                            else -> {
                                                // A new stream is marked seen, so a repeat later in
                                                // the playlist becomes an overlay instead of a
                                                // second row.
                                                seenStreamIds += sourceId
                                                // liveBatchStart records the catalog index of a
                                                // batch's first row whenever a new batch starts.
                                                if (liveItems.length() == 0) liveBatchStart = liveCount
                                                liveCount += 1
                                                liveItems.put(JSONObject().put("stream_id", sourceId).put("num", liveCount.toString()).put("name", name).put("stream_icon", streamIcon).put("category_id", categoryName).put("group_name", categoryName).put("epg_channel_id", epgChannelId).put("stream_type", "live").put("stream_url", value))
                                                if (liveItems.length() >= 200) flushPlaylistPage(this, providerScope, refreshedAt, "live", liveItems, liveBatchStart)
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
            // The remaining rows are flushed and the overlays applied only after a complete read.
            // An exception skips both, but pages already flushed stay written.
            flushPlaylistPage(this, providerScope, refreshedAt, "live", liveItems, liveBatchStart)
            flushPlaylistPage(this, providerScope, refreshedAt, "radio", radioItems, radioCount - radioItems.length())
            cache.enrichLiveMetadata(providerScope, overlays, refreshedAt)
        } catch (e: Exception) {
            // Enrichment is best-effort; keep what was collected so far.
        } finally {
            synchronized(this) { activeCalls.remove(enrichmentRequestId) }
        }
        return liveCount to radioCount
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
        val stagingScope = "${providerScope}__radio_staging"
        val discoveredHosts = try {
            InetAddress.getAllByName("all.api.radio-browser.info")
                .mapNotNull { addr ->
                    val name = addr.canonicalHostName
                    if (name.endsWith(".api.radio-browser.info")) "https://$name" else null
                }
                .distinct()
        } catch (error: Exception) {
            Log.w("RADIOSYNC", "DNS discovery for all.api.radio-browser.info failed: ${error.javaClass.simpleName}: ${error.message}")
            emptyList()
        }
        Log.d("RADIOSYNC", "discoveredHosts=$discoveredHosts")
        val hosts = (discoveredHosts + listOf(
            "https://de1.api.radio-browser.info",
            "https://de2.api.radio-browser.info",
            "https://nl1.api.radio-browser.info",
            "https://fi1.api.radio-browser.info"
        )).distinct()
        val resumedFromOffset = try { cache.freshness(stagingScope, "radio").optInt("rowCount", 0) } catch (error: Exception) {
            Log.w("RADIOSYNC", "cache.freshness threw before resume check: ${error.javaClass.simpleName}: ${error.message}")
            0
        }
        val liveRowCount = try { cache.freshness(providerScope, "radio").optInt("rowCount", 0) } catch (error: Exception) { 0 }
        Log.d("RADIOSYNC", "call#$callNumber resuming from staged rowCount=$resumedFromOffset (live rowCount=$liveRowCount)")
        val writerExecutor = Executors.newSingleThreadExecutor()
        val writeFuture = Ref.ObjectRef<Future<*>?>()
        try {
        var committed = resumedFromOffset
        var stationTarget = 50_000
        var stationTargetReady = false
        for (host in hosts) {
            if (!stationTargetReady) {
                stationTarget = radioStationTarget(this, host)
                stationTargetReady = true
            }
            while (true) {
                if (committed >= 50_000) {
                    deliverCatalogProgress(requestId, "radio", 100, 100, committed, null, RADIO_PAGES_SHARE)
                    return swapStagedRadio(
                        liveRowCount,
                        callNumber,
                        stagingScope,
                        providerScope,
                        writeFuture,
                        committed,
                        true
                    )
                }
                ensureRequestActive(requestId)
                if (System.currentTimeMillis() >= deadline) {
                    Log.w("RADIOSYNC", "call#$callNumber hit its ${maxWorkMs}ms deadline at offset=$committed — stopping cleanly")
                    deliverCatalogProgress(requestId, "radio", 100, 100, committed, null, RADIO_PAGES_SHARE)
                    return swapStagedRadio(
                        liveRowCount,
                        callNumber,
                        stagingScope,
                        providerScope,
                        writeFuture,
                        committed,
                        false
                    )
                }
                // A negative count means the host failed; zero means it reached the end of the catalog.
                val pageSize = 2000
                val added = fetchAndCommitPage(host, committed, pageSize, requestId, stagingScope, callNumber, updatedAt, writerExecutor, writeFuture)
                if (added < 0) {
                    Log.w("RADIOSYNC", "$host failed at offset=$committed — trying next host, keeping $committed committed rows")
                    break
                }
                if (added == 0) {
                    Log.d("RADIOSYNC", "$host reported end of catalog at offset=$committed")
                    deliverCatalogProgress(requestId, "radio", 100, 100, committed, null, RADIO_PAGES_SHARE)
                    return swapStagedRadio(
                        liveRowCount,
                        callNumber,
                        stagingScope,
                        providerScope,
                        writeFuture,
                        committed,
                        true
                    )
                }
                committed += added
                deliverCatalogProgress(requestId, "radio", committed.coerceAtMost(stationTarget), stationTarget, committed, null, (committed.toDouble() / stationTarget).coerceAtMost(1.0) * RADIO_PAGES_SHARE)
            }
        }
        Log.w("RADIOSYNC", "all hosts exhausted at offset=$committed — leaving committed rows in place")
        return swapStagedRadio(
            liveRowCount,
            callNumber,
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

    // Fetches one page of public radio stations, parses it and hands the rows to the cache.
    // Returns the number of rows on the page, or -1 when the page could not be used.
    private fun fetchAndCommitPage(
        host: String,
        offset: Int,
        limit: Int,
        requestId: String,
        scope: String,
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
        synchronized(this) {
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
                        reader.beginArray()
                        while (reader.hasNext()) {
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
                            if (stationUuid.isBlank() || title.isBlank() || streamUrl.toHttpUrlOrNull() == null) continue
                            val code = rawCountryCode.trim().uppercase(Locale.ROOT)
                            val displayCountry = if (code.length == 2) {
                                Locale("", code).displayCountry.takeIf { it.isNotBlank() }
                            } else null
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
                    pendingWrite.element = executor.submit {
                        cache.writePageBulk(
                            providerId = scope,
                            dataset = "radio",
                            startIndex = offset,
                            rows = pageChannels,
                            updatedAt = cachedAt,
                        )
                    }
                }
                val tWrite = System.nanoTime()
                val networkMs = (tResponse - tStart) / 1_000_000
                val parseMs = (tParse - tResponse) / 1_000_000
                val writeMs = (tWrite - tParse) / 1_000_000
                Log.d(
                    "RADIOSYNC",
                    "call#$callNumber page host=$host offset=$offset rows=$pageRowCount " +
                        "networkMs=$networkMs parseMs=$parseMs writeMs=$writeMs " +
                        "payloadBytes=${body.contentLength()}",
                )
                return pageChannels.length()
            }
        } catch (error: RadioWriteFailedException) {
            // A failed page write is rethrown instead of being treated as a failed page.
            throw error
        } catch (error: Exception) {
            Log.w("RADIOSYNC", "$host page offset=$offset threw: ${error::class.java.simpleName}: ${error.message}")
            return -1
        } finally {
            synchronized(this) {
                activeCalls.remove(pageKey)
            }
        }
    }

    // Reads a string or number value cut to maxChars; any other value is skipped and read as "".
    private fun nextText(reader: JsonReader, maxChars: Int): String {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return ""
        }
        return when (reader.peek()) {
            JsonToken.NUMBER, JsonToken.STRING -> reader.nextString().take(maxChars)
            else -> {
                reader.skipValue()
                ""
            }
        }
    }

    // Swaps the staged radio rows into the live set only when staging holds at least as many rows.
    private fun swapStagedRadio(
        liveRowCount: Int,
        callNumber: Int,
        stagingScope: String,
        providerScope: String,
        pendingWrite: Ref.ObjectRef<Future<*>?>,
        stagedRowCount: Int,
        complete: Boolean,
    ): RadioIndexResult {
        awaitRadioWrite(pendingWrite)
        if (stagedRowCount <= 0) return RadioIndexResult(liveRowCount, complete)
        if (stagedRowCount < liveRowCount) {
            Log.d(
                "RADIOSYNC",
                "call#$callNumber staged rowCount=$stagedRowCount < live rowCount=$liveRowCount \u2014 not swapping",
            )
            return RadioIndexResult(liveRowCount, complete)
        }
        return try {
            val rowCount = cache.replaceDatasetFromScope(stagingScope, providerScope, "radio")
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
                    callName = "radio-$action-${categoryId.orEmpty()}",
                    extra = categoryId?.let { mapOf("category_id" to it) }.orEmpty(),
                ) { reader ->
                    fun addRadioRow() {
                        val row = readAllowlistedObject(reader, radioFields) ?: return
                        val id = row.optString("stream_id").trim().ifBlank {
                            row.optString("radio_id").trim().ifBlank {
                                row.optString("id").trim().ifBlank { row.optString("station_id").trim() }
                            }
                        }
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
                return true
            } catch (ignored: Exception) {
                return false
            }
        }
        for (action in listOf("get_radios", "get_radio_streams", "get_radio", "get_live_radios")) {
            if (collect(action) && rows.isNotEmpty()) {
                selectedAction = action
                break
            }
            rows.clear()
            seenStreamIds.clear()
        }
        selectedAction?.let { action ->
            try {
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
            offset += page.length()
            clearJsonArray(page)
            pageBytes = 2
        }
        rows.forEach { row ->
            // A row too large to fit in a page on its own is skipped.
            val rowBytes = row.toString().toByteArray().size
            if (rowBytes + 2 > 48000) return@forEach
            val additionalBytes = rowBytes + if (page.length() > 0) 1 else 0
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
            pageBytes += rowBytes + if (page.length() > 1) 1 else 0
        }
        flushPage()
        return offset
    }

    /**
     * indexCatalogSection always starts at 0. resumeCatalogSection passes resumeFrom, which only
     * movies and series honour; live always restarts.
     */
    @JavascriptInterface
    fun indexCatalogSection(
        serverUrl: String,
        username: String,
        password: String,
        providerScope: String,
        section: String,
        requestId: String,
    ) {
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

    private fun indexCatalogSectionFrom(
        serverUrl: String,
        username: String,
        password: String,
        providerScope: String,
        section: String,
        resumeFrom: Int,
        requestId: String
    ) {
        // Runs the whole import on the four-thread index pool and reports one final result through
        // deliverNativeResult, with progress posted along the way.
        if (destroyed.get()) return
        submitRequest(requestId, indexExecutor) {
            // Keep catalog imports at a lower priority than interactive work.
            val previousPriority = Process.getThreadPriority(Process.myTid())
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            // Every section run counts as an index pull, so the cleanup's compaction waits for it.
            activeIndexPulls.add(requestId)
            try {
                // Radio is answered with error disabled before any network call.
                if (section == "radio") {
                    deliverNativeResult(
                        requestId,
                        JSONObject()
                            .put("ok", false)
                            .put("section", "radio")
                            .put("error", "disabled")
                            .put("detail", "Radio is turned off in this version.")
                    )
                    return@submitRequest
                }
                if (section == "radio") {
                    val pullScope = "$providerScope:radio"
                    if (!activeIndexPulls.add(pullScope)) {
                        Log.w("RADIOSYNC", "pull already in flight for $pullScope — ignoring overlapping request")
                        deliverNativeResult(
                            requestId,
                            JSONObject()
                                .put("ok", false)
                                .put("section", "radio")
                                .put("error", "already_running")
                                .put("detail", "A radio catalog pull is already in progress.")
                        )
                        return@submitRequest
                    }
                    val callNumber = radioIndexCallCount.incrementAndGet()
                    val callStart = System.nanoTime()
                    val result = try {
                        val url = parseServer(serverUrl)
                        if (!requestAuthActive(url, username, password, requestId, "index-auth-radio")) {
                            throw InactiveAuthException()
                        }
                        indexPublicRadioCatalog(providerScope, requestId, System.currentTimeMillis(), callNumber).let { radio ->
                            JSONObject()
                                .put("ok", radio.indexed > 0)
                                .put("section", "radio")
                                .put("indexed", radio.indexed)
                                .put("radioIndexed", radio.indexed)
                                .put("source", "pelvara_worldwide_radio")
                                .put("complete", radio.complete)
                                .put("detail", if (radio.indexed > 0) "Indexed ${radio.indexed} radio stations." else "No radio stations could be indexed.")
                        }
                    } catch (e: Exception) {
                        val (code, detail) = if (e is InactiveAuthException) Pair("invalid_login", "Provider authentication is not active.") else safeNetworkError(e)
                        JSONObject()
                            .put("ok", false)
                            .put("section", "radio")
                            .put("error", code)
                            .put("detail", detail)
                    } finally { activeIndexPulls.remove(pullScope) }
                    Log.d("RADIOSYNC", "call#$callNumber totalMs=${(System.nanoTime() - callStart) / 1_000_000} " +
                        "ok=${result.optBoolean("ok")} indexed=${result.optInt("indexed")}")
                    deliverNativeResult(requestId, result)
                    return@submitRequest
                }

                // Live first tries the credential playlist. A playlist below this many rows is
                // treated as partial and gets one category rebuild, which is kept only when it
                // indexes more rows. If the playlist route fails, the player_api path below runs.
                val liveBulkLoadCeiling = 1_000

                // Live tries the playlist route first, and any outcome other than a delivered
                // result breaks out to the Player-API import below. Example: a 600-row playlist
                // plus a 1,500-row rebuild delivers the rebuild. A rebuild under 1,000 rows fails
                // its own threshold, so the playlist result is kept as m3u_partial_preserved.
                if (section == "live") {
                    var attempt = 0
                    liveAttempts@ while (true) {
                        try {
                            val playlistUrl = parseServer(serverUrl)
                            // An inactive login breaks out as well; the Player-API path then
                            // checks again and reports invalid_login.
                            if (!requestAuthActive(playlistUrl, username, password, requestId, "m3u-fast-auth")) {
                                break@liveAttempts
                            }
                            val playlist = indexCredentialPlaylist(playlistUrl, username, password, providerScope, requestId)
                            if (!playlist.optBoolean("ok") || playlist.optInt("indexed", 0) <= 0) {
                                break@liveAttempts
                            }
                            val playlistIndexed = playlist.optInt("indexed", 0)
                            if (playlistIndexed < liveBulkLoadCeiling) {
                                val bulk = rebuildLiveCatalogByCategories(playlistUrl, username, password, providerScope, requestId)
                                val bulkIndexed = bulk.optInt("indexed", 0)
                                if (bulk.optBoolean("ok") && bulkIndexed > playlistIndexed) {
                                    bulk
                                        .put("section", "live")
                                        .put("source", "category_rebuild_full")
                                        .put("localReady", true)
                                    deliverNativeResult(requestId, bulk)
                                    return@submitRequest
                                }
                            }
                            playlist
                                .put("section", "live")
                                .put("source", if (playlistIndexed < liveBulkLoadCeiling) "m3u_partial_preserved" else "m3u_local_full")
                                .put("localReady", true)
                            deliverNativeResult(requestId, playlist)
                            return@submitRequest
                        } catch (exception: Exception) {
                            // Transient I/O failures get up to three attempts in total.
                            attempt++
                            val transient = exception is IOException &&
                                exception !is ProviderPayloadIOException &&
                                !destroyed.get() &&
                                !cancelledRequests.contains(requestId)
                            // ProviderPayloadIOException, a bad playlist, is never retried, and
                            // nothing is retried after a cancel or destroy. Three attempts mean at
                            // most two waits of 3 seconds.
                            if (!transient || attempt >= LIVE_PLAYLIST_ATTEMPTS) break@liveAttempts
                            Log.i("PelvaraProvider", "Live playlist attempt $attempt failed (${exception.javaClass.simpleName}); retrying")
                            // A cancel that interrupts this sleep ends the task without delivering
                            // a result.
                            Thread.sleep(LIVE_PLAYLIST_RETRY_DELAY_MS)
                        }
                    }
                }

                // The Player-API import streams one section list. For live it then adds the
                // category sweep and the playlist enrichment.
                val result = try {
                    val spec = when (section) {
                        "movies" -> SectionSpecification("get_vod_streams", setOf("stream_id", "name", "stream_icon", "category_id", "container_extension", "year", "releaseDate", "rating_5based", "rating", "added"))
                        "series" -> SectionSpecification("get_series", setOf("series_id", "name", "cover", "category_id", "year", "releaseDate", "rating_5based", "rating", "last_modified"))
                        "live" -> SectionSpecification("get_live_streams", setOf("stream_id", "num", "name", "stream_icon", "category_id", "epg_channel_id", "stream_type"))
                        else -> throw InvalidSectionException()
                    }
                    val url = parseServer(serverUrl)
                    if (!requestAuthActive(url, username, password, requestId, "index-auth-$section")) {
                        throw InactiveAuthException()
                    }
                    val keyField = if (section == "series") "series_id" else "stream_id"
                    // Movies and series resume only when the last stored row's key can be read;
                    // otherwise the download starts from the first row.
                    val expectedResumeKey =
                        if (resumeFrom > 0 && (section == "movies" || section == "series")) {
                            // Reads the single stored row at resumeFrom - 1. The provider's row at
                            // that position must have the same key, or readCatalogSection throws
                            // ResumeMismatchException. Live, or an unreadable key, restarts at 0,
                            // and that clears the stored section.
                            runCatching {
                                cache.readPage(providerScope, section, resumeFrom - 1, 1)
                                    .optJSONArray("rows")
                                    ?.optJSONObject(0)
                                    ?.optString(keyField)
                            }.getOrNull()?.takeIf { it.isNotBlank() }
                        } else null
                    val startIndex = if (expectedResumeKey == null) 0 else resumeFrom
                    if (resumeFrom > 0) {
                        Log.i(
                            "PelvaraProvider",
                            "$section download resuming after $startIndex rows already written"
                        )
                    }
                    var indexed = startIndex
                    var oversizedRowsRejected = 0
                    val start = System.currentTimeMillis()
                    // Keys of live rows already seen in this run.
                    val liveSeen: HashSet<String>? = if (section == "live") HashSet() else null
                    // The last run's row count, at least 1, serves as the progress total.
                    // Percentages can therefore overshoot or fall short of the real count, and
                    // they are capped at 99 in any case.
                    val estimatedRows = (try {
                        cache.freshness(providerScope, section)
                            .optInt("rowCount", 0)
                    } catch (e: Exception) {
                        0
                    }).coerceAtLeast(1)
                    // Parsed rows move to a dedicated writer so SQLite latency cannot stall the
                    // network parser.
                    val writerExecutor = Executors.newSingleThreadExecutor()
                    // written starts at startIndex, so new batches continue after the rows kept
                    // from the earlier run.
                    val written = Ref.IntRef().apply { element = startIndex }
                    val skipped = Ref.IntRef()
                    val totalBytes = Ref.LongRef()
                    val readBytes = Ref.LongRef()
                    try {
                        // onBytes records the bytes read and the declared length for
                        // catalogSectionFraction.
                        withPlayerApiReader(url, username, password, spec.action, requestId, "index-$section",
                            onBytes = { done, total -> readBytes.element = done; totalBytes.element = total }
                        ) { reader ->
                            readCatalogSection(startIndex, providerScope, section, requestId, spec, ArrayDeque(), liveSeen, skipped, Ref.IntRef(), keyField, expectedResumeKey.orEmpty(), written, estimatedRows, writerExecutor, start, totalBytes, readBytes, reader)
                        }
                    } finally {
                        // Shuts the writer down and waits up to 30 seconds for queued writes, even
                        // when reading failed.
                        writerExecutor.shutdown()
                        writerExecutor.awaitTermination(30, TimeUnit.SECONDS)
                    }
                    indexed = written.element
                    oversizedRowsRejected = skipped.element
                    // Live then runs the category sweep and the M3U enrichment over the same set
                    // of seen ids, each appending after the last written row. The result keeps the
                    // larger end index.
                    if (section == "live") {
                        val before = indexed
                        val seen = liveSeen ?: HashSet()
                        indexed = appendLiveCategorySweep(
                            url, username, password, providerScope, requestId, indexed,
                            seen, start
                        )
                        val enriched = appendPlaylistEnrichment(
                            url, username, password, providerScope, requestId, indexed,
                            seen, start
                        )
                        indexed = maxOf(indexed, enriched.first)

                        val radioIndexed = try {
                            cache.freshness(providerScope, "radio").optInt("rowCount", 0)
                        } catch (e: Exception) {
                            0
                        }
                        // The source names category recovery only when the extra steps added rows.
                        JSONObject()
                            .put("ok", true)
                            .put("section", "live")
                            .put("indexed", indexed)
                            .put("radioIndexed", radioIndexed)
                            .put("source", if (indexed > before) "player_api+category_recovery" else "player_api")
                            .put("oversizedRowsRejected", oversizedRowsRejected)
                    } else {
                        JSONObject()
                            .put("ok", true)
                            .put("section", section)
                            .put("indexed", indexed)
                            .put("radioIndexed", 0)
                            .put("source", "player_api")
                            .put("oversizedRowsRejected", oversizedRowsRejected)
                    }
                } catch (e: Exception) {
                    // Known conditions map to their own codes; everything else goes through
                    // safeNetworkError.
                    val (code, detail) = when (e) {
                        is InactiveAuthException -> Pair("invalid_login", "Provider authentication is not active.")
                        is InvalidSectionException -> Pair("invalid_section", "Catalog section was not recognized.")
                        is ResumeMismatchException -> Pair("resume_mismatch", "The provider's list changed since the download stopped.")

                        else -> safeNetworkError(e)
                    }
                    JSONObject().put("ok", false).put("error", code).put("detail", detail)
                }
                deliverNativeResult(requestId, result)
            } finally {
                // The id is removed even on failure, which releases the compaction gate. The
                // thread's previous priority is restored because pool threads are reused.
                activeIndexPulls.remove(requestId)
                Process.setThreadPriority(previousPriority)
            }
        }
    }

    /**
     * Unwraps ExecutionException, so the writer's own failure ends the import.
     */
    private fun awaitCatalogWrite(future: Future<*>) {
        try {
            future.get()
        } catch (exception: ExecutionException) {
            throw exception.cause ?: exception
        }
    }

    /**
     * Hands a copy of the batch to the writer, so the caller can empty and refill the original.
     * The offset is read before writtenCount advances, and writtenCount advances at submit time.
     * The next batch's offset is therefore right even while this write is still queued. Example:
     * writtenCount 400 and a 200-row batch write at 400 and leave writtenCount at 600.
     */
    private fun writeCatalogBatch(
        writtenCount: Ref.IntRef,
        pendingWrites: ArrayDeque<Future<*>>,
        writeExecutor: ExecutorService,
        scope: String,
        section: String,
        indexVersion: Long,
        batch: JSONArray
    ) {
        val snapshot = JSONArray()
        for (index in 0 until batch.length()) snapshot.put(batch.get(index))
        val offset = writtenCount.element
        // At most three batch writes stay in flight.
        while (pendingWrites.size >= 3) awaitCatalogWrite(pendingWrites.removeFirst())
        val future = writeExecutor.submit(Runnable {
            cache.writePageBulk(scope, section, offset, snapshot, indexVersion)
        })
        pendingWrites.addLast(future)
        writtenCount.element += snapshot.length()
    }

    /**
     * Byte progress of the download, or -1 when the length is unknown. Live's main pass takes only
     * its 0.3 share, so 60% read shows as 0.18.
     */
    private fun catalogSectionFraction(totalBytes: Ref.LongRef, readBytes: Ref.LongRef, section: String): Double {
        if (totalBytes.element <= 0L) return -1.0
        val fraction = (readBytes.element.toDouble() / totalBytes.element).coerceIn(0.0, 1.0)
        return if (section == "live") fraction * LIVE_FALLBACK_LIST_SHARE else fraction
    }

    private fun readCatalogSection(
        resumeIndex: Int,
        scope: String,
        section: String,
        requestId: String,
        specification: SectionSpecification,
        pendingWrites: ArrayDeque<Future<*>>,
        liveStreamIds: HashSet<String>?,
        skippedCount: Ref.IntRef,
        seenCount: Ref.IntRef,
        resumeField: String,
        resumeValue: String,
        writtenCount: Ref.IntRef,
        expectedTotal: Int,
        writeExecutor: ExecutorService,
        indexVersion: Long,
        totalBytes: Ref.LongRef,
        readBytes: Ref.LongRef,
        reader: JsonReader
    ) {
        // The body is checked before anything is cleared. A fresh import (resumeIndex 0) clears
        // the stored section only once the response has begun as an array, so a failed request
        // leaves the old rows.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            throw ProviderResponseException(0, "Provider returned invalid section JSON.")
        }
        if (resumeIndex == 0) cache.clear(scope, section)
        reader.beginArray()
        val batch = JSONArray()
        var batchBytes = 2
        while (reader.hasNext()) {
            ensureRequestActive(requestId)
            val item = readAllowlistedObject(reader, specification.fields) ?: continue
            if (section == "live") {
                val streamId = item.optString("stream_id").trim()
                // The id is recorded before the size check, so an oversized live row still counts
                // as seen for the later sweep and enrichment.
                if (streamId.isNotBlank()) liveStreamIds?.add(streamId)
            }
            val itemBytes = item.toString().toByteArray(Charsets.UTF_8).size
            // Items over the size limits are counted and skipped.
            if (itemBytes + 2 > CATALOG_BATCH_MAX_BYTES || itemBytes > CATALOG_ROW_MAX_BYTES) {
                skippedCount.element++
                continue
            }
            // Items before the resume point were already stored; the last one must match.
            if (seenCount.element < resumeIndex) {
                // seenCount counts only rows that pass the size limits, the same rows writtenCount
                // counted when they were stored. Example: resumeIndex 400 skips 400 fitting rows
                // and compares the key of row 399.
                if (seenCount.element == resumeIndex - 1 && item.optString(resumeField) != resumeValue) {
                    throw ResumeMismatchException()
                }
                seenCount.element++
                continue
            }
            seenCount.element++
            var addedBytes = itemBytes + if (batch.length() > 0) 1 else 0
            // The batch is written when adding the row would pass 200 rows or 48,000 bytes. The
            // new row then starts a fresh batch with no comma, which is why addedBytes is reset.
            if (batch.length() > 0 && (batch.length() >= CATALOG_BATCH_SIZE || batchBytes + addedBytes > CATALOG_BATCH_MAX_BYTES)) {
                addedBytes = itemBytes
                writeCatalogBatch(writtenCount, pendingWrites, writeExecutor, scope, section, indexVersion, batch)
                clearJsonArray(batch)
                deliverCatalogProgress(
                    requestId,
                    section,
                    writtenCount.element,
                    expectedTotal,
                    writtenCount.element,
                    fraction = catalogSectionFraction(totalBytes, readBytes, section)
                )
                batchBytes = 2
            }
            batch.put(item)
            batchBytes += addedBytes
        }
        reader.endArray()
        if (batch.length() > 0) {
            writeCatalogBatch(writtenCount, pendingWrites, writeExecutor, scope, section, indexVersion, batch)
        }
        // Every queued write is awaited before returning, so the caller's count reflects finished
        // writes and any write error surfaces here.
        while (pendingWrites.isNotEmpty()) awaitCatalogWrite(pendingWrites.removeFirst())
    }

    @JavascriptInterface
    fun catalogChannelIdentity(scope: String, numbersJson: String, streamIdsJson: String, requestId: String) {
        if (destroyed.get()) return
        // Runs on the index pool at background priority. Unparseable input arrays or a cache
        // failure give ok false.
        submitRequest(requestId, indexExecutor) {
            val previousPriority = Process.getThreadPriority(Process.myTid())
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            try {
                val result = try {
                    cache.channelIdentity(scope, JSONArray(numbersJson), JSONArray(streamIdsJson))
                } catch (exception: Exception) {
                    Log.w("PelvaraProvider", "Channel identity failed (${exception.javaClass.simpleName})")
                    JSONObject().put("ok", false)
                }
                deliverNativeResult(requestId, result)
            } finally {
                Process.setThreadPriority(previousPriority)
            }
        }
    }

    @JavascriptInterface
    fun publishCatalogSection(stagedScope: String, targetScope: String, section: String, requestId: String) {
        if (destroyed.get()) return
        // Lets the page move a staged scope's section over a target scope, on the index pool. A
        // failed swap gives ok false.
        submitRequest(requestId, indexExecutor) {
            val previousPriority = Process.getThreadPriority(Process.myTid())
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            try {
                val result = try {
                    cache.replaceDatasetFromScope(stagedScope, targetScope, section)
                } catch (exception: Exception) {
                    Log.w("PelvaraProvider", "Catalog publish failed for $section (${exception.javaClass.simpleName})")
                    JSONObject().put("ok", false)
                }
                deliverNativeResult(requestId, result)
            } finally {
                Process.setThreadPriority(previousPriority)
            }
        }
    }

    @JavascriptInterface
    fun cancelProviderRequest(requestId: String) {
        // Marks the request and collects its calls under the same lock that call registration
        // uses. Registrations that check the mark under that lock, as in withPlayerApiReader and
        // inspectEndpoint, cancel themselves if they come later. The collected calls are cancelled
        // outside the lock.
        val calls = synchronized(this) {
            cancelledRequests.add(requestId)
            activeCalls.filterKeys { it.startsWith("$requestId-") }.values.toList()
        }
        calls.forEach { it.cancel() }
        // cancel(true) interrupts the task's thread if it is running.
        activeTasks.remove(requestId)?.cancel(true)
    }

    @JavascriptInterface
    fun fetchProviderImage(imageUrl: String, requestId: String) {
        if (destroyed.get()) return
        // Fetches the image with the short-call client and returns it as a data URL. Only http and
        // https URLs are accepted.
        submitRequest(requestId) {
            val result = try {
                val url = imageUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid image URL.")
                require(url.scheme == "http" || url.scheme == "https") { "Unsupported image URL." }
                val request = Request.Builder().url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 12; PELVARA/0.2) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
                    .header("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")
                    .get().build()
                val call = client.newCall(request)
                synchronized(this) { activeCalls["$requestId-image"] = call }
                try {
                    call.execute().use { response ->
                        if (!response.isSuccessful) throw IOException("Image request failed with HTTP ${response.code}.")
                        val body = response.body ?: throw IOException("Image response was empty.")
                        // The whole body is read into memory before the size check.
                        val bytes = body.bytes()
                        if (bytes.size > PROVIDER_IMAGE_MAX_BYTES) throw IllegalArgumentException("Provider image was too large.")
                        val declaredType = body.contentType()?.toString()?.substringBefore(';').orEmpty()
                        val detectedType = when {
                            bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
                                bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte() -> "image/png"
                            bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
                                bytes[2] == 0xFF.toByte() -> "image/jpeg"
                            bytes.size >= 6 && String(bytes, 0, 6, Charsets.US_ASCII).startsWith("GIF8") -> "image/gif"
                            bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                                String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
                            else -> ""
                        }
                        val mimeType = if (declaredType.startsWith("image/")) declaredType else detectedType
                        require(mimeType.isNotBlank()) { "Provider URL did not return a supported image." }
                        // Only JPEG, PNG and WebP are compacted; other types are stored as
                        // received.
                        val (storedBytes, storedType) = compactProviderImage(bytes, mimeType)
                        val encoded = Base64.encodeToString(storedBytes, Base64.NO_WRAP)
                        JSONObject().put("ok", true).put("dataUrl", "data:$storedType;base64,$encoded")
                    }
                } finally {
                    synchronized(this) { activeCalls.remove("$requestId-image") }
                }
            } catch (exception: Exception) {
                val safeError = safeNetworkError(exception)
                JSONObject().put("ok", false).put("error", safeError.first).put("detail", safeError.second)
            }
            deliverNativeResult(requestId, result)
        }
    }

    /**
     * Shrinks large raster images. It decodes the bounds only, then decodes with a power-of-two
     * sample size, scales to at most 400 pixels and re-encodes. The original is kept whenever the
     * result would not be smaller.
     */
    private fun compactProviderImage(bytes: ByteArray, contentType: String): Pair<ByteArray, String> {
        if (contentType != "image/jpeg" && contentType != "image/png" && contentType != "image/webp") {
            return bytes to contentType
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sourceSize = maxOf(bounds.outWidth, bounds.outHeight)
        if (sourceSize <= 0 || (sourceSize <= PROVIDER_IMAGE_MAX_EDGE && bytes.size <= PROVIDER_IMAGE_COMPACT_BYTES)) return bytes to contentType

        var sampleSize = 1
        // Picks the largest power of two that keeps the sampled edge at or above 400. Example: a
        // 1,600-pixel edge is sampled by 4 to 400, while a 1,000-pixel edge is sampled by 2 to 500
        // and then scaled by 0.8.
        while (sourceSize / (sampleSize * 2) >= PROVIDER_IMAGE_MAX_EDGE) sampleSize *= 2
        val sampled = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sampleSize }
        ) ?: return bytes to contentType

        val scale = min(
            1f,
            PROVIDER_IMAGE_MAX_EDGE / maxOf(sampled.width, sampled.height).toFloat()
        )
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                sampled,
                max(1, (sampled.width * scale).toInt()),
                max(1, (sampled.height * scale).toInt()),
                true
            )
        } else {
            sampled
        }
        return try {
            // Alpha keeps PNG. Everything else, WebP without alpha included, becomes JPEG at
            // quality 82.
            val hasTransparency = scaled.hasAlpha() && contentType != "image/jpeg"
            val compressed = java.io.ByteArrayOutputStream().apply {
                scaled.compress(
                    if (hasTransparency) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    82,
                    this
                )
            }.toByteArray()
            // A failed or larger encoding keeps the original bytes and type.
            if (compressed.isEmpty() || compressed.size >= bytes.size) {
                bytes to contentType
            } else {
                compressed to if (hasTransparency) "image/png" else "image/jpeg"
            }
        } finally {
            // Both bitmaps are recycled, the scaled one only when it is a separate bitmap.
            if (scaled !== sampled) scaled.recycle()
            sampled.recycle()
        }
    }

    /**
     * loadShortEpg passes no guide channel id, so XMLTV is never consulted for it.
     */
    @JavascriptInterface
    fun loadShortEpg(serverUrl: String, username: String, password: String, streamId: String, listingLimit: Int, requestId: String) =
        loadGuideListings(serverUrl, username, password, streamId, "", listingLimit, requestId)

    @JavascriptInterface
    fun loadGuideListings(
        serverUrl: String, username: String, password: String,
        streamId: String, epgChannelId: String, listingLimit: Int, requestId: String
    ) {
        if (destroyed.get()) return
        // Runs on the two-thread guide pool, and the result goes out chunked.
        submitRequest(requestId, guideExecutor) {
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
        // Key for the per-login caches of guideListings and the XMLTV guide.
        val authKey = "$server\u0000$username"
        val now = System.currentTimeMillis()
        // The login is checked at most once per 10 minutes per server and user, and only a
        // confirmed active login is remembered.
        if ((guideAuthValidUntil[authKey]
                ?: 0L) < now
        ) {
            // A provider error leaves the result unknown: neither a login failure nor a confirmed session.
            val activated = try {
                requestAuthActive(server, username, password, requestId, "epg-auth")
            } catch (_: ProviderResponseException) {
                null
            }
            // false, as opposed to null, means the provider said the login is inactive.
            if (activated == false)
                return JSONObject().put("ok", false).put(
                    "error",
                    "invalid_login"
                ).put("detail", "Provider authentication is not active.")
            if (activated == true) guideAuthValidUntil[authKey] = now + GUIDE_AUTH_REUSE_MS
        }
        // Clamped to 1..50 before it is sent or passed to XMLTV.
        val reliableLimit = listingLimit.coerceIn(1, SHORT_EPG_MAX_LISTINGS)
        var epgSource = "none"
        var listings: Any? = null
        // A profile whose provider rejected get_short_epg within the last 30 minutes skips the round
        // trip. Only a provider verdict starts that gate, not a network error.
        if (streamId.isNotBlank()) {
            val skipPlayerApi = (playerApiGuideMissingUntil[authKey] ?: 0L) >= now
            try {
                if (!skipPlayerApi) {
                    val listing = try {
                        // The short EPG is read as generic JSON under JsonLimit's default budgets
                        // and a cap of 256,000 characters.
                        withPlayerApiReader(
                            server, username, password, "get_short_epg", requestId, "short-epg",
                            mapOf("stream_id" to streamId, "limit" to reliableLimit.toString()),
                            SHORT_EPG_MAX_CHARS
                        ) { reader -> readLimitedJsonValue(reader, JsonLimit()) }
                        .also { epgSource = "player_api" }
                    } catch (error: Exception) {
                        listings =
                            null; throw error
                    }
                    // An empty epg_listings from get_short_epg falls back to get_simple_data_table
                    // (best-effort: a throw here keeps the short-epg response).
                    listings = if (listingCount(listing) == 0) try {
                        withPlayerApiReader(
                            server, username, password, "get_simple_data_table", requestId,
                            "simple-epg", mapOf("stream_id" to streamId),
                            SHORT_EPG_MAX_CHARS
                        ) { reader -> readLimitedJsonValue(reader, JsonLimit()) }
                    } catch (_: Exception) {
                        listing // a failed table read just keeps the empty listing
                    } else listing
                }
            } catch (error: Exception) {
                // A provider that rejects the Player-API guide falls back to XMLTV below; anything else propagates.
                if (error !is ProviderResponseException && error !is ProviderPayloadIOException) throw error
                // Only ProviderResponseException (an HTTP error or invalid content) and
                // ProviderPayloadIOException (bad JSON) set the gate. A network failure propagates
                // and ends the call with an error.
                playerApiGuideMissingUntil[authKey] = now + GUIDE_SOURCE_RETRY_MS
                Log.i("PelvaraGuide", "player_api guide unavailable (${error.message}); using XMLTV for 30 min")
            }
        }
        var guidePending = false
        var guideDownloaded = 0L
        var guideDownloadSize = -1L
        // listingsReach(null) is 0.
        val listedProgrammes = listingsReach(listings)
        // XMLTV is consulted only when the live listings reach less than an hour past now;
        // listingsReach of null is 0, below that threshold, so a skipped or
        // failed Player-API read always reaches this lookup.
        if ((listedProgrammes < now / 1000L + GUIDE_MIN_AHEAD_S) && epgChannelId.isNotBlank()) {
            val xmltv = buildEndpointUrl(server, "xmltv.php")
                .addQueryParameter("username", username)
                .addQueryParameter("password", password)
                .build()
            // Looks up the guide under the same per-login key with the stream's guide channel id.
            val guide = xmltvGuide.lookup(authKey, xmltv, epgChannelId, reliableLimit)
            // Adopt the XMLTV listings whenever they reach further than the live ones.
            if (guide.listings != null && listingsReach(guide.listings) > listedProgrammes) {
                listings = guide.listings
                epgSource = "xmltv"
            }
            // The guide may still be loading; its status and byte counts are passed on with the
            // result.
            guidePending = guide.status == XmltvGuide.Status.LOADING
            guideDownloaded = guide.downloaded
            guideDownloadSize = guide.downloadSize
        }
        // Prepend cached XMLTV programmes that start before the earliest Player-API listing
        // (timestamps in milliseconds are read as seconds).
        if (epgSource == "player_api" && epgChannelId.isNotBlank()) {
            // The earliest start among the Player-API programmes, so XMLTV entries strictly before
            // it can be prepended without overlapping.
            val earliestKnown = (listings as? JSONObject)?.optJSONArray("epg_listings")
                ?.let { programmes ->
                    (0 until programmes.length()).mapNotNull { index ->
                        programmes.optJSONObject(index)?.optLong("start_timestamp", 0L)
                            ?.let { if (it > 10_000_000_000L) it / 1000L else it }
                            ?.takeIf { it > 0L }
                    }.minOrNull()
                }
            if (earliestKnown != null) {
                val earlier = xmltvGuide.earlier(authKey, epgChannelId, earliestKnown)
                // Cached XMLTV entries come first, followed by the Player-API entries in their
                // original order. The merged object keeps only epg_listings.
                if (earlier.isNotEmpty()) listings =
                    (listings as? JSONObject)?.let { current ->
                        JSONObject().put(
                            "epg_listings",
                            JSONArray().also { merged ->
                                earlier.forEach { merged.put(it) }
                                current.optJSONArray("epg_listings")?.let { appended ->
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
        // With no listings at all, an empty epg_listings object is returned and source stays none.
        return JSONObject()
            .put("ok", true)
            .put("listings", listings ?: JSONObject().put("epg_listings", JSONArray()))
            .put("source", epgSource)
            .put("pending", guidePending)
            .put("downloadedBytes", guideDownloaded)
            .put("downloadSize", guideDownloadSize)
    }

    /**
     * Number of entries in an epg_listings array; anything else counts as 0.
     */
    private fun listingCount(payload: Any?): Int =
        (payload as? JSONObject)?.optJSONArray("epg_listings")?.length() ?: 0

    // ── Timeshift (catchup) ────────────────────────────────────────────────────

    @JavascriptInterface
    fun loadCatchupInfo(serverUrl: String, username: String, password: String, requestId: String) {
        if (destroyed.get()) return
        // Runs on the single guide-search thread, so it queues behind searches. The cache file
        // name is the hex of the first 12 bytes of SHA-256 over the server, a NUL and the
        // username, 24 characters in all.
        submitRequest(requestId, guideSearchExecutor) {
            if (cancelledRequests.remove(requestId)) return@submitRequest
            deliverChunked(requestId, try {
                val server = parseServer(serverUrl)
                val key = MessageDigest.getInstance("SHA-256")
                    .digest("$server\u0000$username".toByteArray(Charsets.UTF_8))
                    .take(12).joinToString("") { "%02x".format(it) }
                val cacheFile = File(context.cacheDir, "catchup-$key.json")
                // Reuses a file less than 24 hours old. An unreadable file counts as missing.
                val cached = if (cacheFile.isFile && System.currentTimeMillis() - cacheFile.lastModified() < CATCHUP_REFRESH_MS) {
                    try { JSONObject(cacheFile.readText()) } catch (_: Exception) { null }
                } else null
                if (cached != null) return@submitRequest deliverChunked(requestId, cached)
                // offsetSeconds is time_now (read as UTC) minus timestamp_now, rounded to 15 minutes.
                var offsetSeconds = 0L
                // With no action, player_api.php is called with only the login, and that answer
                // carries server_info.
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
                    val timeNowSeconds = try {
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                            timeZone = java.util.TimeZone.getTimeZone("UTC")
                        }.parse(timeNow)?.time?.div(1000L)
                    } catch (_: Exception) { null }
                    if (timeNowSeconds != null && serverNow > 0L) {
                        // Example: time_now read as UTC minus timestamp_now giving 7,190 seconds
                        // rounds to 8 quarter hours, so the offset is 7,200 seconds.
                        offsetSeconds = ((timeNowSeconds - serverNow).toDouble() / 900.0).roundToLong() * 900L
                    }
                }
                // Archive channels are streams with tv_archive "1": stream_id -> catchup window days.
                val channels = JSONObject()
                // The list is read with beginArray and no peek, so a non-array answer throws
                // IllegalStateException, which withPlayerApiReader turns into a payload error.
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
                            // Archive days default to 1 when missing or non-numeric and are
                            // clamped to 1..14.
                            channels.put(streamId, (archiveDays.toIntOrNull() ?: 1).coerceIn(1, 14))
                        }
                    }
                    reader.endArray()
                }
                // The fresh answer is cached, and a failed write is ignored.
                JSONObject().put("ok", true).put("channels", channels).put("offsetSeconds", offsetSeconds).also {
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
        // The single-thread executor runs searches in order. The query is cut to 80 characters and
        // the limit clamped to 1..200.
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
                        // Titles are sent as Base64 of their UTF-8 bytes.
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

    // Latest stop time (in seconds) among the EPG listings. Listings without any stop
    // time count as unbounded; a missing or empty list reaches nowhere.
    private fun listingsReach(payload: Any?): Long {
        // Examples: stops of 5,000 and 7,200 give 7,200. Listings that all lack a stop time give
        // Long.MAX_VALUE, which always counts as far enough, so XMLTV is skipped.
        val listings = (payload as? JSONObject)?.optJSONArray("epg_listings") ?: return 0L
        if (listings.length() == 0) return 0L
        var latestStop = 0L
        for (index in 0 until listings.length()) {
            val listing = listings.optJSONObject(index) ?: continue
            var stop = listing.optLong("stop_timestamp", 0L)
            // Millisecond timestamps are brought down to seconds.
            if (stop > 10_000_000_000L) stop /= 1000
            if (stop > latestStop) latestStop = stop
        }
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
                // The id must be 1..64 characters. Only the info object is kept, and a body that
                // is not an object gives an empty info.
                require(vodId.isNotBlank() && vodId.length <= 64) { "Invalid movie id." }
                val info = withPlayerApiReader(
                    parseServer(serverUrl), username, password,
                    action = "get_vod_info", requestId = requestId, callName = "vod-info",
                    extra = mapOf("vod_id" to vodId), maxCharacters = VOD_INFO_MAX_CHARS
                ) { reader ->
                    var found = JSONObject()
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
                val seasonLimit = maxSeasons.coerceIn(1, 100)
                val episodeLimit = maxEpisodesPerSeason.coerceIn(1, 500)
                val server = parseServer(serverUrl)
                // The login is checked before the large read, and an inactive login is answered at
                // once as invalid_login.
                val info = if (requestAuthActive(server, username, password, requestId, "series-info-auth")) {
                    withPlayerApiReader(
                        server, username, password,
                        action = "get_series_info", requestId = requestId, callName = "series-info",
                        extra = mapOf("series_id" to seriesId), maxCharacters = SERIES_INFO_MAX_CHARS
                    ) { reader -> readSeriesInfo(reader, seasonLimit, episodeLimit) }
                } else {
                    return@submitRequest deliverChunked(requestId, JSONObject()
                        .put("ok", false)
                        .put("error", "invalid_login")
                        .put("detail", "Provider authentication is not active."))
                }
                val seasons = info.optJSONArray("seasons")
                Log.d(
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
        // Only messages carrying one of these tags are logged, cut to 400 characters; all others
        // are dropped silently.
        if (message.startsWith("[GUIDE]") || message.startsWith("[EPG]") ||
            message.startsWith("[CATALOG_REFRESH]") || message.startsWith("[STARTUP]") ||
            message.startsWith("[PREVIEW]") || message.startsWith("[UPDATE]") ||
            message.startsWith("[CATALOG_HEALTH]") || message.startsWith("[STORAGE]") ||
            message.startsWith("[NEW_EPISODES]")) {
            Log.i("PelvaraWeb", message.take(400))
        }
    }

    @JavascriptInterface
    fun readCachePage(providerId: String, dataset: String, offset: Int, limit: Int, requestId: String) {
        // Cache reads run on the three-thread read pool through deliverReadResult.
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
            // Counts the database together with its -wal, -shm and -journal side files; a missing
            // file counts 0.
            val catalogBytes = listOf("", "-wal", "-shm", "-journal")
                .sumOf { suffix -> File(catalog.path + suffix).length() }
            // Recording roots are every external files directory named Recordings plus the
            // internal one, with duplicates removed by path.
            val recordingRoots = buildList {
                context.getExternalFilesDirs("Recordings")
                    .filterNotNullTo(this)
                add(File(context.filesDir, "Recordings"))
            }.distinctBy { it.absolutePath }
            // -1 when free space cannot be read.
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
            // Files in updates older than six hours are deleted. Every other entry is deleted
            // unless its name marks WebView or Chromium data.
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
            // Waits up to 5 seconds for the WebView's own cache clear on the main thread. The
            // freed bytes are measured afterwards and floored at 0.
            val cleared = CountDownLatch(1)
            webView.post {
                try { if (!destroyed.get()) webView.clearCache(true) } catch (_: Exception) {}
                cleared.countDown()
            }
            cleared.await(5, TimeUnit.SECONDS)
            val after = directorySize(context.cacheDir)
            deliverNativeResult(requestId, JSONObject().put("ok", true)
                .put("freedBytes", (before - after).coerceAtLeast(0)))
        }
    }

    /**
     * Sums file lengths recursively; a missing path or an unreadable directory counts 0.
     */
    private fun directorySize(directory: File?): Long {
        if (directory == null || !directory.exists()) return 0
        if (directory.isFile) return directory.length()
        return directory.listFiles()?.sumOf(::directorySize) ?: 0
    }

    // Deletes the catalog database off the main thread, then relaunches the app.
    @JavascriptInterface
    fun rebuildCatalogAndRestart() {
        if (destroyed.get()) return
        Log.w("PelvaraCache", "catalog unreadable: rebuilding it")
        // Closes and deletes the database, starts the launcher activity in a new task, waits 300
        // ms, then exits the process. A failure in any step is ignored, so the exit always
        // happens.
        storeExecutor.execute {
            try { cache.close() } catch (_: Exception) {}
            try { context.deleteDatabase("pelvara_catalog.db") } catch (_: Exception) {}
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK)
            if (launch != null) {
                try { context.startActivity(launch) } catch (_: Exception) {}
            }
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
            // A blank dataset is passed to the cache as null.
            cache.clear(providerId, dataset.takeIf { it.isNotBlank() })
        }
    }

    /**
     * Provider configuration and profile calls run on the store pool and answer through
     * deliverNativeResult. A failure becomes ok false with the exception's message.
     */
    @JavascriptInterface
    fun storeProviderConfiguration(
        providerId: String,
        serverUrl: String,
        username: String,
        password: String,
        requestId: String
    ) = deliverStoredResult(requestId) { providerStore.save(providerId, serverUrl, username, password) }

    @JavascriptInterface
    fun loadProviderConfiguration(providerId: String, requestId: String) =
        deliverStoredResult(requestId) { providerStore.load(providerId) }

    @JavascriptInterface
    fun removeProviderConfiguration(providerId: String, requestId: String) =
        deliverStoredResult(requestId) { providerStore.remove(providerId) }

    @JavascriptInterface
    fun getVpnStatus(requestId: String) = deliverStoredResult(requestId) { vpn.status() }

    @JavascriptInterface
    fun connectVpn(requestId: String) = deliverStoredResult(requestId) { vpn.connect() }

    @JavascriptInterface
    fun installVpnProfile(profileJson: String, requestId: String) =
        deliverStoredResult(requestId) { vpn.installProfile(profileJson) }

    /** Install a profile with its apply kind and active-profile binding. */
    @JavascriptInterface
    fun installVpnProfileFor(
        profileJson: String,
        kind: String,
        binding: String,
        requestId: String
    ) = deliverStoredResult(requestId) {
        // Any kind other than device is stored as legacy, and the binding is cut to 128
        // characters.
        vpn.installProfile(profileJson, if (kind == "device") "device" else "legacy", binding.take(128))
    }

    /** Generate a new VPN setup key. */
    @JavascriptInterface
    fun newVpnSetupKey(requestId: String) =
        deliverStoredResult(requestId) { vpn.newSetupKey() }

    /**
     * Stage a profile with its apply kind and binding. Runs on its own thread
     * instead of the bridge executors.
     */
    @JavascriptInterface
    fun switchVpnProfile(profileJson: String, kind: String, binding: String, requestId: String) {
        Thread({
            val result = try {
                vpn.stageProfile(profileJson, if (kind == "device") "device" else "legacy", binding.take(128))
            } catch (error: Exception) {
                // The exception message travels back to the renderer as the detail.
                JSONObject().put("ok", false).put("detail", error.message ?: "VPN profile switch failed.")
            }
            // The result is dropped if the bridge was destroyed while the profile was being
            // staged.
            if (!destroyed.get()) {
                deliverNativeResult(requestId, result)
            }
        }, "PelvaraVpnSwitch").start()
    }

    /** The VPN binding for the given account, computed synchronously. */
    @JavascriptInterface
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun vpnBinding(username: String, serverHost: String): String =
        DeviceIdentity.vpnBinding(context, username.take(256), serverHost.take(256))

    /**
     * The provisioning endpoint, API key and device id; `ok` is false while the
     * endpoint or the key is blank.
     */
    @JavascriptInterface
    fun getVpnProvisioningConfig(requestId: String) =
        deliverStoredResult(requestId) {
            val url = BuildConfig.VPN_PROVISION_URL
            val key = BuildConfig.VPN_PROVISION_API_KEY
            JSONObject()
                .put("ok", url.isNotBlank() && key.isNotBlank())
                .put("url", url)
                .put("apiKey", key)
                .put("deviceId", DeviceIdentity.deviceId(context))
        }

    @JavascriptInterface
    fun disconnectVpn(requestId: String) =
        deliverStoredResult(requestId) { vpn.disconnect(true) }

    @JavascriptInterface
    fun setVpnAutoConnect(enabled: Boolean, requestId: String) =
        deliverStoredResult(requestId) { vpn.setAutoConnect(enabled) }

    /** Record whether the provider may use the VPN. */
    @JavascriptInterface
    fun setProviderUsesVpn(allowed: Boolean, requestId: String) =
        deliverStoredResult(requestId) { vpn.setProviderUsesVpn(allowed) }

    @JavascriptInterface
    fun requestVpnPermission(requestId: String) {
        // With no VPN configured, the current status is answered at once and no permission is
        // requested.
        if (!vpn.configured()) {
            deliverStoredResult(requestId) { vpn.status() }
            return
        }
        vpnPermissionRequester(requestId)
    }

    /**
     * Not exposed to JavaScript. It posts the permission outcome computed by the VPN manager under
     * the given id.
     */
    fun deliverVpnPermissionResult(requestId: String, granted: Boolean) {
        if (!destroyed.get()) {
            deliverNativeResult(requestId, vpn.permissionResult(granted))
        }
    }

    @JavascriptInterface
    fun saveSecureProviderConfig(serializedConfig: String, requestId: String) =
        deliverStoredResult(requestId) { providerStore.saveSerialized(serializedConfig) }

    @JavascriptInterface
    fun loadSecureProviderConfig(requestId: String) =
        deliverStoredResult(requestId) { providerStore.loadSerialized() }

    @JavascriptInterface
    fun clearSecureProviderConfig(requestId: String) =
        deliverStoredResult(requestId) { providerStore.clearSerialized() }

    /**
     * Store the last playback state (channel number) for a provider. Runs on the
     * store executor, like the provider-config saves.
     */
    @JavascriptInterface
    fun savePlaybackState(providerId: String, channelNumber: String, requestId: String) =
        deliverStoredResult(requestId) { providerStore.savePlaybackState(providerId, channelNumber) }

    /** Read the stored playback state for a provider on the store executor. */
    @JavascriptInterface
    fun loadPlaybackState(providerId: String, requestId: String) =
        deliverStoredResult(requestId) { providerStore.loadPlaybackState(providerId) }

    /** Store one provider tuple under a profile id. */
    @JavascriptInterface
    fun saveProviderProfile(profileId: String, serverUrl: String, username: String, password: String, requestId: String) =
        deliverStoredResult(requestId) { providerStore.save(profileId, serverUrl, username, password) }

    /** Read the tuple stored for [profileId]. */
    @JavascriptInterface
    fun loadProviderProfile(profileId: String, requestId: String) =
        deliverStoredResult(requestId) { providerStore.load(profileId) }

    /** Remove only the tuple stored for [profileId]. */
    @JavascriptInterface
    fun removeProviderProfile(profileId: String, requestId: String) =
        deliverStoredResult(requestId) { providerStore.remove(profileId) }

    /**
     * Write one catalog page into the on-device cache. The JSON payload
     * arrives Base64 encoded.
     */
    @JavascriptInterface
    fun writeCatalogCachePage(
        providerScope: String,
        section: String,
        pageIndex: Int,
        schemaVersion: Int,
        expiresAt: Long,
        base64Utf8Json: String,
        requestId: String
    ) =
        deliverStoredResult(requestId) {
            cache.writeCatalogPage(
                providerScope, section, pageIndex, schemaVersion, expiresAt, base64Utf8Json
            )
        }

    /** Read one catalog page of a section from the on-device cache. */
    @JavascriptInterface
    fun readCatalogCachePage(
        providerScope: String,
        section: String,
        pageIndex: Int,
        schemaVersion: Int,
        requestId: String
    ) =
        deliverStoredResult(requestId) {
            cache.readCatalogPage(providerScope, section, pageIndex, schemaVersion)
        }

    /** Remove a provider-scoped catalog bucket. */
    @JavascriptInterface
    fun removeProviderCatalog(providerScope: String, requestId: String) =
        deliverStoredResult(requestId) { cache.removeProviderData(providerScope) }

    /** Erase one provider's catalog. */
    @JavascriptInterface
    fun clearCatalogCache(providerScope: String, requestId: String) =
        deliverStoredResult(requestId) { cache.clearCatalog(providerScope) }

    /**
     * Cache reads and stores run on separate pools. Any exception becomes an ok false object with
     * error native_operation and the exception's message.
     */
    private fun deliverReadResult(requestId: String, operation: () -> JSONObject) =
        submitRequest(requestId, readExecutor) {
            val result = try {
                operation()
            } catch (error: Exception) {
                JSONObject()
                    .put("ok", false)
                    .put("error", "native_operation")
                    .put("detail", error.message ?: "Native operation failed.")
            }
            deliverNativeResult(requestId, result)
        }

    private fun deliverStoredResult(requestId: String, operation: () -> JSONObject) =
        submitRequest(requestId, storeExecutor) {
            val result = try {
                operation()
            } catch (error: Exception) {
                JSONObject()
                    .put("ok", false)
                    .put("error", "native_operation")
                    .put("detail", error.message ?: "Native operation failed.")
            }
            deliverNativeResult(requestId, result)
        }

    /**
     * Throws if the request was cancelled or the bridge destroyed, so a worker stops before
     * posting; the posted script checks both again on the main thread. The result is passed as a
     * quoted string that the page parses, not inlined.
     */
    private fun deliverNativeResult(requestId: String, result: JSONObject) {
        ensureRequestActive(requestId)
        val expression =
            "window.__pelvaraNativeResult?.(${JSONObject.quote(requestId)},JSON.parse(${JSONObject.quote(result.toString())}));"
        webView.post {
            if (!destroyed.get() && !cancelledRequests.contains(requestId)) {
                webView.evaluateJavascript(expression, null)
            }
        }
    }

    /**
     * Tell the renderer how far the native catalog work has progressed for
     * [requestId]. Best-effort: once items have completed, updates for one
     * request and section are posted at most every 300 ms.
     */
    private fun deliverCatalogProgress(
        requestId: String,
        section: String,
        completed: Int,
        total: Int,
        indexed: Int,
        unit: String? = "items",
        fraction: Double = -1.0,
    ) {
        // Ignores blank ids, totals of 0 or less, and cancelled or destroyed requests.
        if (requestId.isBlank() || total <= 0 || destroyed.get() || cancelledRequests.contains(requestId)) {
            return
        }

        val now = SystemClock.elapsedRealtime()
        val coalescingKey = "$requestId:$section"
        // Updates with completed 0 skip the throttle, so a stage's first report always posts. The
        // map is simply cleared beyond 32 keys, which can let one extra post through.
        if (completed > 0) {
            // Time gating keeps frequent updates from flooding the JavaScript bridge.
            if (progressPostedAt.size > 32) {
                progressPostedAt.clear()
            }
            val previous = progressPostedAt[coalescingKey]
            if (previous != null && now - previous < CATALOG_PROGRESS_MIN_INTERVAL_MS) {
                return
            }
            progressPostedAt[coalescingKey] = now
        }

        // Example: 150 of 400 gives 37 percent, and a fraction of 0.5 is sent as 500.
        val scaledPercent = (completed.toDouble() / total.toDouble() * 100.0).toInt()
        // Progress reported here never reaches 100.
        val percent = scaledPercent.coerceIn(0, 99)
        val safeRequestId = JSONObject.quote(requestId)
        val safeSection = JSONObject.quote(section)
        val safeUnit = JSONObject.quote(unit)
        // Fraction scaled to thousandths; -1 marks it unknown.
        val scaledFraction = if (fraction < 0) -1 else (fraction.coerceIn(0.0, 1.0) * 1000).toInt()
        val expression =
            "window.__pelvaraNativeCatalogProgress?.($safeRequestId,$safeSection,$percent,$indexed,$completed,$total,$safeUnit,$scaledFraction);"
        webView.post {
            if (!destroyed.get() && !cancelledRequests.contains(requestId)) {
                webView.evaluateJavascript(expression, null)
            }
        }
    }

    /**
     * Builds info, seasons and episodes from a series response. Episodes come either as an object
     * keyed by season or as an array of per-season arrays or single episodes. Both forms are
     * regrouped into an object keyed by season name and capped through addEpisode.
     */
    private fun readSeriesInfo(
        reader: JsonReader,
        maxSeasons: Int,
        maxEpisodesPerSeason: Int,
    ): JSONObject {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            throw ProviderResponseException(0, "The provider has no details for this series.")
        }
        val result = JSONObject()
        val episodes = JSONObject()
        var episodeCount = 0
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "info" -> result.put("info", readAllowlistedFields(reader, SERIES_INFO_FIELDS))
                "seasons" -> {
                    val seasons = JSONArray()
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Seasons beyond the cap are skipped, and empty seasons are dropped.
                            if (seasons.length() >= maxSeasons) {
                                reader.skipValue()
                                continue
                            }
                            val season = readAllowlistedFields(reader, SEASON_FIELDS)
                            if (season.length() > 0) seasons.put(season)
                        }
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                    result.put("seasons", seasons)
                }
                "episodes" -> when (reader.peek()) {
                    JsonToken.BEGIN_OBJECT -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            // Season keys are cut to 16 characters.
                            val season = reader.nextName().take(16)
                            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                                reader.skipValue()
                                continue
                            }
                            reader.beginArray()
                            while (reader.hasNext()) {
                                val episode = readEpisode(reader)
                                if (episode != null) {
                                    addEpisode(
                                        episodes,
                                        maxEpisodesPerSeason,
                                        episodeCount,
                                        maxSeasons,
                                        season,
                                        episode,
                                    ).also { episodeCount = it }
                                }
                            }
                            reader.endArray()
                        }
                        reader.endObject()
                    }
                    JsonToken.BEGIN_ARRAY -> {
                        // In the array form, the season comes from the episode's own season field,
                        // or else from its position in the outer array, counting from 1.
                        var seasonNumber = 0
                        reader.beginArray()
                        while (reader.hasNext()) {
                            seasonNumber += 1
                            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                reader.beginArray()
                                while (reader.hasNext()) {
                                    val episode = readEpisode(reader)
                                    if (episode != null) {
                                        val season = episode.optString("season").ifBlank { seasonNumber.toString() }
                                        addEpisode(
                                            episodes,
                                            maxEpisodesPerSeason,
                                            episodeCount,
                                            maxSeasons,
                                            season,
                                            episode,
                                        ).also { episodeCount = it }
                                    }
                                }
                                reader.endArray()
                            } else {
                                // A bare episode object in the outer array falls back to season 1.
                                val episode = readEpisode(reader)
                                if (episode != null) {
                                    val season = episode.optString("season").ifBlank { "1" }
                                    addEpisode(
                                        episodes,
                                        maxEpisodesPerSeason,
                                        episodeCount,
                                        maxSeasons,
                                        season,
                                        episode,
                                    ).also { episodeCount = it }
                                }
                            }
                        }
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return result.put("episodes", episodes).put("episodeCount", episodeCount)
    }

    // Adds the episode under its season unless the season or episode cap is reached; returns the new count.
    private fun addEpisode(
        target: JSONObject,
        maxEpisodesPerSeason: Int,
        currentCount: Int,
        maxSeasons: Int,
        season: String,
        episode: JSONObject,
    ): Int {
        // A new season is refused once maxSeasons keys exist, and a refused episode returns the
        // count unchanged. Example: with 500 per season, the 501st episode of a season is dropped.
        val array = target.optJSONArray(season) ?: run {
            if (target.length() >= maxSeasons) return currentCount
            JSONArray().also { target.put(season, it) }
        }
        if (array.length() >= maxEpisodesPerSeason) return currentCount
        array.put(episode)
        return currentCount + 1
    }

    /**
     * Keeps only EPISODE_FIELDS and the filtered info object; a non-object gives null.
     */
    private fun readEpisode(reader: JsonReader): JSONObject? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        val episode = JSONObject()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when {
                name == "info" -> episode.put("info", readAllowlistedFields(reader, EPISODE_INFO_FIELDS))
                name in EPISODE_FIELDS -> readBoundedScalar(reader, EPISODE_FIELDS.getValue(name))?.let {
                    episode.put(name, it)
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return episode
    }

    /**
     * For an allowlisted key holding an array, keeps the first three non-null scalar values. Other
     * nested values are skipped and nulls are left out.
     */
    private fun readAllowlistedFields(reader: JsonReader, allowed: Map<String, Int>): JSONObject {
        val result = JSONObject()
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return result
        }
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            val limit = allowed[name]
            if (limit == null) {
                reader.skipValue()
                continue
            }
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                val values = JSONArray()
                reader.beginArray()
                while (reader.hasNext()) {
                    val value = readBoundedScalar(reader, limit)
                    if (value != null && values.length() < 3) values.put(value)
                }
                reader.endArray()
                result.put(name, values)
            } else {
                readBoundedScalar(reader, limit)?.let { result.put(name, it) }
            }
        }
        reader.endObject()
        return result
    }

    /**
     * Numbers are read as text, and strings are trimmed before they are cut. Objects and arrays
     * give null.
     */
    private fun readBoundedScalar(reader: JsonReader, maxLength: Int): String? =
        when (reader.peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString().trim().take(maxLength)
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> {
                reader.skipValue()
                null
            }
        }

    /**
     * Wraps the operation in a FutureTask registered under the request id and cancels any earlier
     * task for that id. Nothing runs after destroy or for a blank id, and the operation is skipped
     * if the id was cancelled before the task started.
     */
    private fun submitRequest(
        requestId: String,
        operationExecutor: ExecutorService = executor,
        operation: () -> Unit,
    ) {
        if (destroyed.get() || requestId.isBlank()) return
        lateinit var task: FutureTask<Unit>
        task = FutureTask<Unit> {
            try {
                if (requestId !in cancelledRequests && !destroyed.get()) operation()
            } finally {
                // Cleanup runs even when the operation throws, so the id never stays in either map
                // after its task finishes.
                // A newer task under the same id keeps its entry and its cancel mark.
                if (activeTasks.remove(requestId, task)) cancelledRequests.remove(requestId)
            }
            Unit
        }
        // put returns the previous task for the id; cancel(true) interrupts it if it is running.
        activeTasks.put(requestId, task)?.cancel(true)
        try {
            operationExecutor.execute(task)
        } catch (_: RejectedExecutionException) {
            // A submit rejected by a shut-down pool removes its registration again, and no result
            // is sent.
            activeTasks.remove(requestId, task)
        }
    }

    /**
     * Checks the login, then adds account fields if they can be read and loads the three category
     * lists. A failed list becomes an empty array plus a warning.
     */
    private fun executeCatalogBootstrap(
        serverUrl: String,
        username: String,
        password: String,
        requestId: String,
    ): JSONObject {
        val server = parseServer(serverUrl)
        if (!requestAuthActive(server, username, password, requestId, "catalog-auth")) {
            return JSONObject()
                .put("ok", false)
                .put("error", "invalid_login")
                .put("detail", "Provider authentication is not active.")
        }
        val results = JSONObject().put("ok", true)
        var primaryError: Pair<String, String>? = null
        // Account details are optional; any failure here is ignored.
        try {
            // Account info is read under tighter budgets: 250 values, 64,000 characters of strings
            // and 128,000 characters in total.
            val user = withPlayerApiReader(
                server = server,
                username = username,
                password = password,
                action = null,
                requestId = requestId,
                callName = "account-info",
                maxCharacters = 128_000,
            ) { parser -> readLimitedJsonValue(parser, JsonLimit(250, 64_000)) } as? JSONObject
            user?.optJSONObject("user_info")?.let { info ->
                results.put(
                    "userInfo",
                    JSONObject()
                        .put("status", info.optString("status"))
                        .put("exp_date", info.optString("exp_date"))
                        .put("created_at", info.optString("created_at"))
                        .put("max_connections", info.optString("max_connections"))
                        .put("active_cons", info.optString("active_cons")),
                )
            }
        } catch (_: Exception) {
        }
        val warnings = JSONObject()
        listOf(
            "liveCategories" to "get_live_categories",
            "vodCategories" to "get_vod_categories",
            "seriesCategories" to "get_series_categories",
        ).forEach { (resultName, action) ->
            try {
                results.put(
                    resultName,
                    withPlayerApiReader(
                        server = server,
                        username = username,
                        password = password,
                        action = action,
                        requestId = requestId,
                        callName = action,
                    ) { parser -> readCategoryArray(parser) },
                )
            } catch (error: Exception) {
                val safe = safeNetworkError(error)
                warnings.put(resultName, JSONObject().put("error", safe.first).put("detail", safe.second))
                // Only the first network-type failure is kept, and it turns ok to false;
                // provider_response failures only add warnings.
                if (primaryError == null && safe.first in RETRYABLE_NETWORK_ERRORS) {
                    primaryError = safe
                }
                results.put(resultName, JSONArray())
            }
        }
        if (warnings.length() > 0) results.put("errors", warnings)
        primaryError?.let { safe ->
            results
                .put("ok", false)
                .put("error", safe.first)
                .put("detail", safe.second)
        }
        return results
    }

    /**
     * Accepts only absolute http or https URLs after trimming. Anything else raises
     * IllegalArgumentException, which is reported as invalid_url.
     */
    private fun parseServer(serverUrl: String): HttpUrl {
        val server = serverUrl.trim().toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Server URL must begin with http:// or https://.")
        if (server.scheme != "http" && server.scheme != "https") {
            throw IllegalArgumentException("Only HTTP and HTTPS provider URLs are supported.")
        }
        return server
    }

    /**
     * Mutable budgets passed down the recursion of readLimitedJsonValue, so the counts cover the
     * whole document.
     */
    private class JsonLimit(
        var nodesRemaining:Int = JSON_NODE_LIMIT,
        var charactersRemaining:Int = JSON_TOTAL_CHARACTER_LIMIT
    )
    /**
     * Builds a player_api.php URL with the login, the optional action and the extra parameters,
     * runs it on catalogClient, and streams the body through the limit readers into readerBlock.
     * The block must consume the whole top-level value; anything left before the end of the
     * document is an error.
     */
    private fun <T> withPlayerApiReader(
        server:HttpUrl,
        username:String,
        password:String,
        action:String?,
        requestId:String,
        callName:String,
        extra:Map<String, String> = emptyMap(),
        maxCharacters:Int? = null,
        onBytes:((Long, Long) -> Unit)? = null,
        readerBlock:(JsonReader) -> T
    ):T {
        val urlBuilder = buildEndpointUrl(server, "player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
        if (action != null) urlBuilder.addQueryParameter("action", action)
        extra.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value) }
        val request = Request.Builder()
            .url(urlBuilder.build())
            .header("User-Agent", "Mozilla/5.0 PelvaraTV-Android/0.1")
            .header("Accept", "application/json, text/plain, */*")
            .get() 
            .build()
            
        val call = catalogClient.newCall(request)
        /**
         * The "<requestId>-<callName>" form lets cancelProviderRequest match the call by prefix.
         */
        val key = "$requestId-$callName"
        /**
         * Registration checks cancel and destroy under the same lock that cancelProviderRequest
         * and destroy use, so a call either sees the mark or is in their snapshot.
         */
        synchronized(this) {
            if (destroyed.get() || cancelledRequests.contains(requestId)) {
                call.cancel()
                throw InterruptedIOException("Provider request was cancelled.")
            }
            activeCalls[key] = call
        }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    Log.i("PelvaraProvider", "$callName: HTTP ${response.code}")
                    // A non-2xx answer throws ProviderResponseException carrying the status code.
                    throw ProviderResponseException(response.code)
                }
                val body = response.body ?: throw ProviderResponseException(response.code, "Provider returned empty JSON.")
                // Byte counting is added only when a progress callback is given, and the charset
                // then falls back to UTF-8.
                val charStream: Reader = if (onBytes == null) {
                    body.charStream()
                } else {
                    val contentLength = body.contentLength()
                    // Reports each byte count together with the declared content length.
                    val counted = ByteCountingInputStream(body.byteStream()) { bytesRead -> onBytes(bytesRead, contentLength) }
                    InputStreamReader(counted, body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
                }
                charStream.use { source ->
                    val stringLimited = JsonStringLimitReader(source, JSON_STRING_MAX_CHARS)
                    // Order of the chain: raw characters, then the per-string limit, then the
                    // optional whole-response limit.
                    val limited = if (maxCharacters != null) LimitedReader(stringLimited, maxCharacters) else stringLimited
                    // JSON syntax errors, truncation, wrong token types and bad numbers all become
                    // ProviderPayloadIOException, which safeNetworkError reports as
                    // provider_response and guideListings treats as a provider rejection.
                    val decoded = try {
                        JsonReader(limited).use { reader ->
                            val value = readerBlock(reader)
                            // The top-level value must be followed by the end of the document.
                            if (reader.peek() != JsonToken.END_DOCUMENT) {
                                throw ProviderResponseException(response.code, "Provider returned invalid JSON.")
                            }
                            value
                        }
                    } catch (error:MalformedJsonException) {
                        throw ProviderPayloadIOException("Provider returned malformed JSON.", error)
                    } catch (error:EOFException) {
                        throw ProviderPayloadIOException("Provider returned incomplete JSON.", error)
                    } catch (error:IllegalStateException) {
                        throw ProviderPayloadIOException("Provider returned invalid JSON.", error)
                    } catch (error:NumberFormatException) {
                        throw ProviderPayloadIOException("Provider returned invalid JSON.", error)
                    }
                    return decoded
                }
            }
        } finally {
            activeCalls.remove(key)
        }
    }

    /**
     * True when user_info has auth 1 or status active, in any case. A non-object body gives false,
     * and an HTTP error throws.
     */
    private fun requestAuthActive(
        server:HttpUrl,
        username:String,
        password:String,
        requestId:String,
        callName:String
    ):Boolean {
        return withPlayerApiReader(server, username, password, null, requestId, callName) { reader ->
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return@withPlayerApiReader false
            }
            var auth = ""
            var status = ""
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "user_info" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "auth" -> auth = readScalarString(reader).orEmpty()
                            "status" -> status = readScalarString(reader).orEmpty()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
            auth == "1" || status.equals("active", ignoreCase = true)
        }
    }

    /**
     * Keeps category_id and category_name per entry and skips entries that are not objects. The
     * size counts each entry plus one comma.
     */
    private fun readCategoryArray(reader:JsonReader):JSONArray = with(reader) {
        if (peek() != JsonToken.BEGIN_ARRAY) {
            throw ProviderResponseException(0, "Provider returned invalid category JSON.")
        }
        val array = JSONArray()
        var approximateBytes = 2
        beginArray()
        while (hasNext()) {
            val category = readAllowlistedObject(this, CATEGORY_FIELDS) ?: continue
            val categoryBytes = category.toString().toByteArray(Charsets.UTF_8).size
            approximateBytes += categoryBytes + 1
            // The check runs before the entry is added, so the 10,001st category throws.
            if (array.length() >= CATEGORY_MAX_ROWS || approximateBytes > CATEGORY_MAX_BYTES) {
                throw ProviderResponseException(0, "Provider returned oversized category JSON.")
            }
            array.put(category)
        }
        endArray()
        return array
    }

    /**
     * Keeps only the listed fields. A nested object or array value is skipped and stored as JSON
     * null, the same as a real null. A non-object gives null.
     */
    private fun readAllowlistedObject(reader:JsonReader, fields:Set<String>):JSONObject? = with(reader) {
        if (peek() != JsonToken.BEGIN_OBJECT) {
            skipValue()
            return null
        }
        val output = JSONObject()
        beginObject()
        while (hasNext()) {
            val name = nextName()
            if (name in fields) output.put(name, readJsonScalar() ?: JSONObject.NULL) else skipValue()
        }
        endObject()
        return output
    }

    /**
     * Unlike readBoundedScalar, this does not cut the text.
     */
    private fun readScalarString(reader:JsonReader):String? = with(reader) { when (peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> nextString()
        JsonToken.BOOLEAN -> nextBoolean().toString()
        JsonToken.NULL -> { nextNull(); null }
        else -> { skipValue(); null }
    } }

    /**
     * Strings and numbers are cut to 8,192 characters; booleans keep their type.
     */
    private fun JsonReader.readJsonScalar():Any? = when (peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> nextString().take(CATALOG_FIELD_MAX_CHARS)
        JsonToken.BOOLEAN -> nextBoolean()
        JsonToken.NULL -> { nextNull(); null }
        else -> { skipValue(); null }
    }

    /**
     * Each value costs one node, and strings and names also spend characters. Example: under the
     * account budget of 250 nodes, an object with 300 scalar fields fails.
     */
    private fun readLimitedJsonValue(reader:JsonReader, limit:JsonLimit, depth:Int = 0):Any = with(reader) {
        if (depth > JSON_DEPTH_LIMIT || --limit.nodesRemaining < 0) {
            throw ProviderResponseException(0, "Provider returned oversized JSON.")
        }
        return when (peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> {
                val value = nextString()
                limit.charactersRemaining -= value.length
                if (limit.charactersRemaining < 0) {
                    throw ProviderResponseException(0, "Provider returned oversized JSON.")
                }
                value
            }
            JsonToken.BOOLEAN -> nextBoolean()
            JsonToken.NULL -> { nextNull(); JSONObject.NULL }
            JsonToken.BEGIN_ARRAY -> JSONArray().also { array ->
                beginArray()
                while (hasNext()) array.put(readLimitedJsonValue(this, limit, depth + 1))
                endArray()
            }
            JsonToken.BEGIN_OBJECT -> JSONObject().also { output ->
                beginObject()
                while (hasNext()) {
                    val name = nextName()
                    limit.charactersRemaining -= name.length
                    if (limit.charactersRemaining < 0) {
                        throw ProviderResponseException(0, "Provider returned oversized JSON.")
                    }
                    output.put(name, readLimitedJsonValue(this, limit, depth + 1))
                }
                endObject()
            }
            else -> throw ProviderResponseException(0, "Provider returned invalid JSON.")
        }
    }

    /**
     * Empties the array in place, last index first, so code holding the same instance can keep
     * using it.
     */
    private fun clearJsonArray(array:JSONArray) = with(array) {
        for (index in length() - 1 downTo 0) remove(index)
    }

    /**
     * Diagnoses a provider without failing: both get.php and player_api.php are fetched, and their
     * status, type, redirects and an HTML preview are reported with the credentials masked.
     */
    private fun executeRequest(
        serverUrl: String,
        username: String,
        password: String,
        requestId: String,
        startedAt: Long
    ): JSONObject {
        val server = serverUrl.trim().toHttpUrlOrNull()
        if (server == null) {
            return baseDiagnostic(elapsedSince(startedAt)).apply {
                put("error", "invalid_url")
                put("detail", "Server URL must begin with http:// or https://.")
            }
        }

        if (server.scheme != "http" && server.scheme != "https") {
            return baseDiagnostic(elapsedSince(startedAt)).apply {
                put("error", "invalid_url")
                put("detail", "Only HTTP and HTTPS provider URLs are supported.")
            }
        }

        val playlistUrl = buildEndpointUrl(server, "get.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .addQueryParameter("type", "m3u_plus")
            .addQueryParameter("output", "ts")
            .build()
        val playerApiUrl = buildEndpointUrl(server, "player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()

        ensureRequestActive(requestId)
        val playlist = inspectEndpoint(
            url = playlistUrl,
            requestId = "$requestId-playlist",
            cancellationRequestId = requestId,
            username = username,
            password = password,
            accept = "application/x-mpegURL, application/vnd.apple.mpegURL, text/plain, */*"
        )

        ensureRequestActive(requestId)
        val playerApi = inspectEndpoint(
            url = playerApiUrl,
            requestId = "$requestId-player-api",
            cancellationRequestId = requestId,
            username = username,
            password = password,
            accept = "application/json, text/plain, */*"
        )
        var playerApiJsonValid = false
        // Only the first 64 KiB of the Player-API body are parsed, so a larger answer reports
        // invalid JSON.
        val playerUserInfo = try {
            JSONObject(playerApi.bodyPrefix.trim()).also { playerApiJsonValid = true }
                .optJSONObject("user_info")
        } catch (e: Exception) {
            null
        }
        val userAuthValue = playerUserInfo?.opt("auth")
        val userStatus = playerUserInfo?.optString("status").orEmpty()
        val authActive = userAuthValue?.toString() == "1" ||
            userStatus.equals("active", ignoreCase = true)

        // The playlist fills the top-level fields and its error, while the Player-API error goes
        // under playerApiError only.
        return baseDiagnostic(elapsedSince(startedAt)).apply {
            put("requestHost", safeHostWithPort(playlistUrl))
            put("requestPath", safePath(playlistUrl, username, password))
            put("requestTemplate", "?username=[REDACTED]&password=[REDACTED]&type=m3u_plus&output=ts")
            put("httpStatus", playlist.httpStatus ?: JSONObject.NULL)
            put("contentType", playlist.contentType)
            put("extm3uDetected", playlist.bodyPrefix.trimStart().startsWith("#EXTM3U"))
            put("redirected", playlist.redirected)
            put("redirectHost", if (playlist.redirected) playlist.finalUrl?.host else JSONObject.NULL)
            put("finalHost", playlist.finalUrl?.let(::safeHostWithPort).orEmpty())
            put("finalPath", playlist.finalUrl?.let { safePath(it, username, password) }.orEmpty())
            if (playlist.htmlPreview.isNotEmpty()) put("htmlPreview", playlist.htmlPreview)
            playlist.error?.let {
                put("error", it)
                put("detail", playlist.detail)
            }
            put("playerApiHttpStatus", playerApi.httpStatus ?: JSONObject.NULL)
            put("playerApiContentType", playerApi.contentType)
            put("playerApiValidJson", playerApiJsonValid)
            put("playerApiAuthActive", authActive)
            put("playerApiUserStatus", userStatus)
            put("playerApiRedirected", playerApi.redirected)
            put("playerApiFinalHost", playerApi.finalUrl?.let(::safeHostWithPort).orEmpty())
            put("playerApiFinalPath", playerApi.finalUrl?.let { safePath(it, username, password) }.orEmpty())
            if (playerApi.htmlPreview.isNotEmpty()) put("playerApiHtmlPreview", playerApi.htmlPreview)
            playerApi.error?.let { put("playerApiError", it) }
        }
    }

    private fun buildEndpointUrl(
        server: HttpUrl,
        endpoint: String
    ): HttpUrl.Builder {
        val apiEndpoints = setOf("get.php", "player_api.php")
        val prefixSegments = server.pathSegments
            .filter { it.isNotBlank() }
            .toMutableList()
        // A server path that already ends in an API endpoint keeps only its prefix.
        if (prefixSegments.lastOrNull()?.lowercase(Locale.ROOT) in apiEndpoints) {
            prefixSegments.removeAt(prefixSegments.lastIndex)
        }

        return server.newBuilder()
            .username("")
            .password("")
            .query(null)
            .fragment(null)
            .encodedPath("/")
            .apply {
                prefixSegments.forEach(::addPathSegment)
                addPathSegment(endpoint)
            }
    }

    /**
     * Fetches with the short-call client and does not throw for transport errors; those come back
     * as an EndpointDiagnostic with error and detail set. Only a cancel before the call starts
     * throws.
     */
    private fun inspectEndpoint(
        url: HttpUrl,
        requestId: String,
        cancellationRequestId: String,
        username: String,
        password: String,
        accept: String
    ): EndpointDiagnostic {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 PelvaraTV-Android/0.1")
            .header("Accept", accept)
            .get()
            .build()
        val call = client.newCall(request)
        synchronized(this) {
            if (destroyed.get() || cancelledRequests.contains(cancellationRequestId)) {
                call.cancel()
                throw InterruptedIOException("Provider request was cancelled.")
            }
            activeCalls[requestId] = call
        }

        try {
            // peekBody reads at most 64 KiB without consuming the body.
            return call.execute().use { response ->
                val bodyPrefix = response.peekBody(64 * 1024L).string()
                val contentType = response.header("Content-Type").orEmpty()
                val trimmedPrefix = bodyPrefix.trimStart()
                // HTML is detected from the content type or from a body starting with <html or
                // <!doctype.
                val looksHtml = contentType.contains("text/html", ignoreCase = true) ||
                    trimmedPrefix.startsWith("<html", ignoreCase = true) ||
                    trimmedPrefix.startsWith("<!doctype", ignoreCase = true)
                EndpointDiagnostic(
                    httpStatus = response.code,
                    contentType = contentType,
                    bodyPrefix = bodyPrefix,
                    redirected = response.priorResponse != null,
                    finalUrl = response.request.url,
                    htmlPreview = if (looksHtml) sanitizeHtmlPreview(bodyPrefix, username, password) else "",
                    error = null,
                    detail = null
                )
            }
        } catch (error: Exception) {
            val safeError = safeNetworkError(error)
            return EndpointDiagnostic(
                httpStatus = null,
                contentType = "",
                bodyPrefix = "",
                redirected = false,
                finalUrl = null,
                htmlPreview = "",
                error = safeError.first,
                detail = safeError.second
            )
        } finally {
            activeCalls.remove(requestId)
        }
    }

    /**
     * Order matters. Raw and URL-encoded credentials are masked first, then username= and
     * password= values; then URL query strings are cut, scripts and tags removed, whitespace
     * collapsed, and the text cut to 240 characters.
     */
    private fun sanitizeHtmlPreview(
        html: String,
        username: String,
        password: String
    ): String {
        var text = html.take(2048)
        listOf(username, password).filter { it.isNotEmpty() }.forEach { secret ->
            text = text.replace(secret, "[REDACTED]")
            text = text.replace(URLEncoder.encode(secret, "UTF-8"), "[REDACTED]", ignoreCase = true)
        }
        return text
            .replace(Regex("""(?i)(username|password)=([^&\s"'<>]+)"""), "$1=[REDACTED]")
            .replace(Regex("""(?i)https?://[^\s"'<>]+""")) { it.value.substringBefore("?") }
            .replace(Regex("""(?is)<script[^>]*>.*?</script>"""), " ")
            .replace(Regex("""(?s)<[^>]+>"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(240)
    }

    /**
     * Example: https on port 443 gives only the host, and http on port 8080 gives host:8080.
     */
    private fun safeHostWithPort(url: HttpUrl): String {
        val defaultPort = if (url.scheme == "https") 443 else 80
        return if (url.port == defaultPort) url.host else "${url.host}:${url.port}"
    }

    private fun safePath(
        url: HttpUrl,
        username: String,
        password: String
    ): String {
        var path = url.encodedPath
        if (username.isNotEmpty()) path = path.replace(username, "[REDACTED]")
        if (password.isNotEmpty()) path = path.replace(password, "[REDACTED]")
        return path
    }

    /**
     * Maps an exception to a kind and a fixed message; only provider errors keep their own
     * message. SocketTimeoutException is an InterruptedIOException, and both it and
     * ProviderPayloadIOException are IOExceptions, so each is matched before its parent.
     * NumberFormatException is an IllegalArgumentException and reports invalid_url.
     */
    private fun safeNetworkError(error: Exception): Pair<String, String> {
        logNetworkError(error)
        return when (error) {
            is IllegalArgumentException -> "invalid_url" to "Provider URL or response was invalid."
            is ProviderResponseException -> "provider_response" to when {
                // Status 0 marks a provider fault that is not an HTTP status, and its own message
                // is used.
                error.status > 0 -> "Provider API returned HTTP ${error.status}."
                else -> error.message ?: "Provider returned invalid JSON."
            }
            is ProviderPayloadIOException -> "provider_response" to (
                error.message ?: "Provider returned invalid JSON."
            )
            is UnknownHostException -> "dns_error" to "Provider host could not be resolved."
            is SocketTimeoutException -> "timeout" to "Provider did not respond in time."
            is SSLException -> "tls_error" to "Secure connection to provider failed."
            is ConnectException -> "connection_error" to "Could not connect to provider."
            is InterruptedIOException -> "cancelled" to "Android network request was cancelled."
            is IOException -> "network_error" to "Android network request failed."
            is IllegalStateException -> "provider_response" to "Provider returned invalid JSON."
            else -> "network_error" to "Android network request failed."
        }
    }

    /**
     * Logs the class names and the redacted messages of the error and its cause.
     */
    private fun logNetworkError(error: Exception) {
        val cause = error.cause
            ?.let { " (cause ${it.javaClass.simpleName}: ${redactForLog(it.message)})" }
            .orEmpty()
        Log.w(
            "PelvaraProvider",
            "Provider request failed: ${error.javaClass.simpleName}: ${redactForLog(error.message)}$cause"
        )
    }

    /**
     * URLs of any scheme become <url> first; then key=value secrets are masked, then dotted host
     * names become <host> and IPv4 addresses, with an optional port, become <ip>.
     */
    private fun redactForLog(message: String?) = message
        ?.replace(Regex("""\b[a-zA-Z][a-zA-Z0-9+.-]*://[^\s"'<>)]+"""), "<url>")
        ?.replace(
            Regex("""(?i)\b(username|password|user|pass|token|api[_-]?key)(\s*[=:]\s*)[^&\s"',;)]+"""),
            "$1$2<redacted>"
        )
        ?.replace(Regex("""(?i)\b(?:[a-z0-9-]+\.)+[a-z]{2,}\b"""), "<host>")
        ?.replace(Regex("""\b\d{1,3}(?:\.\d{1,3}){3}(?::\d+)?\b"""), "<ip>")
        .orEmpty()

    /**
     * Every field starts empty, false or null, so a result that stops early still has all its
     * keys.
     */
    private fun baseDiagnostic(elapsedMs: Long): JSONObject = JSONObject().apply {
        put("deviceInitiated", true)
        put("transport", "android-okhttp")
        put("requestHost", "")
        put("requestPath", "")
        put("requestTemplate", "")
        put("httpStatus", JSONObject.NULL)
        put("contentType", "")
        put("extm3uDetected", false)
        put("redirected", false)
        put("redirectHost", JSONObject.NULL)
        put("finalHost", "")
        put("finalPath", "")
        put("playerApiHttpStatus", JSONObject.NULL)
        put("playerApiContentType", "")
        put("playerApiValidJson", false)
        put("playerApiAuthActive", false)
        put("playerApiUserStatus", "")
        put("playerApiRedirected", false)
        put("playerApiFinalHost", "")
        put("playerApiFinalPath", "")
        put("elapsedMs", elapsedMs)
    }

    private fun elapsedSince(startedAt: Long): Long =
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)

    /**
     * The result is inlined as a JavaScript object literal. It is dropped when the request was
     * cancelled or the bridge destroyed.
     */
    private fun deliver(requestId: String, result: JSONObject) {
        if (destroyed.get() || cancelledRequests.contains(requestId)) return
        val js = "window.__pelvaraNativeDiagnosticResult(" +
            "${JSONObject.quote(requestId)},$result)"
        webView.post {
            if (!destroyed.get()) {
                webView.evaluateJavascript(js, null)
            }
        }
    }

    // Blocks until the WebView has evaluated the batch, polling for cancellation and a 30 second deadline.
    private fun deliverCatalogBatch(
        requestId: String,
        sequence: Int,
        titles: JSONArray,
        complete: Boolean,
        runningCount: Int,
        error: String,
        detail: String,
        pageOffset: Int = 0,
        pageSize: Int = 0,
        hasMore: Boolean = false,
        nextOffset: Int = runningCount
    ) {
        // Fails before any work if the request is already cancelled or the bridge destroyed.
        ensureRequestActive(requestId)
        val payloadJson = titles.toString()
        // Rows go as Base64 of the UTF-8 JSON inside a quoted string.
        val encodedPayload = Base64.encodeToString(
            payloadJson.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
        val js = "window.__pelvaraNativeCatalogBatch(" +
            "${JSONObject.quote(requestId)},$sequence,${JSONObject.quote(encodedPayload)}," +
            "$complete,$runningCount,${JSONObject.quote(error)}," +
            "${JSONObject.quote(detail)},$pageOffset,$pageSize,$hasMore,$nextOffset)"
        val completed = CountDownLatch(1)
        val failure = AtomicReference<Exception?>()
        // post returns false once the main looper has stopped, and that ends the request with
        // InterruptedIOException.
        val accepted = webView.post {
            if (destroyed.get()) {
                completed.countDown()
                return@post
            }
            try {
                // The latch opens in evaluateJavascript's callback, after the page has run the
                // script.
                webView.evaluateJavascript(js) { completed.countDown() }
            } catch (error: Exception) {
                failure.set(error)
                completed.countDown()
            }
        }
        if (!accepted) throw InterruptedIOException("WebView stopped accepting work.")

        // Checks for a cancel every 250 ms while waiting, and gives up after 30 seconds with a
        // timeout.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!completed.await(250, TimeUnit.MILLISECONDS)) {
            ensureRequestActive(requestId)
            if (System.nanoTime() >= deadline) {
                throw SocketTimeoutException("WebView delivery timed out.")
            }
        }
        // A failure on the main thread is rethrown on the worker.
        failure.get()?.let { throw it }
        ensureRequestActive(requestId)
    }

    /**
     * Both conditions throw InterruptedIOException, which safeNetworkError reports as cancelled.
     */
    private fun ensureRequestActive(requestId: String) {
        if (destroyed.get()) throw InterruptedIOException("Activity was destroyed.")
        if (requestId in cancelledRequests) {
            throw InterruptedIOException("Provider request was cancelled.")
        }
    }

    private fun catalogRejectionDetail(rejectedRows: Int): String = if (rejectedRows == 0) {
        ""
    } else {
        "Rejected $rejectedRows oversized normalized catalog row(s)."
    }

    /**
     * Example: 100,000 Base64 characters become chunks of 48,000, 48,000 and 4,000, each sent with
     * its index and the total of 3. Chunks are posted in order, and once posted only destroy stops
     * them, not a cancel.
     */
    private fun deliverChunked(requestId: String, result: JSONObject) {
        // Cancellation can race after a worker has produced but before it has
        // delivered a result, so check again before delivering.
        ensureRequestActive(requestId)
        val encoded = Base64.encodeToString(
            result.toString().toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP,
        )
        val chunks = encoded.chunked(48_000)
        chunks.forEachIndexed { index, chunk ->
            val script = "window.__pelvaraNativeChunk(${JSONObject.quote(requestId)}," +
                "$index,${chunks.size},${JSONObject.quote(chunk)})"
            webView.post {
                if (!destroyed.get()) webView.evaluateJavascript(script, null)
            }
        }
    }

    /**
     * compareAndSet under the lock makes destroy run once and closes the registration window, so
     * any call registered later sees destroyed and cancels itself. VPN shutdown, call and task
     * cancellation, executor shutdown, guide release, receiver removal and cache close follow.
     */
    fun destroy() {
        val calls: List<Call>
        synchronized(this) {
            if (!destroyed.compareAndSet(false, true)) return
            calls = activeCalls.values.toList()
            activeCalls.clear()
        }
        // Drop the pending delayed shutdown and disconnect right away when no host is visible.
        mainHandler.removeCallbacks(backgroundVpnShutdown)
        // With no host visible, disconnects now instead of after the grace delay.
        if (visibleHosts.get() == 0) disconnectVpnIfUp()
        calls.forEach(Call::cancel)
        // Interrupts running tasks; the pools are then shut down without waiting.
        activeTasks.values.forEach { it.cancel(true) }
        activeTasks.clear()
        indexExecutor.shutdownNow()
        storeExecutor.shutdownNow()
        guideExecutor.shutdownNow()
        guideSearchExecutor.shutdownNow()
        readExecutor.shutdownNow()
        xmltvGuide.release()
        try {
            context.unregisterReceiver(vpnStatusReceiver)
        } catch (_: IllegalArgumentException) {
            // The receiver was not registered.
        }
        cache.close()
        cancelledRequests.clear()
    }

    /**
     * A null httpStatus means no response arrived.
     */
    private data class EndpointDiagnostic(
        val httpStatus: Int?,
        val contentType: String,
        val bodyPrefix: String,
        val redirected: Boolean,
        val finalUrl: HttpUrl?,
        val htmlPreview: String,
        /** Transport failure kind, if any. */
        val error: String? = null,
        /** Technical detail of the transport failure, if any. */
        val detail: String? = null,
    )

    /**
     * Player-API action and the allowed row fields for one catalog section.
     */
    private data class SectionSpecification(
        val action: String,
        val fields: Set<String>,
    )

    /**
     * Thrown for a section name that has no specification.
     */
    private class InvalidSectionException : Exception()

    /** Fails once more than [remaining] characters have been read. */
    private class LimitedReader(reader: Reader, private var remaining: Int) : FilterReader(reader) {
        /**
         * Counts every character read; reading past the budget throws, while the end of the stream
         * never does.
         */
        override fun read(): Int {
            val value = super.read()
            if (value == -1) {
                return -1
            }
            if (remaining-- <= 0) throw ProviderPayloadIOException("Provider response exceeded the safe limit.")
            return value
        }

        /**
         * Reads are capped to the remaining budget. At zero, one more character is probed: the end
         * of the stream ends normally, anything else throws. Example: with 10 left, a body of
         * exactly 10 characters passes and an 11th character throws.
         */
        override fun read(buffer: CharArray, offset: Int, length: Int): Int {
            if (remaining <= 0) {
                return if (super.read() == -1) {
                    -1
                } else {
                    throw ProviderPayloadIOException("Provider response exceeded the safe limit.")
                }
            }
            val byteCount = super.read(buffer, offset, minOf(length, remaining))
            if (byteCount > 0) {
                remaining -= byteCount
            }
            return byteCount
        }
    }

    /**
     * Watches the raw text for quoted strings, names included, and counts their characters. A
     * backslash and the character it escapes count as two, so a string written as a\nb counts 4.
     */
    private class JsonStringLimitReader(
        reader: Reader,
        private val maximumStringCharacters: Int,
    ) : FilterReader(reader) {
        private var insideString = false
        private var escaped = false
        private var stringCharacters = 0

        override fun read(): Int {
            val value = super.read()
            if (value != -1) inspect(value.toChar())
            return value
        }

        override fun read(buffer: CharArray, offset: Int, length: Int): Int {
            val count = super.read(buffer, offset, length)
            // Inspects only the characters actually read, none when count is -1.
            for (index in offset until offset + count.coerceAtLeast(0)) inspect(buffer[index])
            return count
        }

        /**
         * Outside a string only an opening quote matters. Inside, an escaped character is counted
         * and cannot close the string.
         */
        private fun inspect(character: Char) {
            if (!insideString) {
                if (character == '"') {
                    insideString = true
                    escaped = false
                    stringCharacters = 0
                }
                return
            }
            if (escaped) {
                escaped = false
                countCharacter()
                return
            }
            when (character) {
                '\\' -> {
                    escaped = true
                    countCharacter()
                }

                '"' -> insideString = false
                else -> countCharacter()
            }
        }

        private fun countCharacter() {
            stringCharacters += 1
            if (stringCharacters > maximumStringCharacters) {
                throw ProviderPayloadIOException("Provider JSON string exceeded the safe limit.")
            }
        }
    }

    /**
     * An IOException, so it travels like a network error. The live retry loop and guideListings
     * still tell it apart.
     */
    private class ProviderPayloadIOException(message: String, cause: Throwable? = null) :
        IOException(message, cause)

    /**
     * Thrown when the provider's row at the resume position has a different key than the stored
     * row.
     */
    private class ResumeMismatchException : Exception()

    private class RadioWriteFailedException(cause: Throwable) : Exception(cause)

    /**
     * Ends a page read early, once a row beyond the page has been seen.
     */
    private class CatalogPageCompleteException : Exception()

    /**
     * Status 0 marks a provider fault that is not an HTTP status.
     */
    private class ProviderResponseException(
        val status: Int,
        message: String = "Provider API returned HTTP $status.",
    ) : Exception(message)

    private data class RadioIndexResult(val indexed: Int, val complete: Boolean)

    /**
     * Thrown when the provider reports the login inactive, and reported as invalid_login.
     */
    private class InactiveAuthException : Exception()
}
