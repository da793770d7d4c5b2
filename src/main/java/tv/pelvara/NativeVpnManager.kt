package tv.pelvara

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.wireguard.config.BadConfigException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** App-side control of the WireGuard tunnel service. */
class NativeVpnManager(private val context: Context) {
    private val preferences =
        context.getSharedPreferences("pelvara_vpn_policy", Context.MODE_PRIVATE)
    private val profiles = VpnProfileStore(context)

    fun configured(): Boolean =
        try {
            // Any failure reading the stored profile reads as not configured rather than
            // propagating.
            profiles.configured() && profiles.load() != null
        } catch (_: Exception) {
            false
        }

    fun status(): JSONObject {
        val configured = configured()
        val runtime = VpnRuntimeState.value()
        val state = when {
            !configured -> "unavailable"
            runtime == VpnRuntimeState.Value.CONNECTING -> "connecting"
            runtime == VpnRuntimeState.Value.CONNECTED -> "connected"
            runtime == VpnRuntimeState.Value.ERROR -> "error"
            else -> "disconnected"
        }
        // A configured manager reports the runtime's detail; otherwise a fixed direct-connection
        // message.
        val detail = if (configured) VpnRuntimeState.detail() else "VPN not configured — direct connection remains available."
        return JSONObject()
            .put("ok", true)
            .put("state", state)
            .put("permissionGranted", VpnService.prepare(context) == null)
            .put("configured", configured)
            .put("autoConnect", preferences.getBoolean(AUTO_CONNECT, false))
            .put("externalVpnSupported", true)
            .put("identity", if (configured) profiles.kind() else "")
            .put("binding", if (configured) profiles.binding() else "")
            .put("pending", configured && profiles.hasPending())
            .put("stalled", runtime == VpnRuntimeState.Value.CONNECTED && tunnelStalled())
            .put("detail", detail)
    }

    fun permissionResult(granted: Boolean): JSONObject =
        status().put("permissionGranted", granted && VpnService.prepare(context) == null)

    /** Makes an on-device setup key and returns only its public half. */
    fun newSetupKey(): JSONObject = try {
        JSONObject().put("ok", true).put("publicKey", profiles.newSetupPublicKey())
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("detail", e.message ?: "Could not make a VPN key.")
    }

    fun installProfile(
        serialized: String,
        kind: String = "legacy",
        binding: String = "",
    ): JSONObject = try {
        // The profile may carry only the public half; the private key was made
        // on this TV, so splice it in before storing.
        val resolved = profiles.withSetupKey(serialized)
        profiles.installProvisionedProfile(resolved, kind, binding)
        // Clear only after a successful store, so a failed install stays retryable.
        profiles.clearSetupKey()
        status().put("ok", true)
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("detail", e.message ?: "Could not install VPN profile.")
    }

    /** Validates the next profile and stages it in the pending slot; it is
     *  tried the next time the tunnel starts. The live WireGuard config is
     *  never touched. */
    @Throws(BadConfigException::class, IOException::class, JSONException::class)
    fun stageProfile(serialized: String, kind: String, binding: String): JSONObject {
        val resolved = try {
            // Parsed only to validate; the resolved text, not the parse result, is what gets
            // stored.
            profiles.withSetupKey(serialized).also { PelvaraVpnProfile.parse(it) }
        } catch (e: Exception) {
            // An invalid profile leaves the pending slot and setup key as they were.
            return status().put("ok", false).put("switched", "invalid")
                .put("detail", e.message ?: "Invalid VPN profile.")
        }
        return when {
            // The server reports the identity the tunnel already carries:
            // update the binding only and leave the tunnel alone.
            profiles.isCurrentIdentity(resolved) -> {
                profiles.rebind(kind, binding)
                profiles.clearPending()
                profiles.clearSetupKey()
                Log.i(TAG, "the server gave the identity already in use; binding updated, tunnel untouched")
                status().put("ok", true).put("switched", "unchanged")
            }
            else -> {
                profiles.storePending(resolved, kind, binding)
                // The private half now lives in the pending slot; drop the setup copy.
                profiles.clearSetupKey()
                Log.i(TAG, "new setup staged; tried the next time the tunnel starts")
                status().put("ok", true).put("switched", "pending")
            }
        }
    }

    fun providerUsesVpn(): Boolean = preferences.getBoolean(PROVIDER_USES_VPN, true)

    /** The user's "never use the VPN for this service" answer. connect() and
     *  ensureTunnel() both check it, so a turned-off switch stays off. */
    fun setProviderUsesVpn(allowed: Boolean): JSONObject {
        // commit() writes synchronously, so the switch is already stored when disconnect() and
        // status() run.
        preferences.edit().putBoolean(PROVIDER_USES_VPN, allowed).commit()
        // The stored flag alone does not move traffic already on the tunnel:
        // take the tunnel down.
        if (!allowed) {
            val runtime = VpnRuntimeState.value()
            if (runtime == VpnRuntimeState.Value.CONNECTING || runtime == VpnRuntimeState.Value.CONNECTED) {
                disconnect()
            }
        }
        return status()
    }

    fun connect(): JSONObject {
        // Any explicit connect lifts a user's stop, even one that returns early below.
        stoppedByUser = false
        if (!configured()) return status()
        // With the switch off this service connects directly; say so explicitly
        // rather than rely on every caller checking it.
        if (!providerUsesVpn()) return status()
            .put("ok", false)
            .put("permissionGranted", true)
            .put("detail", "This TV service connects directly, without the VPN.")
        if (VpnService.prepare(context) != null) {
            return status().put("ok", false).put("detail", "Android VPN permission is required.")
        }
        // CONNECTING is checked and set under one lock before the service starts, so a concurrent
        // ensureTunnel() or connect() returns without starting a second one.
        synchronized(ensureLock) {
            // A tunnel already coming up is left alone. A CONNECTED one is only
            // trusted while it still handshakes; a stalled one is rebuilt.
            val runtime = VpnRuntimeState.value()
            if (runtime == VpnRuntimeState.Value.CONNECTING) return status()
            if (runtime == VpnRuntimeState.Value.CONNECTED && !tunnelStalled()) return status()
            if (runtime == VpnRuntimeState.Value.CONNECTED) {
                Log.i(TAG, "tunnel stalled (no handshake for minutes): rebuilding it")
            }
            VpnRuntimeState.update(context, VpnRuntimeState.Value.CONNECTING, "Connecting…")
        }
        try {
            val serviceIntent = Intent(context, PelvaraVpnService::class.java).setAction("tv.pelvara.vpn.CONNECT")
            ContextCompat.startForegroundService(context, serviceIntent)
        } catch (error: Exception) {
            // A failed start leaves ERROR rather than CONNECTING, so later ensureTunnel() calls
            // may retry.
            VpnRuntimeState.update(context, VpnRuntimeState.Value.ERROR, "VPN service could not start")
        }
        return status()
    }

    fun disconnect(byUser: Boolean = false): JSONObject {
        // A user's stop holds off every automatic start (ensureTunnel) until
        // connect() clears the flag. Internal stops pass byUser=false.
        if (byUser) stoppedByUser = true
        // The user flag above is set even when no profile is configured.
        if (!configured()) return status()
        context.startService(
            Intent(context, PelvaraVpnService::class.java)
                .setAction("tv.pelvara.vpn.DISCONNECT"),
        )
        return status()
    }

    fun ensureTunnel(reason: String): Boolean {
        val runtime = VpnRuntimeState.value()
        if (runtime == VpnRuntimeState.Value.CONNECTING || runtime == VpnRuntimeState.Value.CONNECTED) {
            return false
        }
        // The user's stop is checked before the throttle, so a blocked call never moves
        // lastEnsureAt.
        if (stoppedByUser) return false
        val now = SystemClock.elapsedRealtime()
        synchronized(ensureLock) {
            // The throttle is claimed before the provider, profile and permission checks, so a
            // call that fails those still uses up the 10 s window.
            if (lastEnsureAt != 0L && now - lastEnsureAt < ENSURE_INTERVAL_MS) return false
            lastEnsureAt = now
        }
        // Never start the tunnel while the provider switch is off: this path
        // runs on every app resume (`reconnectIfAutoConnect`).
        if (!providerUsesVpn() || !configured()) return false
        if (VpnService.prepare(context) != null) return false
        // Worked example: a call 4 s after the last attempt returns false; one 11 s after
        // proceeds.
        Log.i(TAG, "tunnel not up (${runtime.name.lowercase()}): starting it ($reason)")
        connect()
        return true
    }

    fun reconnectIfAutoConnect() {
        if (!preferences.getBoolean(AUTO_CONNECT, false)) return
        ensureTunnel("app on screen")
    }

    fun setAutoConnect(enabled: Boolean): JSONObject {
        preferences.edit().putBoolean(AUTO_CONNECT, enabled).apply()
        return status()
    }

    /** A tunnel can keep reporting CONNECTED while it is dead. No handshake
     *  for longer than STALLED_AFTER_MS counts as stalled, whatever the state
     *  field says. */
    private fun tunnelStalled(): Boolean {
        // With no handshake age known the age counts as 0, so a tunnel that has never handshaked
        // is not called stalled.
        val age = WireGuardTunnelController.handshakeAgeMs() ?: 0L
        return age > STALLED_AFTER_MS
    }

    /** Registers the tunnel starter: bring the tunnel up through the same
     *  ensureTunnel gate every other caller uses, then wait until Android
     *  actually routes over it. */
    init {
        VpnRuntimeState.tunnelStarter = {
            // Waits only when this call actually started the tunnel; a throttled or refused start
            // returns at once.
            if (ensureTunnel("request")) awaitTunnelInUse(TUNNEL_IN_USE_WAIT_MS)
        }
    }

    private fun awaitTunnelInUse(timeoutMs: Long) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (SystemClock.elapsedRealtime() < deadline) {
            when (VpnRuntimeState.value()) {
                VpnRuntimeState.Value.CONNECTED -> {
                    // CONNECTED alone is not enough: the wait ends only once the active network
                    // carries the VPN transport, or at the deadline.
                    val over = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                    if (over) return
                }
                // Still coming up: keep waiting until the deadline.
                VpnRuntimeState.Value.CONNECTING -> Unit
                else -> return
            }
            try {
                Thread.sleep(150)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag so the caller still sees the interruption after this
                // early return.
                Thread.currentThread().interrupt()
                return
            }
        }
    }

    companion object {
        private const val TAG = "PelvaraVpn"
        private const val AUTO_CONNECT = "auto_connect"
        private const val PROVIDER_USES_VPN = "provider_uses_vpn"
        /**
         * Upper bound on how long the tunnel starter blocks its caller.
         */
        private const val TUNNEL_IN_USE_WAIT_MS = 20_000L
        /** Set by a user's disconnect, cleared only by the next connect();
         *  ensureTunnel() starts nothing while it is set. */
        @Volatile private var stoppedByUser = false
        /**
         * Minimum spacing between automatic start attempts, on the elapsedRealtime clock.
         */
        private const val ENSURE_INTERVAL_MS = 10_000L
        const val SWITCH_HANDSHAKE_MS = 12_000L
        /** Handshake age past which a CONNECTED tunnel counts as stalled. */
        private const val STALLED_AFTER_MS = 150_000L
        /**
         * Read and written only under ensureLock; 0 means no attempt yet, so the first call is
         * never throttled.
         */
        private var lastEnsureAt = 0L  // process-lifetime
        private val ensureLock = Any()
    }
}
