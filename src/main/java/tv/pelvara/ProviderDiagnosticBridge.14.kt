package tv.pelvara

import android.content.Context
import android.os.SystemClock
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// JavaScript-facing bridge that stores, loads and removes provider data and VPN state, and
// delivers the results back to the web view.
internal class ProviderDiagnosticBridge(
    private val context: Context,
    private val webView: WebView,
    private val vpnPermissionRequester: (String) -> Unit,
) {
    private val cancelledRequests = ConcurrentHashMap.newKeySet<String>()
    private val progressPostedAt = ConcurrentHashMap<String, Long>()
    private val storeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val readExecutor: ExecutorService = Executors.newCachedThreadPool()
    private val destroyed = AtomicBoolean(false)
    private val cache = NativeCatalogCache(context.applicationContext)
    private val providerStore = SecureProviderStore(context.applicationContext)
    private val vpn = NativeVpnManager(context.applicationContext)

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
        if (!vpn.configured()) {
            deliverStoredResult(requestId) { vpn.status() }
            return
        }
        vpnPermissionRequester(requestId)
    }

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
        unit: String = "items",
        fraction: Double = -1.0,
    ) {
        if (requestId.isBlank() || total <= 0 || destroyed.get() || cancelledRequests.contains(requestId)) {
            return
        }

        val now = SystemClock.elapsedRealtime()
        val coalescingKey = "$requestId:$section"
        if (completed > 0) {
            // Time gating keeps frequent updates from flooding the JavaScript bridge.
            if (progressPostedAt.size > 32) {
                progressPostedAt.clear()
            }
            val previous = progressPostedAt[coalescingKey]
            if (previous != null && now - previous < 300L) {
                return
            }
            progressPostedAt[coalescingKey] = now
        }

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

}
