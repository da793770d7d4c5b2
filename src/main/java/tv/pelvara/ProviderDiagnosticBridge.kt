package tv.pelvara

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

internal class ProviderDiagnosticBridge(
  private val context: Context,
  private val webView: WebView,
  private val executor: ExecutorService,
  private val playbackController: NativePlaybackController,
  private val vpnPermissionRequester: (signature: String) -> Unit,
) {
  private companion object {
    /**
     * Shared by every bridge instance in the process, so one host going to the background does not
     * count as all hosts hidden.
     */
    private val visibleHosts = AtomicInteger(0)
    private val RETRYABLE_NETWORK_ERRORS = setOf("dns_error", "timeout", "tls_error", "connection_error", "network_error")
    /**
     * 30 * 60000 = 1800000 ms, so a guide source that failed is tried again after half an hour.
     */
    const val GUIDE_SOURCE_RETRY_MS = 30L * 60_000L
    const val GUIDE_AUTH_REUSE_MS = 600_000L
    const val GUIDE_MIN_AHEAD_S = 3600L
    const val LIVE_PLAYLIST_ATTEMPTS = 3
    const val LIVE_PLAYLIST_RETRY_DELAY_MS = 3000L
    /**
     * Progress weights for the live fallback path: list, sweep and enrichment add up to 1.0 (0.3 +
     * 0.55 + 0.15).
     */
    const val LIVE_PLAYLIST_DOWNLOAD_SHARE = 0.35
    const val LIVE_FALLBACK_LIST_SHARE = 0.3
    const val LIVE_FALLBACK_SWEEP_SHARE = 0.55
    const val LIVE_FALLBACK_ENRICHMENT_SHARE = 0.15
    /**
     * A 15 second delay before a hidden app drops its VPN, so brief switches away do not tear the
     * tunnel down.
     */
    const val BACKGROUND_VPN_GRACE_MS = 15_000L
    const val JSON_STRING_MAX_CHARS = 1_000_000
    const val VOD_INFO_MAX_CHARS = 2_000_000
    const val SERIES_INFO_MAX_CHARS = 32_000_000
    const val CATEGORY_MAX_ROWS = 10_000
    const val CATEGORY_MAX_BYTES = 1_000_000
    const val SHORT_EPG_MAX_LISTINGS = 50
    const val SHORT_EPG_MAX_CHARS = 256_000
    const val CATALOG_BATCH_SIZE = 200
    const val CATALOG_BATCH_MAX_BYTES = 48_000
    const val CATALOG_ROW_MAX_BYTES = 16_384
    const val CATALOG_FIELD_MAX_CHARS = 8192
    const val CATALOG_SECTION_MAX_PAGE_SIZE = 250
    const val CATALOG_PROGRESS_MIN_INTERVAL_MS = 300L
    const val PROVIDER_IMAGE_MAX_BYTES = 2_500_000
    const val PROVIDER_IMAGE_COMPACT_BYTES = 96_000
    const val PROVIDER_IMAGE_MAX_EDGE = 400
    const val RADIO_CLEANUP_DELAY_MS = 180_000L
    const val RADIO_PAGES_SHARE = 0.75
    /**
     * Versioned keys mark one-time cleanup steps; a new suffix makes every install run that step
     * again.
     */
    const val RADIO_COMPACTED_KEY = "radio_compacted_050"
    const val RADIO_REMOVED_KEY = "radio_removed_050"
    const val SORT_INDEXES_KEY = "sort_indexes_050"
    /**
     * Each value is the most characters kept for that field when provider info is trimmed.
     */
    private val VOD_INFO_FIELDS = mapOf("plot" to 4096, "description" to 4096, "genre" to 256, "releasedate" to 32, "release_date" to 32, "year" to 16, "rating" to 16, "rating_5based" to 16, "duration" to 16, "duration_secs" to 16, "cast" to 1024, "actors" to 1024, "director" to 512)
    private val SERIES_INFO_FIELDS = mapOf("name" to 512, "cover" to 2048, "plot" to 4096, "description" to 4096, "cast" to 1024, "director" to 512, "genre" to 256, "releaseDate" to 32, "release_date" to 32, "rating" to 16, "rating_5based" to 16, "backdrop_path" to 2048, "episode_run_time" to 16, "youtube_trailer" to 64)
    private val SEASON_FIELDS = mapOf("id" to 64, "season_number" to 16, "name" to 256, "cover" to 2048, "cover_big" to 2048, "episode_count" to 16, "air_date" to 32, "overview" to 2048)
    private val EPISODE_FIELDS = mapOf("id" to 64, "episode_num" to 16, "title" to 512, "container_extension" to 16, "season" to 16)
    private val EPISODE_INFO_FIELDS = mapOf("duration_secs" to 16, "duration" to 16, "plot" to 2048, "movie_image" to 2048, "releasedate" to 32, "air_date" to 32, "rating" to 16)
    /**
     * 24 * 60 * 60000 = 86400000 ms, one day.
     */
    const val CATCHUP_REFRESH_MS = 24L * 60 * 60_000

    private val CATEGORY_FIELDS = setOf("category_id", "category_name")
  }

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
   * Keyed by request id so a cancel from the page can find and abort the running call.
   */
  private val activeCalls = ConcurrentHashMap<String, Call>()
  private val cancelledRequests = ConcurrentHashMap.newKeySet<String>()
  // Last progress post time per request id.
  private val progressPostedAt = ConcurrentHashMap<String, Long>()
  private val activeTasks = ConcurrentHashMap<String, java.util.concurrent.Future<*>>()
  /**
   * Separate pools keep slow index pulls from starving store writes, reads and guide work.
   */
  private val indexExecutor = Executors.newFixedThreadPool(4)
  private val storeExecutor = Executors.newFixedThreadPool(2)
  private val readExecutor = Executors.newFixedThreadPool(3)
  private val guideExecutor = Executors.newFixedThreadPool(2)
  // one worker: queued searches run in order
  private val guideSearchExecutor = Executors.newSingleThreadExecutor()
  private val xmltvGuide = XmltvGuide(
    catalogClient,
    context.cacheDir,
    { playbackController.mediaActive },
  ).also { guide ->
    playbackController.onMediaEnded = { guide.onPlaybackEnded() }
  }
  private val guideAuthValidUntil = ConcurrentHashMap<String, Long>()
  private val playerApiGuideMissingUntil = ConcurrentHashMap<String, Long>()
  private val activeIndexPulls = ConcurrentHashMap.newKeySet<String>()
  private val radioIndexCallCount = AtomicInteger(0)
  private val destroyed = AtomicBoolean(false)
  private val cache = NativeCatalogCache(context.applicationContext)
  private val providerStore = SecureProviderStore(context.applicationContext)
  private val durableStore = DurableStore(context.applicationContext)

  private val vpn = NativeVpnManager(context.applicationContext)
  private val vpnStatusReceiver = object : BroadcastReceiver() {
    override fun onReceive(receiveContext: Context?, intent: Intent?) {
      // The action check and the destroyed flag keep late or stray broadcasts from reaching a
      // WebView that is gone; the receiver is registered not exported, so only this app's
      // broadcasts arrive.
      if (intent?.action != "tv.pelvara.vpn.STATUS" || destroyed.get()) return
      // The status JSON is quoted as a JS string literal and parsed in the page, so quotes or
      // newlines in it cannot break out of the script.
      val script = "window.__pelvaraNativeVpnState?.(JSON.parse(" + JSONObject.quote(vpn.status().toString()) + "));"
      // Destroyed is checked again on the main thread because teardown can happen between the post
      // and the run.
      webView.post { if (!destroyed.get()) webView.evaluateJavascript(script, null) }
    }
  }

  init {
    ContextCompat.registerReceiver(
      context,
      vpnStatusReceiver,
      IntentFilter("tv.pelvara.vpn.STATUS"),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    // Recorder events are posted to the main thread before touching the WebView.
    playbackController.recorder.listener = object : Recorder.Listener {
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
            // JSONArray renders the titles as a JS array literal with each string escaped.
            webView.evaluateJavascript("window.__pelvaraNativeRecordingsPruned?.(" + JSONArray(titles) + ");", null)
          }
        }
      }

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

  private val mainHandler = Handler(Looper.getMainLooper())
  private val backgroundVpnShutdown = Runnable {
    // Runs after a delay; the VPN is dropped only if no host became visible again in the meantime,
    // so a quick return to the app keeps the tunnel up.
    if (!destroyed.get() && visibleHosts.get() == 0) {
      disconnectVpnIfUp()
    }
  }
  private val cleanupPrefs: SharedPreferences by lazy {
    context.getSharedPreferences("pelvara_cleanup", Context.MODE_PRIVATE)
  }
  private val radioCleanupScheduled = AtomicBoolean(false)
  private val radioCleanup = Runnable {
    // Cleanup runs on its own low priority thread, not the main looper that posts it, so large
    // store deletes do not stall the UI.
    Thread({
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
      try {
        removeStoredRadio()
      } catch (e: Exception) {
        Log.w("PelvaraCleanup", "radio cleanup stopped: " + e.javaClass.simpleName + "; tried again next launch")
      } finally {
        // Cleared even on failure so a later schedule can start cleanup again; an exception leaves
        // the work for the next launch.
        radioCleanupScheduled.set(false)
      }
    }, "pelvara-radio-cleanup").start()
  }

  @JavascriptInterface
  fun startRecording(metaJson: String): String {
    val id = playbackController.recordablePlaybackId()
      ?: return JSONObject().put("ok", false).put("error", "notPlaying").toString()
    // Meta is cut to 4096 chars before parsing, and bad JSON falls back to empty meta so recording
    // still starts.
    val meta = try { JSONObject(metaJson.take(4096)) } catch (_: Exception) { JSONObject() }
    return playbackController.recorder.start(id, meta).toString()
  }

  @JavascriptInterface
  fun startStreamRecording(streamUrl: String, metaJson: String): String {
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

  @JavascriptInterface
  fun recordingStatus(): String = try {
    playbackController.recorder.status().toString()
  } catch (_: Exception) { "{}" }

  @JavascriptInterface
  fun listRecordings(): String = try { playbackController.recorder.list().toString() } catch (_: Exception) { "[]" }

  @JavascriptInterface
  fun deleteRecording(id: String): Boolean = playbackController.recorder.delete(id)

  @JavascriptInterface
  fun setRecordingCap(bytes: Double) {
    // JS numbers arrive as Double
    playbackController.recorder.setCapBytes(bytes.toLong())
  }

  @JavascriptInterface
  fun getRemoteShortcuts(): String {
    // Only a MainActivity host has these shortcuts; any other context yields an empty object.
    return (context as? MainActivity)?.remoteShortcuts?.toJson() ?: "{}"
  }

  @JavascriptInterface
  fun setRemoteShortcuts(json: String): Boolean {
    // Input is capped at 8192 chars; returns false when the host is not a MainActivity.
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
}
