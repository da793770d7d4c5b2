/*
 * Drives a single WireGuard tunnel through one lazily created GoBackend that every call shares.
 * connect and connectVerified bring the tunnel up and poll peer statistics for a handshake.
 * restartVerified chains disconnect, a CONNECTING status, a wait for Android to drop any VPN
 * network, and connectVerified, and runs that sequence up to twice. The tunnel's callback reports
 * DISCONNECTED to VpnRuntimeState for any state other than UP, using the context saved when the
 * backend was created. handshakeAgeMs takes no lock and returns null until some other call has
 * created the backend.
 */
package tv.pelvara

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

object WireGuardTunnelController {
    private const val TAG = "PelvaraVpn"
    private const val TUNNEL_NAME = "pelvara"
    /**
     * Used only by connect; restartVerified uses RESTART_HANDSHAKE_MS through connectVerified.
     */
    private const val HANDSHAKE_WAIT_MS = 12_000L
    // Handshake wait for each attempt in restartVerified.
    private const val RESTART_HANDSHAKE_MS = 8_000L
    // The VPN network can stay registered briefly after setState(DOWN) returns.
    private const val VPN_RELEASE_SETTLE_MS = 500L
    /**
     * Caps polling in awaitNoVpnNetwork; the settle sleep comes after it, so one wait can last
     * about 4.5 s.
     */
    private const val VPN_RELEASE_WAIT_MS = 4_000L
    /**
     * Held by connect, connectVerified and disconnect for their whole run, including their sleeps;
     * restartVerified does not hold it between its steps, so other calls can run in between.
     */
    private val lock = Any()
    @Volatile private var applicationContext: Context? = null
    @Volatile private var backend: GoBackend? = null

    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME
        // Nothing here ever reports CONNECTED; only transitions away from UP are published.
        override fun onStateChange(newState: Tunnel.State) {
            if (newState != Tunnel.State.UP) {
                applicationContext?.let {
                    VpnRuntimeState.update(
                        it,
                        VpnRuntimeState.Value.DISCONNECTED,
                        "Direct connection"
                    )
                }
            }
        }
    }

    /**
     * The unlocked read returns an existing backend at once. Otherwise creation happens under the
     * lock, which is reentrant, so connect can call this while already holding it. The application
     * context is saved only on this creation path.
     */
    private fun backend(context: Context): GoBackend {
            backend?.let { return it }
            synchronized(lock) {
                applicationContext = context.applicationContext
                return backend ?: GoBackend(context.applicationContext).also { backend = it }
            }
        }

    fun connect(context: Context, config: Config): Boolean {
        synchronized(lock) {
            val backend = backend(context)
            val state = backend.setState(tunnel, Tunnel.State.UP, config)
            if (state == Tunnel.State.UP) {
                val deadline = System.currentTimeMillis() + HANDSHAKE_WAIT_MS
                while (System.currentTimeMillis() < deadline) {
                    val stats = backend.getStatistics(tunnel)
                    // Any positive handshake time counts, even one left over from an earlier
                    // session; a peer with no statistics counts as 0.
                    if (stats.peers().any { stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L > 0L }) {
                        return true
                    }
                    // Polling every 250 ms for 12 s gives about 48 checks, and the lock stays held
                    // throughout.
                    Thread.sleep(250)
                }
                // Without a handshake the tunnel is still left up and
                // reported as connected.
                Log.w(TAG, "No WireGuard handshake within ${HANDSHAKE_WAIT_MS}ms; tunnel left up")
                return true
            }
            // Reached only when setState returned something other than UP; exceptions from
            // setState propagate.
            return false
        }
    }

    // Milliseconds since the newest peer handshake; Long.MAX_VALUE if there
    // has been none, null when there is no backend or the stats fail.
    fun handshakeAgeMs(): Long? {
        val backend = backend ?: return null
        return try {
            val stats = backend.getStatistics(tunnel)
            // With peer handshakes of 0 and now minus 5,000 ms, the maximum gives an age of 5,000.
            val latest = stats.peers().maxOfOrNull {
                stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L
            } ?: 0L
            // The clamp keeps the result at 0 when the handshake time is slightly ahead of the
            // local clock.
            if (latest <= 0L) Long.MAX_VALUE
            else (System.currentTimeMillis() - latest).coerceAtLeast(0L)
        } catch (_: Exception) {
            null
        }
    }

    // Bring the tunnel up and wait for a handshake made no earlier than one
    // second before this call.
    fun connectVerified(context: Context, config: Config, waitMs: Long): Boolean {
        synchronized(lock) {
            val backend = backend(context)
            // Taken before setState, so time spent bringing the tunnel up counts against waitMs.
            val startedAt = System.currentTimeMillis()
            val state = backend.setState(tunnel, Tunnel.State.UP, config)
            if (state != Tunnel.State.UP) return false
            val deadline = startedAt + waitMs
            while (System.currentTimeMillis() < deadline) {
                val stats = backend.getStatistics(tunnel)
                if (stats.peers().any {
                        val hs = stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L
                        // The one-second margin accepts handshakes stamped just before startedAt:
                        // with startedAt at 10,000, a handshake at 9,000 passes and one at 8,999
                        // does not.
                        hs >= startedAt - 1000L
                    }
                ) return true
                Thread.sleep(250)
            }
            Log.w(TAG, "No WireGuard handshake within ${waitMs}ms for the new profile");
            // The tunnel is not brought down here; the next restartVerified attempt does that
            // through disconnect.
            return false
        }
    }

    // Tear down and re-establish with the given config, up to two attempts,
    // and only report success once the tunnel has a fresh handshake.
    fun restartVerified(context: Context, config: Config): Boolean {
        // In the worst case this means two rounds of about 4.5 s of network wait and 8 s of
        // handshake wait, plus the backend calls.
        repeat(2) {
            // The result is ignored, so a failed teardown still leads into the wait and the
            // reconnect.
            disconnect(context)
            VpnRuntimeState.update(
                context,
                VpnRuntimeState.Value.CONNECTING,
                "Connecting\u2026"
            )
            awaitNoVpnNetwork(context)
            if (connectVerified(context, config, RESTART_HANDSHAKE_MS)) return true
            Log.w(TAG, "no handshake after restart ${it + 1}")
        }
        return false
    }

    private fun awaitNoVpnNetwork(context: Context) {
        // Returns at once when the service is unavailable, which also skips the settle sleep.
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        val deadline = System.currentTimeMillis() + VPN_RELEASE_WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            // Any network with VPN transport counts, not only this tunnel's.
            val hasActiveVpn = connectivity.allNetworks.any { network ->
                connectivity.getNetworkCapabilities(network)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
            if (!hasActiveVpn) break
            Thread.sleep(100)
        }
        // Runs even after the deadline passes with a VPN network still present.
        Thread.sleep(VPN_RELEASE_SETTLE_MS)
    }

    fun disconnect(context: Context): Boolean {
        synchronized(lock) {
            // A null config is passed for DOWN; if no backend exists yet, one is created first,
            // which also saves the context.
            val state = backend(context).setState(tunnel, Tunnel.State.DOWN, null)
            return state == Tunnel.State.DOWN
        }
    }
}
