/*
 * Holds one process-wide tunnel status plus a short detail text that other code reads and waits
 * on. update writes both and sends a broadcast limited to this package that carries only the
 * status name. awaitNotConnecting first runs an optional registered starter callback, then polls
 * until the status leaves CONNECTING or its timeout passes.
 */
package tv.pelvara

import android.content.Context
import android.content.Intent
import java.io.InterruptedIOException
import java.util.concurrent.atomic.AtomicReference

/**
 * Runtime state of the pelvara WireGuard tunnel. Every change is broadcast
 * to the app's own package.
 */
object VpnRuntimeState {
    enum class Value { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    /**
     * Starts as DISCONNECTED and changes only through update.
     */
    private val current = AtomicReference(Value.DISCONNECTED)
    @Volatile private var detail = "Direct connection"

    fun value(): Value = current.get()
    fun detail(): String = detail

    /**
     * Any exception thrown by this callback is swallowed in awaitNotConnecting, so a failed start
     * just leads into the polling wait.
     */
    @Volatile var tunnelStarter: (() -> Unit)? = null

    /**
     * Checks every 200 ms and returns silently on timeout even if the status is still CONNECTING,
     * so callers must check value() again; the default 16,000 ms allows about 80 checks.
     */
    fun awaitNotConnecting(timeoutMs: Long = 16_000) {
        try { tunnelStarter?.invoke() } catch (e: Exception) { }
        val deadline = System.currentTimeMillis() + timeoutMs
        while (
            current.get() == Value.CONNECTING &&
            System.currentTimeMillis() < deadline
        ) {
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                // Do not erase the caller's cancellation when the thread
                // is interrupted.
                Thread.currentThread().interrupt()
                throw InterruptedIOException("Request cancelled while waiting for the VPN.")
            }
        }
    }

    fun update(context: Context, value: Value, message: String) {
        current.set(value)
        // Long messages are cut to their first 180 characters.
        detail = message.take(180)
        // The extra holds the enum name, such as "CONNECTED", but not the detail text, so
        // receivers call detail() for that.
        context.sendBroadcast(
            Intent("tv.pelvara.vpn.STATUS")
                .setPackage(context.packageName)
                .putExtra("status", value.name)
        )
    }
}
