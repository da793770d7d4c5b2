package tv.pelvara

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import java.io.FilterReader
import java.io.IOException
import java.io.InterruptedIOException
import java.io.Reader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.HttpUrl
import org.json.JSONObject

internal class ProviderDiagnosticBridge(
    private val context: Context,
    private val webView: WebView,
) {
    companion object {
        private val visibleHosts = AtomicInteger(0)
    }

    private val activeCalls = ConcurrentHashMap<String, Call>()
    private val cancelledRequests = ConcurrentHashMap.newKeySet<String>()
    private val activeTasks = ConcurrentHashMap<String, Future<*>>()
    private val indexExecutor = Executors.newSingleThreadExecutor()
    private val storeExecutor = Executors.newFixedThreadPool(2)
    private val guideExecutor = Executors.newSingleThreadExecutor()
    private val guideSearchExecutor = Executors.newSingleThreadExecutor()
    private val xmltvGuide = XmltvGuide()
    private val destroyed = AtomicBoolean(false)
    private val cache = NativeCatalogCache(context)
    private val vpnStatusReceiver = VpnStatusReceiver()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs later on the main looper and rechecks the shared count, so a host becoming visible in
     * the meantime keeps the VPN up.
     */
    private val backgroundVpnShutdown = Runnable {
        if (visibleHosts.get() == 0) disconnectVpnIfUp()
    }

    private fun ensureRequestActive(requestId: String) {
        if (destroyed.get()) throw InterruptedIOException("Activity was destroyed.")
        if (requestId in cancelledRequests) {
            throw InterruptedIOException("Provider request was cancelled.")
        }
    }

    /**
     * Zero rejections yield an empty detail so callers can append it without extra wording.
     */
    private fun catalogRejectionDetail(rejectedRows: Int): String = if (rejectedRows == 0) {
        ""
    } else {
        "Rejected $rejectedRows oversized normalized catalog row(s)."
    }

    private fun deliverChunked(requestId: String, result: JSONObject) {
        // Cancellation can race after a worker has produced but before it has
        // delivered a result, so check again before delivering.
        ensureRequestActive(requestId)
        val encoded = Base64.encodeToString(
            result.toString().toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP,
        )
        // A 48,000-character chunk split keeps each evaluateJavascript script bounded; the page
        // reassembles by index and total count, so order within one request matters.
        val chunks = encoded.chunked(48_000)
        chunks.forEachIndexed { index, chunk ->
            val script = "window.__pelvaraNativeChunk(${JSONObject.quote(requestId)}," +
                "$index,${chunks.size},${JSONObject.quote(chunk)})"
            webView.post {
                // Posted scripts may run after destroy, so each one checks the flag again on the
                // main thread.
                if (!destroyed.get()) webView.evaluateJavascript(script, null)
            }
        }
    }

    fun destroy() {
        val calls: List<Call>
        synchronized(this) {
            // The compare-and-set makes destroy run once, and the snapshot is taken under the same
            // lock as the flag so calls registered concurrently are either captured here or see
            // destroyed.
            if (!destroyed.compareAndSet(false, true)) return
            calls = activeCalls.values.toList()
            activeCalls.clear()
        }
        // Drop the pending delayed shutdown and disconnect right away when no host is visible.
        mainHandler.removeCallbacks(backgroundVpnShutdown)
        // visibleHosts is shared by every bridge instance, so the VPN is left up while any other
        // host is still visible.
        if (visibleHosts.get() == 0) disconnectVpnIfUp()
        // Calls are cancelled outside the lock so cancellation callbacks cannot re-enter while it
        // is held.
        calls.forEach(Call::cancel)
        activeTasks.values.forEach { it.cancel(true) }
        activeTasks.clear()
        indexExecutor.shutdownNow()
        storeExecutor.shutdownNow()
        guideExecutor.shutdownNow()
        guideSearchExecutor.shutdownNow()
        xmltvGuide.release()
        try {
            context.unregisterReceiver(vpnStatusReceiver)
        } catch (_: IllegalArgumentException) {
            // The receiver was not registered.
        }
        cache.close()
        cancelledRequests.clear()
    }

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

    private data class SectionSpecification(
        val action: String,
        val fields: Set<String>,
    )

    private class InvalidSectionException : Exception()

    /** Fails once more than [remaining] characters have been read. */
    private class LimitedReader(reader: Reader, private var remaining: Int) : FilterReader(reader) {
        override fun read(): Int {
            val value = super.read()
            if (value == -1) {
                return -1
            }
            // Post-decrement checks the budget before spending it, so exactly remaining characters
            // pass and the next real character throws; end of stream still returns -1 even at zero
            // budget.
            if (remaining-- <= 0) throw ProviderPayloadIOException("Provider response exceeded the safe limit.")
            return value
        }

        override fun read(buffer: CharArray, offset: Int, length: Int): Int {
            // With the budget spent, one probe read tells a response that ended exactly at the
            // limit, which returns -1, from one that has more data, which throws.
            if (remaining <= 0) {
                return if (super.read() == -1) {
                    -1
                } else {
                    throw ProviderPayloadIOException("Provider response exceeded the safe limit.")
                }
            }
            // The request is clamped to the budget, so a bulk read never overshoots it; with
            // remaining 10 and length 8192, at most 10 characters are read.
            val byteCount = super.read(buffer, offset, minOf(length, remaining))
            if (byteCount > 0) {
                remaining -= byteCount
            }
            return byteCount
        }
    }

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
            // A negative count at end of stream is clamped so the loop inspects nothing.
            for (index in offset until offset + count.coerceAtLeast(0)) inspect(buffer[index])
            return count
        }

        /**
         * Tracks only whether the stream is inside a JSON string literal, so the limit applies to
         * each string on its own and the counter resets at every opening quote.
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
            // The character after a backslash is counted but cannot close the string, so an
            // escaped quote keeps the reader inside the literal.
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

    private class ProviderPayloadIOException(message: String, cause: Throwable? = null) :
        IOException(message, cause)

    private class ResumeMismatchException : Exception()

    private class RadioWriteFailedException(cause: Throwable) : Exception(cause)

    private class CatalogPageCompleteException : Exception()

    private class ProviderResponseException(
        val status: Int,
        message: String = "Provider API returned HTTP $status.",
    ) : Exception(message)

    private data class RadioIndexResult(val indexed: Int, val complete: Boolean)

    private class InactiveAuthException : Exception()

    /**
     * Mutable budgets are decremented during parsing and shared across one document's nesting.
     */
    private class JsonLimit(
        var nodesRemaining: Int = 1_000,
        var charactersRemaining: Int = 256_000,
    )
}
