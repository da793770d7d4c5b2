package tv.pelvara

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

internal class ProviderDiagnosticBridge(
    private val context: Context,
    private val webView: WebView,
    private val playbackController: NativePlaybackController
) {
    // Solicitudes canceladas antes de su turno: al llegar se descartan sin ejecutarse.
    private val cancelledRequests =
        java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    // Un solo hilo de fondo: mantenimiento de la base y reconexión del VPN.
    private val storeExecutor = Executors.newSingleThreadExecutor()
    // Descargas de índice del catálogo en curso; la compactación espera a que
    // no quede ninguna.
    private val activeIndexPulls =
        java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    // Se activa al cerrar; cada entrada la revisa antes de tocar el reproductor,
    // la base o el VPN.
    private val destroyed = java.util.concurrent.atomic.AtomicBoolean(false)

    private val cache = NativeCatalogCache(context.applicationContext)
    // Prefs del portal guardadas en disco.
    private val durableStore = DurableStore(context)
    private val vpn = NativeVpnManager(context, playbackController)

    private val mainHandler = Handler(Looper.getMainLooper())
    private val backgroundVpnShutdown = Runnable { disconnectVpnIfUp() }

    private val cleanupPrefs by lazy {
        context.getSharedPreferences("library_migration", Context.MODE_PRIVATE)
    }
    private val radioCleanupScheduled = AtomicBoolean(false)

    // Mantenimiento de la base en segundo plano: quita las filas de radio, crea
    // los índices de orden y compacta si hay espacio.
    private val radioCleanup = Runnable {
        // The store executor has a single thread, so this work queues behind any VPN reconnect
        // already submitted by onHostStart and never runs alongside it.
        storeExecutor.execute {
            if (destroyed.get()) return@execute
            removeStoredRadio()
        }
    }

    @JavascriptInterface
    fun startVoiceSearch(language: String): Boolean {
        val activity = context as? MainActivity ?: return false
        // After destroy this returns false and voice search is not started.
        if (destroyed.get()) return false
        // The language code is cut to at most 8 characters before it reaches voiceSearch.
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

    @JavascriptInterface
    fun exitApp() {
        if (destroyed.get()) return
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            // The player is released and the VPN dropped before the task is removed, and all three
            // steps run on the UI thread.
            playbackController.release()
            disconnectVpnIfUp()
            activity.finishAndRemoveTask()
        }
    }

    /**
     * Each step records its own done flag in cleanupPrefs, so a step that finished is skipped on
     * later runs and an interrupted one is retried.
     */
    private fun removeStoredRadio() {
        val started = System.currentTimeMillis()
        // 1. Sacar las radios en lotes, con una pausa entre cada uno.
        if (!cleanupPrefs.getBoolean(CLEAN_REMOVED_KEY, false)) {
            var removed = 0
            while (!destroyed.get()) {
                val batch = cache.deleteRadioRows(2_000)
                if (batch == 0) break
                removed += batch
                // Pausa entre lotes.
                Thread.sleep(150)
            }
            // When the bridge is destroyed mid-loop, the removed flag stays unset, so the next
            // scheduled cleanup resumes deleting from where it stopped.
            if (destroyed.get()) return
            cleanupPrefs.edit().putBoolean(CLEAN_REMOVED_KEY, true).apply()
            Log.i(LOG_TAG, "radio removed: $removed rows in ${System.currentTimeMillis() - started} ms")
        }
        // 2. Crear los índices de orden.
        if (!cleanupPrefs.getBoolean(CLEAN_INDEXED_KEY, false) && !destroyed.get()) {
            val indexMs = cache.ensureSortIndexes()
            cleanupPrefs.edit().putBoolean(CLEAN_INDEXED_KEY, true).apply()
            Log.i(LOG_TAG, "sort indexes ${if (indexMs == 0L) "already there" else "built in $indexMs ms"}")
        }
        // 3. Compactar, si cabe.
        if (!destroyed.get() && !cleanupPrefs.getBoolean(CLEAN_COMPACTED_KEY, false)) {
            val dbFile = context.getDatabasePath("pelvara_catalog.db")
            val free = android.os.StatFs(dbFile.parent).availableBytes
            // The copy made by compaction needs room: one and a half times the database size plus
            // 200 MB. For example, a 400 MB file needs 600 + 200 = 800 MB free.
            val needed = dbFile.length() * 3 / 2 + 200L * 1024 * 1024
            // Sólo sin descargas de índice en curso y con espacio libre para la copia.
            if (activeIndexPulls.isEmpty() && free >= needed) {
                val beforeBytes = dbFile.length()
                val compactStarted = System.currentTimeMillis()
                cache.compact()
                cleanupPrefs.edit().putBoolean(CLEAN_COMPACTED_KEY, true).apply()
                Log.i(LOG_TAG, "database compacted: ${beforeBytes / (1 shl 20)} MB -> " +
                    "${dbFile.length() / (1 shl 20)} MB in ${System.currentTimeMillis() - compactStarted} ms")
            } else {
                // The compacted flag stays false here, so onHostStart schedules the cleanup again
                // and compaction is retried on a later start.
                Log.i(LOG_TAG, "compaction put off (catalog indexing or not enough free space)")
            }
        }
    }

    private fun scheduleRadioCleanup() {
        if (destroyed.get()) return
        // Nada que hacer si la compactación y los índices ya quedaron hechos.
        if (cleanupPrefs.getBoolean(CLEAN_COMPACTED_KEY, false) &&
            cleanupPrefs.getBoolean(CLEAN_INDEXED_KEY, false)) return
        // Posts at most once per bridge instance. Later onHostStart calls on the same bridge do
        // not queue a second run.
        if (radioCleanupScheduled.compareAndSet(false, true)) {
            // Arranca tres minutos después.
            mainHandler.postDelayed(radioCleanup, 180_000)
        }
    }

    fun onHostStart() {
        // visibleHosts lives in the companion, so the count is shared by every bridge instance in
        // the process, not just this one.
        visibleHosts.incrementAndGet()
        // Coming back within the grace period cancels the pending background VPN shutdown.
        mainHandler.removeCallbacks(backgroundVpnShutdown)

        // Reconecta el VPN en segundo plano si la conexión automática está activa.
        storeExecutor.execute {
            if (!destroyed.get()) vpn.reconnectIfAutoConnect()
        }
        // Programa el mantenimiento de la base si aún falta.
        scheduleRadioCleanup()
    }

    fun onHostStop(finishing: Boolean, changingConfigurations: Boolean) {
        visibleHosts.decrementAndGet()
        mainHandler.removeCallbacks(backgroundVpnShutdown)
        // Un cambio de configuración no apaga el VPN.
        if (changingConfigurations) return
        if (!finishing) {
            // When the Activity is only hidden, the VPN is turned off after 15 s unless
            // onHostStart cancels it first.
            mainHandler.postDelayed(backgroundVpnShutdown, 15_000)
            return
        }
        // Al cerrar, sólo si ya no queda otra Activity visible.
        if (visibleHosts.get() == 0) disconnectVpnIfUp()
    }

    private fun disconnectVpnIfUp() {
        val state = VpnRuntimeState.value()
        // Only CONNECTING and CONNECTED states are disconnected. Other states are left untouched.
        if (state == VpnRuntimeState.Value.CONNECTING ||
            state == VpnRuntimeState.Value.CONNECTED) {
            vpn.disconnect()
        }
    }

    @JavascriptInterface
    fun getAppNetworkHealth(requestId: String) {
        deliverStoredResult(requestId) {
            // Waits for any connection attempt to settle so the state read next is not a transient
            // CONNECTING.
            VpnRuntimeState.awaitNotConnecting()
            val health = if (VpnRuntimeState.value() == VpnRuntimeState.Value.CONNECTED) {
                AppNetworkGuard.Health.OK
            } else if (AppNetworkGuard.lastHealth() == AppNetworkGuard.Health.BLOCKED &&
                VpnRuntimeState.value() == VpnRuntimeState.Value.ERROR &&
                AppNetworkGuard.isFresh()
            ) {
                AppNetworkGuard.Health.BLOCKED
            } else AppNetworkGuard.checkAndRecover(context)
            // detail is an empty string for every health except BLOCKED.
            JSONObject()
                .put("ok", true)
                .put("health", health.name.lowercase(java.util.Locale.ROOT))
                .put(
                    "detail",
                    if (health == AppNetworkGuard.Health.BLOCKED) {
                        "Android is still blocking PELVARA's network after an earlier VPN " +
                            "session. Restart the TV box to clear it."
                    } else ""
                )
        }
    }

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

    // Convierte píxeles de la página a píxeles del dispositivo: ancho nativo del
    // WebView entre el de la página, o la densidad de pantalla si falta alguno.
    private fun frameScale(pageWidth: Double): Double {
        // webView.width is 0 before layout, which makes frameScale fall back to the display
        // density.
        val nativeWidth = webView.width
        return if (pageWidth > 0 && nativeWidth > 0) nativeWidth / pageWidth
        else context.resources.displayMetrics.density.toDouble()
    }

    @JavascriptInterface
    fun setPlaybackFrame(left: Double, top: Double, width: Double, height: Double, pageWidth: Double) {
        if (destroyed.get()) return
        val scale = frameScale(pageWidth)
        // The edges are rounded and the size is taken as their difference, so adjacent frames meet
        // without gaps. With scale 1.5, left 10.3 and width 20.3, the edges are 15 and 46 and the
        // width is 31.
        val frameLeft = Math.round(left * scale).toInt()
        val frameTop = Math.round(top * scale).toInt()
        val frameRight = Math.round((left + width) * scale).toInt()
        val frameBottom = Math.round((top + height) * scale).toInt()
        // setPlaybackFullscreen passes -1 for width and height instead of a measured size.
        playbackController.updateFrame(frameLeft, frameTop, frameRight - frameLeft, frameBottom - frameTop)
    }

    // Mismo factor que el marco; un radio negativo quita el estilo.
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
        playbackController.updateFrameStyle(
            FrameCornerView.Style(
                radius = (radius * scale).toFloat(),
                border = (border * scale).toFloat(),
                color = borderColor.toLong().toInt(),
                outsideLeft = outsideLeft.toLong().toInt(),
                outsideRight = outsideRight.toLong().toInt()
            )
        )
    }

    // Versión instalada, como JSON.
    @JavascriptInterface
    fun getAppVersion(): String = JSONObject()
        .put("versionName", "0.6.1")
        .put("versionCode", 29)
        .toString()

    // Las prefs del portal: snapshot() entrega el mapa completo; set() guarda una
    // y devuelve si se guardó. Ante cualquier error dan "{}" o false.
    @JavascriptInterface
    fun durableSnapshot(): String {
        // Any exception becomes "{}", so the page always receives a parseable JSON object.
        return try {
            durableStore.snapshot()
        } catch (_: Exception) {
            "{}"
        }
    }

    @JavascriptInterface
    fun durableSet(key: String, value: String?): Boolean {
        return try {
            // Any exception is reported as false, the same as a value that was not saved.
            durableStore.set(key, value)
        } catch (_: Exception) {
            false
        }
    }

    // Ajustes de audio del reproductor nativo.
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
    // Prueba de proveedor y carga del catálogo
    // =========================================================================

    @JavascriptInterface
    fun testProvider(
        serverUrl: String,
        username: String,
        password: String,
        requestId: String
    ) {
        if (destroyed.get()) return
        submitRequest(requestId) {
            // A request cancelled before its turn is dropped here without running or delivering
            // anything.
            if (cancelledRequests.remove(requestId)) return@submitRequest
            try {
                val started = System.nanoTime()
                val stored = try {
                    // started is passed in so the elapsed time includes the whole request,
                    // including the error path below.
                    executeRequest(serverUrl, username, password, requestId, started)
                } catch (error: Exception) {
                    val (kind, message) = safeNetworkError(error)
                    // Any failure is still delivered as a diagnostic with its elapsed time, so the
                    // page always gets an answer for requestId.
                    baseDiagnostic(elapsedSince(started)).apply {
                        put("error", kind)
                        put("detail", message)
                    }
                }
                deliver(requestId, stored)
            } finally {
                // Clears a cancellation that arrived while the request was running, so the set
                // does not keep stale ids.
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
                // The catalog result is delivered in chunks, while testProvider sends its result
                // in one piece.
                deliverChunked(requestId, result)
            } finally {
                cancelledRequests.remove(requestId)
            }
        }
    }

    private companion object {
        // Activity visibles en esta task; al cerrar, el VPN sólo se apaga cuando
        // no queda ninguna.
        val visibleHosts = AtomicInteger()

        const val LOG_TAG = "PelvaraCleanup"
        /**
         * These keys mark completed steps in the library_migration prefs. Renaming one makes that
         * step run again on every install.
         */
        const val CLEAN_REMOVED_KEY = "radio_removed_050"
        const val CLEAN_INDEXED_KEY = "sort_indexes_050"
        const val CLEAN_COMPACTED_KEY = "radio_compacted_050"
    }
}
