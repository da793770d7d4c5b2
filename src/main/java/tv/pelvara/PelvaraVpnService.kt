/*
 * Runs the connect and disconnect requested by start intents as a foreground service, doing the
 * blocking work on one background thread so requests run in arrival order. Connecting loads the
 * current profile and checks the app's network, then either trials a pending profile against a
 * handshake deadline, promoting it or clearing it and restarting the current one, or connects the
 * current profile directly. Each outcome goes to VpnRuntimeState, and a failure or disconnect
 * removes the notification and stops the service.
 */
package tv.pelvara

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Foreground service that connects and disconnects the WireGuard tunnel. */
class PelvaraVpnService : Service() {
    private lateinit var profiles: VpnProfileStore
    /**
     * One thread, so a disconnect queued after a connect waits until the connect, including its
     * handshake wait, ends.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        profiles = VpnProfileStore(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect()
            ACTION_DISCONNECT -> disconnect(startId)
        }
        // A null intent or an unknown action does nothing, and the system does not recreate the
        // service after killing it.
        return START_NOT_STICKY
    }

    private fun connect() {
        // Any load failure counts as not configured.
        val configured = try { profiles.load() } catch (_: Exception) { null }
        if (configured == null) {
            VpnRuntimeState.update(this, VpnRuntimeState.Value.DISCONNECTED, "VPN not configured")
            stopSelf()
            return
        }
        // The notification goes up on the main thread before the background work begins.
        foregroundNotification("Connecting…")
        VpnRuntimeState.update(this, VpnRuntimeState.Value.CONNECTING, "Connecting…")
        // The network check and all tunnel calls block, so they run on the executor.
        executor.execute {
            // Check whether Android still blocks this app's network before connecting.
            if (AppNetworkGuard.checkAndRecover(this) == AppNetworkGuard.Health.BLOCKED) {
                VpnRuntimeState.update(
                    this, VpnRuntimeState.Value.ERROR, NETWORK_BLOCKED_DETAIL,
                )
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return@execute
            }
            try {
                // A pending profile is only promoted once its handshake is confirmed.
                val pending = profiles.loadPending()
                if (pending != null) {
                    // Gives the pending profile PENDING_VERIFY_MS to show a handshake; packageName
                    // limits the tunnel to this app.
                    val verified = WireGuardTunnelController.connectVerified(
                        this, pending.toWireGuardConfig(packageName), PENDING_VERIFY_MS,
                    )
                    if (verified) {
                        profiles.promotePending()
                        Log.i(TAG, "new setup in use (handshake confirmed)")
                        foregroundNotification("VPN connected")
                        VpnRuntimeState.update(this, VpnRuntimeState.Value.CONNECTED, "VPN connected")
                        return@execute
                    }
                    // Drop the pending profile and fall back to the current one.
                    profiles.clearPending()
                    Log.w(TAG, "new setup got no handshake; dropped, the current profile comes back")
                    // The result is only logged; the state becomes CONNECTED either way.
                    val recovered = WireGuardTunnelController.restartVerified(
                        this, configured.toWireGuardConfig(packageName),
                    )
                    Log.i(
                        TAG,
                        "current profile back (handshake ${if (recovered) "confirmed" else "not yet; WireGuard keeps trying"})",
                    )
                    foregroundNotification("VPN connected")
                    VpnRuntimeState.update(this, VpnRuntimeState.Value.CONNECTED, "VPN connected")
                    return@execute
                }
                // check throws IllegalStateException, which the catch below turns into the ERROR
                // state.
                check(WireGuardTunnelController.connect(this, configured.toWireGuardConfig(packageName))) {
                    "Tunnel did not enter the connected state."
                }
                foregroundNotification("VPN connected")
                VpnRuntimeState.update(this, VpnRuntimeState.Value.CONNECTED, "VPN connected")
            } catch (_: Exception) {
                // Any failure while trialling, promoting or connecting ends here, removing the
                // notification and stopping the service.
                VpnRuntimeState.update(this, VpnRuntimeState.Value.ERROR, "VPN could not connect")
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * The service stops whether or not the disconnect succeeds, unless a newer start came after
     * this one.
     */
    private fun disconnect(startId: Int) {
        executor.execute {
            try {
                // Runs after any earlier connect on the same thread has finished.
                WireGuardTunnelController.disconnect(this)
                VpnRuntimeState.update(this, VpnRuntimeState.Value.DISCONNECTED, "Direct connection")
            } catch (_: Exception) {
                VpnRuntimeState.update(this, VpnRuntimeState.Value.ERROR, "VPN could not disconnect cleanly")
            } finally {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        }
    }

    private fun foregroundNotification(text: String) {
        // Creating a channel whose ID already exists does nothing, so repeating this on every
        // update is harmless.
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Pelvara VPN", NotificationManager.IMPORTANCE_LOW))
        }
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        // Tapping the notification opens the app's launch activity.
        val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.pelvara_launcher_icon)
            .setContentTitle("Pelvara VPN")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(pending)
            .build()
        // Calling again with the same ID replaces the notification text.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Started only through intents; binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Interrupts a connect or disconnect still running.
        executor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "tv.pelvara.vpn.CONNECT"
        const val ACTION_DISCONNECT = "tv.pelvara.vpn.DISCONNECT"
        const val ACTION_STATUS = "tv.pelvara.vpn.STATUS"
        const val EXTRA_STATUS = "status"
        const val NETWORK_BLOCKED_DETAIL =
            "Android is still blocking PELVARA's network after an earlier VPN session. " +
            "Restart the TV box to clear it."
        private const val TAG = "PelvaraVpn"
        private const val CHANNEL_ID = "pelvara_vpn"
        private const val NOTIFICATION_ID = 6201
        /**
         * 12 seconds for a pending profile to show a handshake.
         */
        private const val PENDING_VERIFY_MS = 12_000L
    }
}
