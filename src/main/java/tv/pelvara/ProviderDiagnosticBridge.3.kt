package tv.pelvara

import android.util.JsonToken
import android.webkit.JavascriptInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

internal class ProviderDiagnosticBridge {
    private val destroyed = AtomicBoolean(false)
    private val cancelledRequests = ConcurrentHashMap.newKeySet<String>()

    private class ProviderResponseException(
        val status: Int,
        message: String = "Provider API returned HTTP $status."
    ) : Exception(message)

    private class CatalogPageCompleteException : Exception()

    private class InactiveAuthException : Exception()

    private class InvalidSectionException : Exception()

    @JavascriptInterface
    fun loadCatalogSection(
        serverUrl: String,
        username: String,
        password: String,
        section: String,
        categoryId: String,
        offset: Int,
        pageSize: Int,
        requestId: String
    ) {
        if (destroyed.get()) return
        submitRequest(requestId) {
            // A cancellation that arrives before the task starts consumes the mark and sends
            // nothing.
            if (cancelledRequests.remove(requestId)) return@submitRequest
            var batchIndex = 0
            var emittedCount = 0
            var rejectedRows = 0
            val pendingBatch = JSONArray()
            // Starts at 2 to count the "[" and "]" of the serialized array. One 10-byte row gives
            // 12, and two give 10 + 1 + 10 + 2 = 23.
            var pendingBytes = 2
            // Out-of-range sizes are clamped rather than rejected. For example, 0 becomes 1 and
            // 1000 becomes 250.
            val resolvedPageSize = pageSize.coerceIn(1, 250)
            val resolvedOffset = offset
            var scannedCount = 0
            var hasNextPage = false
            // Sends the rows gathered so far as a non-final batch; reset starts a fresh batch afterwards.
            fun emitPending(reset: Boolean = true) {
                emittedCount += pendingBatch.length()
                deliverCatalogBatch(requestId, batchIndex, pendingBatch, false, emittedCount, "", "")
                batchIndex++
                if (reset) {
                    clearJsonArray(pendingBatch)
                    pendingBytes = 2
                }
            }
            try {
                // A negative offset or an overlong category id is reported through the generic
                // error path.
                if (resolvedOffset < 0) throw IllegalArgumentException("Invalid catalog offset.")
                if (categoryId.length > 128) throw IllegalArgumentException("Invalid category id.")
                val specification = when (section) {
                    "movies" -> SectionSpecification(
                        "get_vod_streams",
                        setOf(
                            "stream_id", "name", "stream_icon", "category_id", "container_extension",
                            "year", "releaseDate", "rating_5based", "rating", "added"
                        )
                    )
                    "series" -> SectionSpecification(
                        "get_series",
                        setOf(
                            "series_id", "name", "cover", "category_id", "year", "releaseDate",
                            "rating_5based", "rating", "last_modified"
                        )
                    )
                    "live" -> SectionSpecification(
                        "get_live_streams",
                        setOf(
                            "stream_id", "num", "name", "stream_icon", "category_id",
                            "epg_channel_id", "stream_type"
                        )
                    )
                    else -> throw InvalidSectionException()
                }
                val server = parseServer(serverUrl)
                if (!requestAuthActive(server, username, password, requestId, "section-auth")) throw InactiveAuthException()
                withPlayerApiReader(
                    server,
                    username,
                    password,
                    specification.action,
                    requestId,
                    "section-$section",
                    categoryId.trim().takeIf { it.isNotEmpty() }?.let { mapOf("category_id" to it) }.orEmpty()
                ) { reader ->
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                        throw ProviderResponseException(status = 0, message = "Provider returned invalid section JSON.")
                    }
                    reader.beginArray()
                    // Counts only the skipped rows. It is separate from scannedCount, which counts
                    // the rows of this page.
                    var scanned = 0
                    while (reader.hasNext()) {
                        // Checked per row, so a cancelled request stops mid-stream without reading
                        // the rest of the array.
                        ensureRequestActive(requestId)
                        // Rows before the requested offset are skipped without being parsed.
                        if (scanned < resolvedOffset) {
                            reader.skipValue()
                            scanned++
                            continue
                        }
                        // The page is full; one more row exists, so the caller is told there is more.
                        if (scannedCount >= resolvedPageSize) {
                            hasNextPage = true
                            throw CatalogPageCompleteException()
                        }
                        // Counted before parsing, so dropped and rejected rows still advance the
                        // next offset. For example, offset 100 with 50 rows read gives 150.
                        scannedCount++
                        val item = readAllowlistedObject(reader, specification.fields)
                        if (item != null) {
                            val itemBytes = item.toString().toByteArray(Charsets.UTF_8).size
                            // A row that cannot fit into any batch on its own is counted as rejected.
                            if (itemBytes + 2 > 48000) {
                                rejectedRows++
                            } else {
                                // One byte for the comma that separates this row from the previous
                                // one in the serialized array.
                                var separatorBytes = if (pendingBatch.length() > 0) 1 else 0
                                if (
                                    pendingBatch.length() > 0 &&
                                    pendingBytes + itemBytes + separatorBytes > 48000
                                ) {
                                    emitPending()
                                    // The batch was just emptied, so the next row needs no comma
                                    // before it.
                                    separatorBytes = 0
                                }
                                pendingBatch.put(item)
                                pendingBytes += itemBytes + separatorBytes
                            }
                        }
                        // Flushes at 200 rows or once the byte budget is reached, whichever comes
                        // first.
                        if (pendingBatch.length() == 200 || pendingBytes >= 48000) {
                            emitPending()
                        }
                    }
                    reader.endArray()
                    // No reset is needed because nothing is added after this last flush.
                    if (pendingBatch.length() > 0) emitPending(reset = false)
                }
                deliverCatalogBatch(
                    requestId,
                    batchIndex,
                    JSONArray(),
                    true,
                    emittedCount,
                    "",
                    catalogRejectionDetail(rejectedRows),
                    resolvedOffset,
                    resolvedPageSize,
                    hasNextPage,
                    resolvedOffset + scannedCount
                )
            } catch (pageComplete: CatalogPageCompleteException) {
                // The remaining rows go out before the final batch, so the final batch carries the
                // complete emitted count.
                if (pendingBatch.length() > 0) emitPending(reset = false)
                deliverCatalogBatch(
                    requestId,
                    batchIndex,
                    JSONArray(),
                    true,
                    emittedCount,
                    "",
                    catalogRejectionDetail(rejectedRows),
                    resolvedOffset,
                    resolvedPageSize,
                    hasNextPage,
                    resolvedOffset + scannedCount
                )
            } catch (error: Exception) {
                // Errors are not reported after destruction, interruption or cancellation, because
                // no receiver is expecting this request anymore.
                if (
                    !destroyed.get() &&
                    !Thread.currentThread().isInterrupted &&
                    !cancelledRequests.contains(requestId)
                ) {
                    val (errorCode, errorDetail) = when (error) {
                        is InactiveAuthException -> "invalid_login" to "Provider authentication is not active."
                        is InvalidSectionException -> "invalid_section" to "Catalog section was not recognized."
                        else -> safeNetworkError(error)
                    }
                    // A failure while sending the error batch is swallowed so that the finally
                    // block still runs.
                    try {
                        deliverCatalogBatch(
                            requestId,
                            batchIndex,
                            JSONArray(),
                            true,
                            emittedCount,
                            errorCode,
                            errorDetail
                        )
                    } catch (deliveryError: Exception) {
                    }
                }
            } finally {
                // Clears any cancellation mark so a later request with the same id is not skipped.
                cancelledRequests.remove(requestId)
            }
        }
    }

}
