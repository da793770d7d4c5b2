/*
 * Compares what the system reports with what this process can reach: OFFLINE when no non-VPN
 * network has both internet and validated capabilities, OK when a TCP connect to any probe target
 * succeeds, and BLOCKED when a validated network exists but every probe fails. checkAndRecover
 * keeps re-checking once a second while BLOCKED, then stores the outcome and its time in volatile
 * fields that lastHealth and isFresh read without probing.
 */
package tv.pelvara

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Detects the Android "app sockets blocked" state.
 */
internal object AppNetworkGuard {
    private const val TAG = "PelvaraNetGuard"
    /**
     * Per-probe connect timeout, so one failing check with three targets can take up to about 7.5
     * s.
     */
    private const val PROBE_TIMEOUT_MS = 2_500
    private const val RECOVERY_WAIT_MS = 8_000L

    /** Hosts and ports probed for reachability; tests and runs point them at this machine. */
    @Volatile var probeTargets = listOf(
        "1.1.1.1" to 443,
        "8.8.8.8" to 443,
        "9.9.9.9" to 443,
    )

    enum class Health { OK, OFFLINE, BLOCKED }

    @Volatile private var lastCheckedAt = 0L
    @Volatile private var lastHealth = Health.OK

    fun lastHealth(): Health = lastHealth
    /**
     * Before any checkAndRecover call lastCheckedAt is 0, so the difference is huge and this
     * returns false.
     */
    fun isFresh(maxAgeMs: Long = 5_000): Boolean = System.currentTimeMillis() - lastCheckedAt < maxAgeMs

    fun checkAndRecover(context: Context): Health {
        var health = check(context)
        if (health == Health.BLOCKED) {
            Log.w(TAG, "App network blocked while the system network is validated; waiting for cleanup")
            val deadline = System.currentTimeMillis() + RECOVERY_WAIT_MS
            // The loop stops early on OK or OFFLINE, and it can overrun the deadline by one sleep
            // plus one full check.
            while (health == Health.BLOCKED && System.currentTimeMillis() < deadline) {
                Thread.sleep(1_000)
                health = check(context)
            }
            if (health == Health.OK) Log.i(TAG, "App network recovered without a restart")
        }
        if (health == Health.BLOCKED) {
            Log.e(TAG, "App network still blocked; a device restart is required")
        }
        lastHealth = health
        lastCheckedAt = System.currentTimeMillis()
        return health
    }

    private fun check(context: Context): Health {
        if (!systemHasValidatedInternet(context)) return Health.OFFLINE

        for ((host, port) in probeTargets) {
            if (canConnect(host, port)) return Health.OK
        }
        return Health.BLOCKED
    }

    private fun systemHasValidatedInternet(context: Context): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return connectivity.allNetworks.any { network ->
            val caps = connectivity.getNetworkCapabilities(network) ?: return@any false
            // A VPN never counts, even when validated; one qualifying network is enough.
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    private fun canConnect(host: String, port: Int): Boolean {
        return try {
            // Only a TCP handshake is tested; use closes the socket either way, and any exception,
            // timeout included, counts as unreachable.
            Socket().use { it.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MS) }
            true
        } catch (_: Exception) {
            false
        }
    }
}
