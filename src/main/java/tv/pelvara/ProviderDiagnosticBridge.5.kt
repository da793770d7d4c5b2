package tv.pelvara

import android.util.Base64
import android.util.JsonToken
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

class ProviderDiagnosticBridge(
    private val cache: NativeCatalogCache
) {
    companion object {
        private const val LIVE_SECTION = "live"
        private const val CATEGORY_REBUILD_THRESHOLD = 1000
    }

    private fun awaitWrite(future: java.util.concurrent.Future<*>) {
        try {
            future.get()
        } catch (error: java.util.concurrent.ExecutionException) {
            // The write's own exception is rethrown instead of the ExecutionException wrapper, so
            // callers catch the real cause.
            throw error.cause ?: error
        }
    }

    private fun flushBatch(
        deque: ArrayDeque<java.util.concurrent.Future<*>>,
        executor: java.util.concurrent.ExecutorService,
        scope: String,
        updatedAt: Long,
        dataset: String,
        batch: JSONArray,
        startIndex: Int
    ) {
        if (batch.length() == 0) return
        // The rows are copied before the shared batch is cleared, since the write runs later on
        // the executor and must not see the caller refill it.
        val batchCopy = JSONArray().apply { for (i in 0 until batch.length()) put(batch.get(i)) }
        clearJsonArray(batch)
        // Backpressure: if 3 writes are already queued, wait for the oldest before submitting more
        while (deque.size >= 3) {
            awaitWrite(deque.removeFirst())
        }
        val future = executor.submit {
            cache.writePageBulk(scope, dataset, startIndex, batchCopy, updatedAt)
        }
        deque.addLast(future)
    }

    private fun attribute(tag: HashMap<String, String>, scope: String, name: String): String {
        // The needle per attribute name is built once and reused from tag.
        val needle = tag.getOrPut(name) { "$name=\"" }
        var searchFrom = 0

        while (true) {
            val at = scope.indexOf(needle, searchFrom)
            if (at < 0) return ""
            // A match counts only at the start or after whitespace, so searching "id" does not hit
            // inside "tvg-id=". An unclosed quote or no match gives "".
            if (at == 0 || scope[at - 1].isWhitespace()) {
                val start = at + needle.length
                val end = scope.indexOf('"', start)
                return if (end < 0) "" else scope.substring(start, end).trim()
            }
            searchFrom = at + 1
        }
    }

    private fun isVodLine(line: String): Boolean {
        return line.contains("/movie/", ignoreCase = true) || line.contains("/series/", ignoreCase = true)
    }

    // ─── Category-based live catalog rebuild ──────────────────────────────────
    // Fetches every live category in parallel on a pool of 8 threads, deduplicates
    // the streams by stream_id and swaps the result into the live cache only when
    // enough streams were found.
    private fun rebuildLiveCatalogByCategories(
        server: HttpUrl,
        username: String,
        password: String,
        scope: String,
        requestId: String
    ): JSONObject {
        val rebuildScope = "${scope}__category_rebuild"
        // The staging scope is cleared first so pages from an earlier interrupted rebuild cannot
        // mix into this one.
        cache.clear(rebuildScope, LIVE_SECTION)
        val updatedAt = System.currentTimeMillis()

        // Step 1: fetch category list (single call)
        val categories: JSONArray
        try {
            categories = withPlayerApiReader(
                server, username, password, "get_live_categories", requestId, "rebuild-live-categories"
            ) { reader -> readCategoryArray(reader) } as JSONArray
        } catch (error: Exception) {
            val (_, detail) = safeNetworkError(error)
            return JSONObject()
                .put("ok", false)
                .put("source", "category_rebuild")
                .put("indexed", 0)
                .put("detail", "Could not load live categories: $detail")
        }

        val totalCategories = categories.length()
        val allowedFields = setOf(
            "stream_id", "num", "name", "stream_icon", "category_id", "epg_channel_id", "stream_type"
        )

        // Step 2: fetch each category's streams in parallel; a null row list marks a failed category
        val pool = java.util.concurrent.Executors.newFixedThreadPool(8)
        val completionService = java.util.concurrent.ExecutorCompletionService<Pair<String, JSONArray?>>(pool)
        var submitted = 0
        for (index in 0 until categories.length()) {
            val categoryId = categories.optJSONObject(index)
                ?.optString("category_id").orEmpty().trim()
            // Blank category ids are skipped without a task, so submitted can be lower than
            // totalCategories and progress counts only real fetches.
            if (categoryId.isBlank()) continue
            completionService.submit {
                var result: JSONArray? = null
                try {
                    withPlayerApiReader(
                        server, username, password, "get_live_streams", requestId,
                        "rebuild-live-$categoryId",
                        params = mapOf("category_id" to categoryId)
                    ) { reader ->
                        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return@withPlayerApiReader }
                        reader.beginArray()
                        result = JSONArray()
                        while (reader.hasNext()) {
                            ensureRequestActive(requestId)
                            val row = readAllowlistedObject(reader, allowedFields)
                                ?: continue
                            result!!.put(row)
                        }
                        reader.endArray()
                    }
                    // A non-array response leaves result null and becomes an empty list, so it
                    // counts as a category with no streams, not as a failed one.
                    Pair(categoryId, result ?: JSONArray())
                } catch (_: Exception) {
                    Pair(categoryId, null)
                }
            }
            submitted++
        }
        deliverCatalogProgress(requestId, LIVE_SECTION, 0, submitted, 0, "categories", 0.0)

        // Step 3: collect results and write deduplicated pages as we go.
        val DEDUP_WRITE_BATCH = 150
        val seenStreamIds = mutableSetOf<String>()
        var writtenCount = 0        // total deduped rows written to cache (monotonically increasing)
        var categoriesWithStreams = 0
        var failedCategories = 0
        var dedupBatch = JSONArray()

        fun flushDedupBatch() {
            if (dedupBatch.length() == 0) return
            val bytes = dedupBatch.toString().toByteArray(Charsets.UTF_8)
            val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
            cache.writePage(rebuildScope, LIVE_SECTION, writtenCount, encoded, updatedAt)
            writtenCount += dedupBatch.length()
            clearJsonArray(dedupBatch)
        }

        try {
            repeat(submitted) {
                ensureRequestActive(requestId)
                // take() returns categories in the order they finish, not the order submitted; a
                // failed category yields null rows and is counted instead of aborting.
                val (_, rows) = completionService.take().get()
                if (rows == null) {
                    failedCategories++
                    return@repeat
                }
                var addedFromCategory = 0
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    val id = row.optString("stream_id").trim()
                    if (id.isBlank()) continue
                    // The first category to deliver a stream_id keeps it; since results arrive in
                    // completion order, which category owns a shared stream can vary between runs.
                    if (!seenStreamIds.add(id)) continue
                    dedupBatch.put(row)
                    addedFromCategory++
                    if (dedupBatch.length() >= DEDUP_WRITE_BATCH) flushDedupBatch()
                }
                // Each category is flushed on its own, so page start indexes fall on category
                // boundaries and writtenCount is exact after every category.
                flushDedupBatch()  // each category ends on its own page boundary
                if (addedFromCategory > 0) categoriesWithStreams++
                deliverCatalogProgress(
                    requestId,
                    LIVE_SECTION,
                    it + 1,
                    submitted,
                    writtenCount,
                    "categories",
                    (it + 1).toDouble() / submitted
                )
            }
        } finally {
            // shutdownNow also interrupts fetches still running when the loop stops early, for
            // example when ensureRequestActive throws.
            pool.shutdownNow()
        }

        // Fewer than CATEGORY_REBUILD_THRESHOLD unique streams is reported as a failure and the
        // staged pages are discarded.
        if (writtenCount < CATEGORY_REBUILD_THRESHOLD) {
            cache.clear(rebuildScope, LIVE_SECTION)
            return JSONObject()
                .put("ok", false)
                .put("indexed", writtenCount)
                .put("source", "category_rebuild_incomplete")
                .put("categoryCount", totalCategories)
                .put("categoriesWithRows", categoriesWithStreams)
                .put("failedCategories", failedCategories)
                .put("detail", "Category rebuild found only $writtenCount unique streams from $categoriesWithStreams/$totalCategories categories.")
        }

        val previousCount = try {
            cache.freshness(scope, LIVE_SECTION).optInt("rowCount", 0)
        } catch (_: Exception) { 0 }
        // A large existing cache must be nearly matched: with 20000 cached rows the rebuild needs
        // 17000, below 10000 it needs only 1000.
        val required = when {
            previousCount >= 10_000 -> (previousCount * 0.85).toInt()
            else -> CATEGORY_REBUILD_THRESHOLD
        }
        // A shortfall keeps the old live data and still reports ok with the previous count, so
        // callers see cached channels rather than an error.
        if (writtenCount < required) {
            cache.clear(rebuildScope, LIVE_SECTION)
            val radioFreshness = try { cache.freshness(scope, "radio") } catch (_: Exception) { JSONObject() }
            return JSONObject()
                .put("ok", true)
                .put("indexed", previousCount)
                .put("radioIndexed", radioFreshness.optInt("rowCount", 0))
                .put("source", "local_cache_preserved")
                .put("categoryCount", totalCategories)
                .put("categoriesWithRows", categoriesWithStreams)
                .put("failedCategories", failedCategories)
                .put("detail", "Fresh rebuild was incomplete; kept $previousCount cached channels.")
        }
        // The live dataset is only replaced after both count checks pass.
        cache.replaceDatasetFromScope(rebuildScope, scope, LIVE_SECTION)
        val radioFreshness = try { cache.freshness(scope, "radio") } catch (_: Exception) { JSONObject() }
        return JSONObject()
            .put("ok", true)
            .put("indexed", writtenCount)
            .put("radioIndexed", radioFreshness.optInt("rowCount", 0))
            .put("source", "category_rebuild")
            .put("categoryCount", totalCategories)
            .put("categoriesWithRows", categoriesWithStreams)
            .put("failedCategories", failedCategories)
            .put("detail", "Rebuilt $writtenCount live streams from $categoriesWithStreams/$totalCategories categories.")
    }

    // Walks every live category and appends the streams not seen yet to the provider's
    // live cache, keeping each written page under 200 rows and about 48000 bytes.
    // Returns the write index after the last appended row.
    private fun appendLiveCategorySweep(
        server: HttpUrl,
        username: String,
        password: String,
        providerScope: String,
        requestId: String,
        startIndex: Int,
        seenStreamIds: MutableSet<String>,
        updatedAt: Long
    ): Int {
        val categories = try {
            withPlayerApiReader(
                server, username, password, "get_live_categories", requestId, "enrich-live-categories"
            ) { reader -> readCategoryArray(reader) } as JSONArray
        } catch (error: Exception) {
            // A failed category list appends nothing and hands back startIndex unchanged.
            return startIndex
        }

        val allowedFields = setOf(
            "stream_id", "num", "name", "stream_icon", "category_id", "epg_channel_id", "stream_type"
        )
        var writeIndex = startIndex
        // Estimated serialized size of the pending batch, starting with its brackets
        var batchBytes = 2

        fun flush(batch: JSONArray) {
            if (batch.length() == 0) return
            val bytes = batch.toString().toByteArray(Charsets.UTF_8)
            cache.writePage(
                providerScope,
                LIVE_SECTION,
                writeIndex,
                Base64.encodeToString(bytes, Base64.NO_WRAP),
                updatedAt
            )
            writeIndex += batch.length()
            clearJsonArray(batch)
            batchBytes = 2
        }

        for (catIndex in 0 until categories.length()) {
            ensureRequestActive(requestId)
            val categoryId = categories.optJSONObject(catIndex)
                ?.optString("category_id").orEmpty()
            if (categoryId.isBlank()) continue

            val batch = JSONArray()
            batchBytes = 2
            try {
                withPlayerApiReader(
                    server, username, password, "get_live_streams", requestId, "enrich-live-$categoryId",
                    params = mapOf("category_id" to categoryId)
                ) { reader ->
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return@withPlayerApiReader }
                    reader.beginArray()
                    while (reader.hasNext()) {
                        ensureRequestActive(requestId)
                        val row = readAllowlistedObject(reader, allowedFields)
                            ?: continue
                        val id = row.optString("stream_id").trim()
                        // The id is claimed in seenStreamIds before any size check; sharing this
                        // set with the caller keeps streams already in the cache from being
                        // appended again.
                        if (id.isBlank() || !seenStreamIds.add(id)) continue

                        val rowBytes = row.toString().toByteArray(Charsets.UTF_8).size
                        // A row that cannot fit a page even alone (row plus the two brackets over
                        // 48000) is dropped, though its stream_id is already marked seen, so later
                        // categories skip it too.
                        if (rowBytes + 2 > 48000) continue

                        // Count the comma the row adds when the batch is serialized.
                        val projected = rowBytes + if (batch.length() > 0) 1 else 0
                        // A row is only flushed ahead of when the batch is non-empty, so a single
                        // row near the 48000 limit still gets its own page. Example: batchBytes
                        // 47000 and a 1500-byte row projects 48501, so the 199 or fewer rows
                        // before it are written first.
                        if (batch.length() > 0 &&
                            (batch.length() >= 200 ||
                                batchBytes + projected > 48000)
                        ) {
                            flush(batch)
                        }
                        batch.put(row)
                        // The comma is counted only from the second row on, matching projected
                        // above; a fresh batch of one 100-byte row holds 2 + 100 = 102.
                        batchBytes += rowBytes + if (batch.length() > 1) 1 else 0
                    }
                    reader.endArray()
                }
                // Any rows left in the batch are written when the category ends, so no page holds
                // streams from two categories.
                flush(batch)
            } catch (error: Exception) {
                // A failed category leaves the categories already merged in place.
            }

            deliverCatalogProgress(
                requestId, LIVE_SECTION, writeIndex, maxOf(writeIndex, 1), writeIndex,
                fraction = (catIndex + 1) * 0.55 / categories.length() + 0.3
            )
        }

        return writeIndex
    }

}
