package tv.pelvara

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge methods return at once; their work runs on executors and results go back through
 * deliverNativeResult under the same requestId.
 */
internal class ProviderDiagnosticBridge(
    private val client: OkHttpClient,
    private val activeCalls: ConcurrentHashMap<String, Call>,
    private val cancelledRequests: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val activeTasks: ConcurrentHashMap<String, Future<*>>,
    private val indexExecutor: ExecutorService,
    private val destroyed: AtomicBoolean,
    private val cache: NativeCatalogCache
) {

    private class ProviderResponseException(
        val status: Int,
        message: String = "Provider API returned HTTP $status."
    ) : Exception(message)

    private class ResumeMismatchException : Exception()

    /**
     * Rethrows the write's own exception rather than the ExecutionException wrapper, so callers
     * see the original cache failure.
     */
    private fun awaitCatalogWrite(future: Future<*>) {
        try {
            future.get()
        } catch (exception: ExecutionException) {
            throw exception.cause ?: exception
        }
    }

    private fun writeCatalogBatch(
        writtenCount: Ref.IntRef,
        pendingWrites: ArrayDeque<Future<*>>,
        writeExecutor: ExecutorService,
        scope: String,
        section: String,
        indexVersion: Long,
        batch: JSONArray
    ) {
        // The write runs later on another thread while the caller clears and refills batch, so it
        // gets its own copy of the items.
        val snapshot = JSONArray()
        for (index in 0 until batch.length()) snapshot.put(batch.get(index))
        // The offset is taken before the count grows, so each batch is stored right after the
        // items already written.
        val offset = writtenCount.element
        // At most three batch writes stay in flight.
        while (pendingWrites.size >= 3) awaitCatalogWrite(pendingWrites.removeFirst())
        // Writes can finish out of order, but each has a fixed offset, so order does not matter.
        val future = writeExecutor.submit(Runnable {
            cache.writePageBulk(scope, section, offset, snapshot, indexVersion)
        })
        pendingWrites.addLast(future)
        writtenCount.element += snapshot.length()
    }

    private fun catalogSectionFraction(totalBytes: Ref.LongRef, readBytes: Ref.LongRef, section: String): Double {
        // -1 means the byte total is unknown, so no fraction can be given.
        if (totalBytes.element <= 0L) return -1.0
        val fraction = (readBytes.element.toDouble() / totalBytes.element).coerceIn(0.0, 1.0)
        // A live section counts for only 30% of the bar; 50 of 100 bytes read gives 0.5, or 0.15
        // for live.
        return if (section == "live") fraction * 0.3 else fraction
    }

    private fun readCatalogSection(
        resumeIndex: Int,
        scope: String,
        section: String,
        requestId: String,
        specification: SectionSpecification,
        pendingWrites: ArrayDeque<Future<*>>,
        liveStreamIds: HashSet<String>?,
        skippedCount: Ref.IntRef,
        seenCount: Ref.IntRef,
        resumeField: String,
        resumeValue: String,
        writtenCount: Ref.IntRef,
        expectedTotal: Int,
        writeExecutor: ExecutorService,
        indexVersion: Long,
        totalBytes: Ref.LongRef,
        readBytes: Ref.LongRef,
        reader: JsonReader
    ) {
        // Status 0 marks a malformed body rather than an HTTP error.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            throw ProviderResponseException(0, "Provider returned invalid section JSON.")
        }
        // Only a fresh read clears stored items; a resumed read keeps the earlier rows.
        if (resumeIndex == 0) cache.clear(scope, section)
        reader.beginArray()
        val batch = JSONArray()
        // 2 bytes for the array brackets; each later item adds 1 for its comma.
        var batchBytes = 2
        while (reader.hasNext()) {
            ensureRequestActive(requestId)
            // Items that readAllowlistedObject rejects are skipped without changing any count.
            val item = readAllowlistedObject(reader, specification.fields) ?: continue
            // Live stream ids are collected before the size check, so oversized items still count
            // as known streams.
            if (section == "live") {
                val streamId = item.optString("stream_id").trim()
                if (streamId.isNotBlank()) liveStreamIds?.add(streamId)
            }
            val itemBytes = item.toString().toByteArray(Charsets.UTF_8).size
            // Items over the size limits are counted and skipped.
            if (itemBytes + 2 > 48_000 || itemBytes > 16_384) {
                // Skipped items do not advance seenCount, so resumeIndex counts only items that
                // were stored.
                skippedCount.element++
                continue
            }
            // Items before the resume point were already stored; the last one must match.
            if (seenCount.element < resumeIndex) {
                // Only the item just before the resume point is checked. If its field differs, the
                // provider list has shifted and resuming would misplace rows.
                if (seenCount.element == resumeIndex - 1 && item.optString(resumeField) != resumeValue) {
                    throw ResumeMismatchException()
                }
                seenCount.element++
                continue
            }
            seenCount.element++
            var addedBytes = itemBytes + if (batch.length() > 0) 1 else 0
            // A batch is flushed at 200 items or 48,000 bytes. The item that would overflow it
            // starts the next batch, so it carries no comma byte.
            if (batch.length() > 0 && (batch.length() >= 200 || batchBytes + addedBytes > 48_000)) {
                addedBytes = itemBytes
                writeCatalogBatch(writtenCount, pendingWrites, writeExecutor, scope, section, indexVersion, batch)
                clearJsonArray(batch)
                deliverCatalogProgress(
                    requestId,
                    section,
                    writtenCount.element,
                    expectedTotal,
                    writtenCount.element,
                    fraction = catalogSectionFraction(totalBytes, readBytes, section)
                )
                batchBytes = 2
            }
            batch.put(item)
            batchBytes += addedBytes
        }
        reader.endArray()
        // Flushes the final partial batch.
        if (batch.length() > 0) {
            writeCatalogBatch(writtenCount, pendingWrites, writeExecutor, scope, section, indexVersion, batch)
        }
        // Waits for all writes so a failed write fails this section before it returns.
        while (pendingWrites.isNotEmpty()) awaitCatalogWrite(pendingWrites.removeFirst())
    }

    @JavascriptInterface
    fun catalogChannelIdentity(scope: String, numbersJson: String, streamIdsJson: String, requestId: String) {
        if (destroyed.get()) return
        submitRequest(requestId, indexExecutor) {
            // Executor threads are reused, so the caller's priority is saved and restored in
            // finally.
            val previousPriority = android.os.Process.getThreadPriority(android.os.Process.myTid())
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            try {
                val result = try {
                    // Any failure, including bad JSON input, is reported as ok=false rather than
                    // left unanswered.
                    cache.channelIdentity(scope, JSONArray(numbersJson), JSONArray(streamIdsJson))
                } catch (exception: Exception) {
                    Log.w("PelvaraProvider", "Channel identity failed (${exception.javaClass.simpleName})")
                    JSONObject().put("ok", false)
                }
                deliverNativeResult(requestId, result)
            } finally {
                android.os.Process.setThreadPriority(previousPriority)
            }
        }
    }

    @JavascriptInterface
    fun publishCatalogSection(stagedScope: String, targetScope: String, section: String, requestId: String) {
        if (destroyed.get()) return
        submitRequest(requestId, indexExecutor) {
            val previousPriority = android.os.Process.getThreadPriority(android.os.Process.myTid())
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            try {
                val result = try {
                    cache.replaceDatasetFromScope(stagedScope, targetScope, section)
                } catch (exception: Exception) {
                    Log.w("PelvaraProvider", "Catalog publish failed for $section (${exception.javaClass.simpleName})")
                    JSONObject().put("ok", false)
                }
                deliverNativeResult(requestId, result)
            } finally {
                android.os.Process.setThreadPriority(previousPriority)
            }
        }
    }

    @JavascriptInterface
    fun cancelProviderRequest(requestId: String) {
        // Holds the same lock that fetchProviderImage uses to register and remove calls, so the
        // mark and the list of calls are read together.
        val calls = synchronized(this) {
            cancelledRequests.add(requestId)
            // Calls for a request are keyed "<requestId>-<suffix>"; the prefix match catches all
            // of them.
            activeCalls.filterKeys { it.startsWith("$requestId-") }.values.toList()
        }
        calls.forEach { it.cancel() }
        // Interrupts the running task too, in case it is between network calls.
        activeTasks.remove(requestId)?.cancel(true)
    }

    @JavascriptInterface
    fun fetchProviderImage(imageUrl: String, requestId: String) {
        if (destroyed.get()) return
        submitRequest(requestId) {
            val result = try {
                val url = imageUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid image URL.")
                // Only http and https URLs are fetched.
                require(url.scheme == "http" || url.scheme == "https") { "Unsupported image URL." }
                val request = Request.Builder().url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 12; PELVARA/0.2) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
                    .header("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")
                    .get().build()
                val call = client.newCall(request)
                // The call is registered before it runs so cancelProviderRequest can abort it
                // mid-download.
                synchronized(this) { activeCalls["$requestId-image"] = call }
                try {
                    call.execute().use { response ->
                        if (!response.isSuccessful) throw IOException("Image request failed with HTTP ${response.code}.")
                        val body = response.body ?: throw IOException("Image response was empty.")
                        val bytes = body.bytes()
                        // The limit is checked only after the whole body has been read into
                        // memory.
                        if (bytes.size > 2_500_000) throw IllegalArgumentException("Provider image was too large.")
                        val declaredType = body.contentType()?.toString()?.substringBefore(';').orEmpty()
                        val detectedType = when {
                            bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
                                bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte() -> "image/png"
                            bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
                                bytes[2] == 0xFF.toByte() -> "image/jpeg"
                            // Matches both GIF87a and GIF89a headers.
                            bytes.size >= 6 && String(bytes, 0, 6, Charsets.US_ASCII).startsWith("GIF8") -> "image/gif"
                            bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                                String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
                            else -> ""
                        }
                        val mimeType = if (declaredType.startsWith("image/")) declaredType else detectedType
                        require(mimeType.isNotBlank()) { "Provider URL did not return a supported image." }
                        val (storedBytes, storedType) = compactProviderImage(bytes, mimeType)
                        val encoded = Base64.encodeToString(storedBytes, Base64.NO_WRAP)
                        JSONObject().put("ok", true).put("dataUrl", "data:$storedType;base64,$encoded")
                    }
                } finally {
                    synchronized(this) { activeCalls.remove("$requestId-image") }
                }
            } catch (exception: Exception) {
                val safeError = safeNetworkError(exception)
                JSONObject().put("ok", false).put("error", safeError.first).put("detail", safeError.second)
            }
            deliverNativeResult(requestId, result)
        }
    }

    private fun compactProviderImage(bytes: ByteArray, contentType: String): Pair<ByteArray, String> {
        // Other types, such as GIF or SVG, are returned unchanged.
        if (contentType != "image/jpeg" && contentType != "image/png" && contentType != "image/webp") {
            return bytes to contentType
        }
        // Reads only the dimensions, without decoding any pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sourceSize = maxOf(bounds.outWidth, bounds.outHeight)
        // Images that cannot be measured, or that are already small enough in both size and bytes,
        // are kept as they are.
        if (sourceSize <= 0 || (sourceSize <= 400 && bytes.size <= 96_000)) return bytes to contentType

        var sampleSize = 1
        // Picks the largest power-of-two sample that keeps the long side at least 400. For
        // example, 1600 px gives sampleSize 4, so 400 px.
        while (sourceSize / (sampleSize * 2) >= 400) sampleSize *= 2
        val sampled = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sampleSize }
        ) ?: return bytes to contentType

        // Scales the long side down to 400 px and never scales up.
        val scale = min(
            1f,
            400f / maxOf(sampled.width, sampled.height).toFloat()
        )
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                sampled,
                max(1, (sampled.width * scale).toInt()),
                max(1, (sampled.height * scale).toInt()),
                true
            )
        } else {
            sampled
        }
        return try {
            // JPEG sources have no alpha, so they are always re-encoded as JPEG.
            val hasTransparency = scaled.hasAlpha() && contentType != "image/jpeg"
            val compressed = java.io.ByteArrayOutputStream().apply {
                scaled.compress(
                    if (hasTransparency) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    82,
                    this
                )
            }.toByteArray()
            // The original bytes are kept if re-encoding did not make them smaller.
            if (compressed.isEmpty() || compressed.size >= bytes.size) {
                bytes to contentType
            } else {
                compressed to if (hasTransparency) "image/png" else "image/jpeg"
            }
        } finally {
            // When no scaling was needed, scaled and sampled are the same bitmap, which must be
            // recycled only once.
            if (scaled !== sampled) scaled.recycle()
            sampled.recycle()
        }
    }

    @JavascriptInterface
    fun loadShortEpg(serverUrl: String, username: String, password: String, streamId: String, listingLimit: Int, requestId: String) =
        loadGuideListings(serverUrl, username, password, streamId, "", listingLimit, requestId)
}
