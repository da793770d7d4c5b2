package tv.pelvara

import android.os.Process
import android.util.Log
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

internal class ProviderDiagnosticBridge {

    private val cancelledRequests = ConcurrentHashMap.newKeySet<String>()

    private class InactiveAuthException : Exception()

    // One radio pull may run per provider scope; a second request while one is in
    // flight is refused.
    private val activeIndexPulls = ConcurrentHashMap.newKeySet<String>()

    private val radioIndexCallCount = AtomicInteger(0)

    private val destroyed = AtomicBoolean(false)

    private val cache = NativeCatalogCache()
    private class InvalidSectionException : Exception()
    private class ResumeMismatchException : Exception()

    private class ProviderPayloadIOException(message: String, cause: Throwable? = null) : IOException(message, cause)

    private val indexExecutor = Executors.newSingleThreadExecutor()

    private fun indexCatalogSectionFrom(
        serverUrl: String,
        username: String,
        password: String,
        providerScope: String,
        section: String,
        resumeFrom: Int,
        requestId: String
    ) {
        // After destroy no new work is queued; a request already queued still runs.
        if (destroyed.get()) return
        submitRequest(requestId, indexExecutor) {
            // Keep catalog imports at a lower priority than interactive work.
            val previousPriority = Process.getThreadPriority(Process.myTid())
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            try {
                if (section == "radio") {
                    deliverNativeResult(
                        requestId,
                        JSONObject()
                            .put("ok", false)
                            .put("section", "radio")
                            .put("error", "disabled")
                            .put("detail", "Radio is turned off in this version.")
                    )
                    return@submitRequest
                }
                // Never reached while the check above returns early for "radio"; it holds the
                // per-scope pull guard, timing and result shape the radio section uses when that
                // check is absent.
                if (section == "radio") {
                    val pullScope = "$providerScope:radio"
                    // The set's add is atomic, so only one request per provider scope can hold the
                    // radio pull; the finally below removes the scope whatever the outcome, so a
                    // failed pull never blocks later ones.
                    if (!activeIndexPulls.add(pullScope)) {
                        Log.w("RADIOSYNC", "pull already in flight for $pullScope — ignoring overlapping request")
                        deliverNativeResult(
                            requestId,
                            JSONObject()
                                .put("ok", false)
                                .put("section", "radio")
                                .put("error", "already_running")
                                .put("detail", "A radio catalog pull is already in progress.")
                        )
                        return@submitRequest
                    }
                    val callNumber = radioIndexCallCount.incrementAndGet()
                    val callStart = System.nanoTime()
                    val result = try {
                        val url = parseServer(serverUrl)
                        if (!requestAuthActive(url, username, password, requestId, "index-auth-radio")) {
                            throw InactiveAuthException()
                        }
                        indexPublicRadioCatalog(providerScope, requestId, System.currentTimeMillis(), callNumber).let { radio ->
                            JSONObject()
                                .put("ok", radio.indexed > 0)
                                .put("section", "radio")
                                .put("indexed", radio.indexed)
                                .put("radioIndexed", radio.indexed)
                                .put("source", "pelvara_worldwide_radio")
                                .put("complete", radio.complete)
                                .put("detail", if (radio.indexed > 0) "Indexed ${radio.indexed} radio stations." else "No radio stations could be indexed.")
                        }
                    } catch (e: Exception) {
                        val (code, detail) = if (e is InactiveAuthException) Pair("invalid_login", "Provider authentication is not active.") else safeNetworkError(e)
                        JSONObject()
                            .put("ok", false)
                            .put("section", "radio")
                            .put("error", code)
                            .put("detail", detail)
                    } finally { activeIndexPulls.remove(pullScope) }
                    Log.d("RADIOSYNC", "call#$callNumber totalMs=${(System.nanoTime() - callStart) / 1_000_000} " +
                        "ok=${result.optBoolean("ok")} indexed=${result.optInt("indexed")}")
                    deliverNativeResult(requestId, result)
                    return@submitRequest
                }

                // Live first tries the credential playlist. A playlist below this many rows is
                // treated as partial and gets one category rebuild, which is kept only when it
                // indexes more rows. If the playlist route fails, the player_api path below runs.
                val liveBulkLoadCeiling = 1_000

                if (section == "live") {
                    var attempt = 0
                    liveAttempts@ while (true) {
                        try {
                            val playlistUrl = parseServer(serverUrl)
                            // Inactive auth skips the playlist route without an error result; the
                            // player_api path checks auth again and reports invalid_login there.
                            if (!requestAuthActive(playlistUrl, username, password, requestId, "m3u-fast-auth")) {
                                break@liveAttempts
                            }
                            val playlist = indexCredentialPlaylist(playlistUrl, username, password, providerScope, requestId)
                            // A failed or empty playlist falls through to the player_api download
                            // below rather than being delivered.
                            if (!playlist.optBoolean("ok") || playlist.optInt("indexed", 0) <= 0) {
                                break@liveAttempts
                            }
                            val playlistIndexed = playlist.optInt("indexed", 0)
                            // With the ceiling at 1,000, a playlist of 800 rows triggers the
                            // category rebuild; a rebuild of 950 rows replaces it, while one of
                            // 700 keeps the 800-row playlist marked m3u_partial_preserved.
                            if (playlistIndexed < liveBulkLoadCeiling) {
                                val bulk = rebuildLiveCatalogByCategories(playlistUrl, username, password, providerScope, requestId)
                                val bulkIndexed = bulk.optInt("indexed", 0)
                                if (bulk.optBoolean("ok") && bulkIndexed > playlistIndexed) {
                                    bulk
                                        .put("section", "live")
                                        .put("source", "category_rebuild_full")
                                        .put("localReady", true)
                                    deliverNativeResult(requestId, bulk)
                                    return@submitRequest
                                }
                            }
                            playlist
                                .put("section", "live")
                                .put("source", if (playlistIndexed < liveBulkLoadCeiling) "m3u_partial_preserved" else "m3u_local_full")
                                .put("localReady", true)
                            deliverNativeResult(requestId, playlist)
                            return@submitRequest
                        } catch (exception: Exception) {
                            // Transient I/O failures get up to three attempts in total.
                            attempt++
                            val transient = exception is IOException &&
                                exception !is ProviderPayloadIOException &&
                                !destroyed.get() &&
                                !cancelledRequests.contains(requestId)
                            // attempt counts failures, so a third failure stops the loop; between
                            // tries the worker thread sleeps 3 seconds.
                            if (!transient || attempt >= 3) break@liveAttempts
                            Log.i("PelvaraProvider", "Live playlist attempt $attempt failed (${exception.javaClass.simpleName}); retrying")
                            Thread.sleep(3_000L)
                        }
                    }
                }

                val result = try {
                    val spec = when (section) {
                        "movies" -> SectionSpecification("get_vod_streams", setOf("stream_id", "name", "stream_icon", "category_id", "container_extension", "year", "releaseDate", "rating_5based", "rating", "added"))
                        "series" -> SectionSpecification("get_series", setOf("series_id", "name", "cover", "category_id", "year", "releaseDate", "rating_5based", "rating", "last_modified"))
                        "live" -> SectionSpecification("get_live_streams", setOf("stream_id", "num", "name", "stream_icon", "category_id", "epg_channel_id", "stream_type"))
                        else -> throw InvalidSectionException()
                    }
                    val url = parseServer(serverUrl)
                    if (!requestAuthActive(url, username, password, requestId, "index-auth-$section")) {
                        throw InactiveAuthException()
                    }
                    val keyField = if (section == "series") "series_id" else "stream_id"
                    // Movies and series resume only when the last stored row's key can be read;
                    // otherwise the download starts from the first row.
                    val expectedResumeKey =
                        if (resumeFrom > 0 && (section == "movies" || section == "series")) {
                            // A failing or empty cache read only disables resuming; it never fails
                            // the download.
                            runCatching {
                                cache.readPage(providerScope, section, resumeFrom - 1, 1)
                                    .optJSONArray("rows")
                                    ?.optJSONObject(0)
                                    ?.optString(keyField)
                            }.getOrNull()?.takeIf { it.isNotBlank() }
                        } else null
                    // Without a confirmed key the run restarts at row 0 even when resumeFrom is
                    // positive, and indexed starts at zero too.
                    val startIndex = if (expectedResumeKey == null) 0 else resumeFrom
                    if (resumeFrom > 0) {
                        Log.i(
                            "PelvaraProvider",
                            "$section download resuming after $startIndex rows already written"
                        )
                    }
                    var processed = 0
                    var indexed = startIndex
                    var oversizedRowsRejected = 0
                    var rowsDone = 0L
                    var rowsTotal = -1L
                    val start = System.currentTimeMillis()
                    // Keys of live rows already seen in this run.
                    val liveSeen: HashSet<String>? = if (section == "live") HashSet() else null
                    // At least 1, so the estimate stays positive when the cache has no row count
                    // or its read throws.
                    val estimatedRows = (try {
                        cache.freshness(providerScope, section)
                            .optInt("rowCount", 0)
                    } catch (e: Exception) {
                        0
                    }).coerceAtLeast(1)
                    // Parsed rows move to a dedicated writer so SQLite latency cannot stall the
                    // network parser.
                    val writerExecutor = Executors.newSingleThreadExecutor()
                    val lookahead = ArrayDeque<CacheWriteBatch>()
                    try {
                        withPlayerApiReader(url, username, password, spec.action, requestId, "index-$section",
                            onProgress = { done, total -> rowsDone = done; rowsTotal = total }
                        ) { reader ->
                            cache.indexPlayerApiStream(
                                reader,
                                spec,
                                maxRows = Int.MAX_VALUE,
                                maxRowsPerChunk = 16_384,
                                maxRowPayloadBytes = 4L * 1024 * 1024,
                                compactSourceRows = false
                            ) { rows ->
                                val finalRows = rows.size < 16_384
                                // The last row before the resume point must carry the expected
                                // resume key; live rows are tracked by key instead.
                                val resumeBatch = ArrayList<String?>(rows.size)
                                for (row in rows) {
                                    val key = row.capturedResumeKey(keyField)
                                    when {
                                        // Rows without a readable key are still counted, so
                                        // positions keep matching even when some rows lack the key
                                        // field.
                                        key == null -> Unit
                                        // Rows before the resume point are counted but not
                                        // checked, so processed stays aligned with the row
                                        // positions already written.
                                        processed < startIndex - 1 -> Unit
                                        // Exactly one row, the last one before startIndex, is
                                        // compared with the key read from the cache; a different
                                        // key means the provider's list shifted and the run fails
                                        // as resume_mismatch instead of writing rows at wrong
                                        // positions.
                                        processed == startIndex - 1 -> {
                                            if (key != expectedResumeKey) throw ResumeMismatchException()
                                        }
                                        liveSeen != null -> liveSeen.add(key)
                                    }
                                    processed += 1
                                    resumeBatch += key
                                }
                                // Resuming carries the expected key on every batch; a fresh run
                                // uses the last key in this batch, which is null when no row in it
                                // had a key.
                                lookahead.addLast(CacheWriteBatch(rows, finalRows, expectedResumeKey ?: resumeBatch.lastOrNull()))
                                // Up to two batches wait in the lookahead, so the third arrival
                                // flushes the oldest; a short chunk (fewer than 16,384 rows) is
                                // taken as the end of the stream and drains everything. For
                                // example, chunks of 16,384, 16,384 and 500 rows write the first
                                // on the third arrival and the last two at once.
                                while (lookahead.size > 2 || (finalRows && lookahead.isNotEmpty())) {
                                    indexed += cache.writeIndexBatch(writerExecutor, providerScope, section, requestId, lookahead.removeFirst(), processed, estimatedRows, start, "OK", rowsDone, rowsTotal)
                                }
                            }
                        }
                    } finally {
                        // The writer is shut down and given up to 30 seconds to finish queued
                        // writes on both success and failure, before any result is built.
                        writerExecutor.shutdown()
                        writerExecutor.awaitTermination(30, TimeUnit.SECONDS)
                    }
                    if (section == "live") {
                        val before = indexed
                        val seen = liveSeen ?: HashSet()
                        // The sweep and the enrichment share the set of keys seen during the
                        // stream, so rows already indexed are recognized there.
                        indexed = appendLiveCategorySweep(
                            url, username, password, providerScope, requestId, indexed,
                            seen, start
                        )
                        val enriched = appendPlaylistEnrichment(
                            url, username, password, providerScope, requestId, indexed,
                            seen, start
                        )
                        // Enrichment can only raise the reported count, never lower it.
                        indexed = maxOf(indexed, enriched.first)

                        // A failing radio row count reads as 0 instead of failing a completed live
                        // import.
                        val radioIndexed = try {
                            cache.freshness(providerScope, "radio").optInt("rowCount", 0)
                        } catch (e: Exception) {
                            0
                        }
                        JSONObject()
                            .put("ok", true)
                            .put("section", "live")
                            .put("indexed", indexed)
                            .put("radioIndexed", radioIndexed)
                            .put("source", if (indexed > before) "player_api+category_recovery" else "player_api")
                            .put("oversizedRowsRejected", oversizedRowsRejected)
                    } else {
                        JSONObject()
                            .put("ok", true)
                            .put("section", section)
                            .put("indexed", indexed)
                            .put("radioIndexed", 0)
                            .put("source", "player_api")
                            .put("oversizedRowsRejected", oversizedRowsRejected)
                    }
                } catch (e: Exception) {
                    val (code, detail) = when (e) {
                        is InactiveAuthException -> Pair("invalid_login", "Provider authentication is not active.")
                        is InvalidSectionException -> Pair("invalid_section", "Catalog section was not recognized.")
                        is ResumeMismatchException -> Pair("resume_mismatch", "The provider's list changed since the download stopped.")

                        else -> safeNetworkError(e)
                    }
                    // Failure results carry no section field, unlike the radio failure result.
                    JSONObject().put("ok", false).put("error", code).put("detail", detail)
                }
                deliverNativeResult(requestId, result)
            } finally {
                Process.setThreadPriority(previousPriority)
            }
        }
    }

}
