package tv.pelvara

import android.net.Uri
import android.os.Handler
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One-shot "will this address actually answer?" check: a TCP connect to the URL's host and port within
 * [timeoutMs]. Runs off the main thread; reports back on [handler].
 */
internal object StreamPathProbe {

	/** One daemon worker, so probes run one at a time. */
	private val executor = Executors.newSingleThreadExecutor { runnable ->
		Thread(runnable, "PelvaraPathProbe").apply { isDaemon = true }
	}

	fun check(uri: Uri?, timeoutMs: Int, handler: Handler, result: (Boolean) -> Unit) {
		val host = uri?.host
		val scheme = uri?.scheme
		// Not an HTTP(S) address with a host: nothing to probe, report it as reachable.
		if (uri == null || host.isNullOrBlank() || (scheme != "http" && scheme != "https")) {
			// Even the immediate answer is posted, so result always runs later on handler's thread
			// and never inside check.
			handler.post { result(true) }
			return
		}
		// Uri.port is -1 when the address names no port, so the scheme default is used instead.
		val port = if (uri.port > 0) uri.port else if (scheme == "https") 443 else 80
		executor.execute { probe(handler, host, port, timeoutMs, result) }
	}

	private fun probe(handler: Handler, host: String, port: Int, timeoutMs: Int, result: (Boolean) -> Unit) {
		val reachable = try {
			// use closes the socket whether the connect succeeds or fails. Any exception,
			// including the timeout or a failed host lookup, counts as unreachable.
			Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
			true
		} catch (_: Exception) {
			false
		}
		handler.post { result(reachable) }
	}
}
