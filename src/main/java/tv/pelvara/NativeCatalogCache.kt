/*
 * Keeps an on-device SQLite cache of provider catalog rows and of whole catalog pages. Rows go in
 * through writePage or writePageBulk. Each row is written to cache_rows and mirrored into the
 * cache_search full-text table, whose docid equals the row's rowid. Paged reads, search, windows,
 * counts and neighbour lookups filter rows by two sets of hidden categories and by hidden items.
 * The hidden items resolve to rowids, which are cached per write generation. Writes are serialized
 * on one lock, and each transactional write bumps that generation so the cached hidden rowids are
 * recomputed.
 */
package tv.pelvara

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import android.os.StatFs
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * The database file opens lazily through the database property. Its first use runs onCreate or
 * onUpgrade, then every read and write goes through that one handle.
 */
class NativeCatalogCache(context: Context) : SQLiteOpenHelper(
    context,
    "pelvara_catalog.db",
    null,
    DATABASE_VERSION,
) {
    /**
     * Serializes every writer and every WAL checkpoint. Reads never take it and run directly on
     * the shared handle.
     */
    private val writeLock = Any()
    /**
     * Opened on first access, which is when schema creation or migration happens, so no method
     * needs an explicit open call.
     */
    private val database: SQLiteDatabase by lazy { writableDatabase }
    /**
     * Write-ahead logging lets reads proceed while a write transaction is open, and
     * synchronous=NORMAL reduces fsyncs per commit. Both are set before any table is touched.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.enableWriteAheadLogging()
        db.execSQL("PRAGMA synchronous=NORMAL")
    }

    /**
     * Builds the schema for the current DATABASE_VERSION directly, so none of the onUpgrade steps
     * run on a new install.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE cache_rows (
                provider_id TEXT NOT NULL,
                dataset TEXT NOT NULL,
                row_index INTEGER NOT NULL,
                payload TEXT NOT NULL,
                updated_at INTEGER NOT NULL,
                item_number TEXT,
                category_key TEXT,
                PRIMARY KEY(provider_id, dataset, row_index)
            )
            """.trimIndent(),
        )
        // Serves freshness, which takes COUNT and MAX(updated_at) for one provider and dataset.
        db.execSQL("CREATE INDEX cache_freshness ON cache_rows(provider_id, dataset, updated_at)")
        db.execSQL(CREATE_ITEM_NUMBER_INDEX)
        db.execSQL(CREATE_CATEGORY_INDEX)
        // On a new table none of the sort columns exist yet, so all three are added here, and the
        // sort indexes on the next line can then reference them.
        addSortColumns(db)
        for (index in CREATE_SORT_INDEXES) db.execSQL(index)
        // Full-text mirror of cache_rows. RowWriter, deleteDataset and the other delete paths keep
        // its docids equal to cache_rows rowids.
        createSearchIndex(db, "cache_search")
        // Whole catalog pages are kept per scope, section, page and schema version. They are
        // separate from the row cache and only the catalog page methods touch them.
        db.execSQL(
            """
            CREATE TABLE cache_pages (
                provider_scope TEXT NOT NULL,
                section TEXT NOT NULL,
                page_index INTEGER NOT NULL,
                schema_version INTEGER NOT NULL,
                payload TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                expires_at INTEGER NOT NULL,
                PRIMARY KEY(provider_scope, section, page_index, schema_version)
            )
            """.trimIndent(),
        )
    }

    /**
     * The steps run in version order and are cumulative, so a version 2 database receives all
     * five. The order matters: the version 5 and 6 backfills read cache_search by docid = rowid,
     * which only holds after the version 4 rekey.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) createSearchIndex(db, "cache_search")
        // Rebuilds cache_search so that each docid equals the matching cache_rows rowid.
        if (oldVersion < 4) rekeySearchIndex(db)
        if (oldVersion < 5) addItemNumberColumn(db)
        if (oldVersion < 6) addCategoryKeyColumn(db)
        if (oldVersion < 7) addSortColumns(db)
    }

    private fun addSortColumns(db: SQLiteDatabase) {
        // Column 1 of the table_info result is the column name.
        val columns = db.rawQuery("PRAGMA table_info(cache_rows)", null).use { table ->
            buildSet { while (table.moveToNext()) add(table.getString(1)) }
        }
        if ("sort_title" !in columns) db.execSQL("ALTER TABLE cache_rows ADD COLUMN sort_title TEXT")
        if ("sort_year" !in columns) db.execSQL("ALTER TABLE cache_rows ADD COLUMN sort_year INTEGER")
        if ("sort_added" !in columns) db.execSQL("ALTER TABLE cache_rows ADD COLUMN sort_added INTEGER")
    }

    // Creates any missing sort index; returns the build time in ms, or 0 when all exist.
    fun ensureSortIndexes(): Long = synchronized(writeLock) {
        // Counts which of the three named indexes exist. Any number short of all three triggers
        // the CREATE IF NOT EXISTS statements, which skip the ones already present.
        val present = database.rawQuery(
            "SELECT COUNT(*) FROM sqlite_master WHERE type='index' AND name IN ('cache_sort_title','cache_sort_year','cache_sort_added')",
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
        // A return of 0 means nothing was built.
        if (present == CREATE_SORT_INDEXES.size) return@synchronized 0L
        // The elapsed time is raised to at least 1 ms so that a fast build still returns non-zero
        // and cannot be mistaken for the "all exist" result.
        val started = System.currentTimeMillis()
        for (index in CREATE_SORT_INDEXES) database.execSQL(index)
        (System.currentTimeMillis() - started).coerceAtLeast(1L)
    }

    // Whether the first row of the dataset carries sort keys.
    fun hasSortKeys(providerId: String, dataset: String): Boolean {
        // Only the row with the lowest row_index is inspected. The result is false when the
        // dataset has no rows or when that row's sort_title is NULL.
        validateScope(providerId, dataset)
        return database.rawQuery(
            "SELECT sort_title IS NOT NULL FROM cache_rows WHERE provider_id=? AND dataset=? ORDER BY row_index LIMIT 1",
            arrayOf(providerId, dataset),
        ).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) == 1 }
    }

    /**
     * Adds category_key and backfills it from the category column of cache_search, matching on
     * docid = rowid. Only movies, series and radio rows are filled; rows of other datasets keep
     * NULL until they are rewritten.
     */
    private fun addCategoryKeyColumn(db: SQLiteDatabase) {
        val started = System.currentTimeMillis()
        db.execSQL("ALTER TABLE cache_rows ADD COLUMN category_key TEXT")
        // A row without a search entry gets NULL from the subquery.
        db.execSQL(
            """
                 UPDATE cache_rows SET category_key =
                 (SELECT s.category FROM cache_search AS s WHERE s.docid = cache_rows.rowid)
               WHERE dataset IN ('movies', 'series', 'radio')
                """.trimIndent(),
        )
        db.execSQL(CREATE_CATEGORY_INDEX)
        Log.i("PelvaraCache", "category_key migration took ${System.currentTimeMillis() - started} ms")
    }

    /**
     * Only live and radio rows are backfilled; other datasets keep NULL until RowWriter rewrites
     * them.
     */
    private fun addItemNumberColumn(db: SQLiteDatabase) {
        // Backfills the column from the search index, which already holds the number.
        val started = System.currentTimeMillis()
        db.execSQL("ALTER TABLE cache_rows ADD COLUMN item_number TEXT")
        // Same docid = rowid correlation as the category backfill, which is why this step must run
        // after rekeySearchIndex.
        db.execSQL(
            """
                 UPDATE cache_rows SET item_number =
                 (SELECT s.item_number FROM cache_search AS s WHERE s.docid = cache_rows.rowid)
               WHERE dataset IN ('live', 'radio')
                """.trimIndent(),
        )
        db.execSQL(CREATE_ITEM_NUMBER_INDEX)
        Log.i("PelvaraCache", "item_number index migration took ${System.currentTimeMillis() - started} ms")
    }

    /**
     * Copies each search entry into a fresh FTS table keyed by the owning cache_rows rowid, then
     * swaps it in by drop and rename. Search entries with no matching row are dropped in the
     * process.
     */
    private fun rekeySearchIndex(db: SQLiteDatabase) {
        // Clears any leftover table of this name so that the build below starts empty.
        db.execSQL("DROP TABLE IF EXISTS cache_search_rekeyed")
        createSearchIndex(db, "cache_search_rekeyed")
        // row_index is stored as text in the FTS table, so it is cast before it is compared. GROUP
        // BY r.rowid keeps one entry per cache row even if several old entries matched it.
        db.execSQL(
            """
            INSERT INTO cache_search_rekeyed(docid,provider_id,dataset,row_index,title,item_number,category,payload)
               SELECT r.rowid, s.provider_id, s.dataset, s.row_index, s.title, s.item_number, s.category, s.payload
               FROM cache_search AS s CROSS JOIN cache_rows AS r
                 ON r.provider_id = s.provider_id AND r.dataset = s.dataset
                 AND r.row_index = CAST(s.row_index AS INTEGER)
               GROUP BY r.rowid
            """.trimIndent(),
        )
        // The old table is dropped only after the copy statement has finished, and the new one
        // then takes over its name.
        db.execSQL("DROP TABLE cache_search")
        db.execSQL("ALTER TABLE cache_search_rekeyed RENAME TO cache_search")
    }

    // Every write bumps this; the hidden-rows cache is valid only for the
    // generation it was computed at, so enrichment and clears can't leave
    // stale "what to hide" sets behind.
    private val rowsGeneration = AtomicLong()

    /**
     * Runs the block inside one transaction under writeLock and returns what the block returns. An
     * exception skips setTransactionSuccessful, so everything the block wrote is rolled back.
     */
    private fun <T> writeTransaction(block: (SQLiteDatabase) -> T): T = synchronized(writeLock) {
        database.beginTransaction()
        try {
            // The transaction is marked successful only after the block returns normally.
            block(database).also { database.setTransactionSuccessful() }
        } finally {
            database.endTransaction()
            // The generation is bumped in finally, so it changes even on rollback; any hidden
            // rowid set computed before is then treated as stale.
            rowsGeneration.incrementAndGet()
        }
    }

    // The search index is maintained manually, so deletes must remove both sides.
    private fun deleteDataset(db: SQLiteDatabase, providerId: String, dataset: String?): Int {
        // A null dataset widens the delete to every dataset of the provider. For example, clear(p,
        // null) removes live, movies and everything else under p.
        val (where, args) = if (dataset == null) {
            "provider_id=?" to arrayOf(providerId)
        } else {
            "provider_id=? AND dataset=?" to arrayOf(providerId, dataset)
        }
        // The search entries must be deleted first, because the subquery finds their docids
        // through cache_rows rows that the next line removes.
        db.execSQL(
            "DELETE FROM cache_search WHERE docid IN (SELECT rowid FROM cache_rows WHERE $where)",
            args,
        )
        return db.delete("cache_rows", where, args)
    }

    /**
     * Decodes a Base64 JSON array and upserts it at row indexes startIndex, startIndex+1 and so
     * on. The decoded input may be at most 256,000 bytes and 200 rows, and each serialized row at
     * most 16,384 bytes.
     */
    fun writePage(
        providerId: String,
        dataset: String,
        startIndex: Int,
        encodedRows: String,
        updatedAt: Long,
    ): JSONObject {
        validateScope(providerId, dataset)
        require(startIndex >= 0) { "startIndex must not be negative." }
        // Base64 input that cannot be decoded, or that does not decode to a JSON array, throws
        // here before any write starts.
        val bytes = Base64.decode(encodedRows, Base64.DEFAULT)
        // The byte limit applies to the decoded bytes, not to the Base64 text.
        require(bytes.size <= MAX_WRITE_BYTES) { "Cache write exceeded $MAX_WRITE_BYTES bytes." }
        val rows = JSONArray(String(bytes, StandardCharsets.UTF_8))
        require(rows.length() <= MAX_WRITE_ROWS) { "Cache write exceeded $MAX_WRITE_ROWS rows." }
        // Every row of the page goes into one transaction. An oversized row in the middle throws,
        // and the rows already written in this call are rolled back.
        writeTransaction {
            RowWriter(it).use { writer ->
                for (index in 0 until rows.length()) {
                    // An element that is not an object is stored as the empty JSONObject fallback,
                    // so every stored payload reads back as an object. Such rows get empty title,
                    // number and category.
                    val row = rows.optJSONObject(index) ?: JSONObject()
                    // The payload is re-serialized by JSONObject, so what is stored is that
                    // serialization rather than the caller's original text.
                    val payload = row.toString()
                    // Measured in UTF-8 bytes, so multi-byte characters count more than once.
                    require(payload.toByteArray(StandardCharsets.UTF_8).size <= MAX_ROW_BYTES) { "Cache row is oversized." }
                    // Title falls back from name to title, number from number to num, and category
                    // from group to category to category_id, each ending at the empty string.
                    writer.write(
                        providerId,
                        dataset,
                        startIndex + index,
                        payload,
                        updatedAt,
                        row.optString("name", row.optString("title", "")),
                        row.optString("number", row.optString("num", "")),
                        row.optString(
                            "group",
                            row.optString("category", row.optString("category_id", "")),
                        ),
                        sortKeysOf(dataset, row),
                    )
                }
            }
        }
        // written is the length of the input array; every element was stored, since elements that
        // are not objects become empty objects.
        return JSONObject().put("ok", true).put("written", rows.length()).put("schemaVersion", SCHEMA_VERSION)
    }

    /**
     * Takes an already parsed array and applies none of writePage's byte or row limits. Elements
     * that are not objects are skipped, yet their index positions are still used up.
     */
    fun writePageBulk(providerId: String, dataset: String, startIndex: Int, rows: JSONArray, updatedAt: Long): Int {
        validateScope(providerId, dataset)
        if (rows.length() == 0) return 0
        writeTransaction {
            RowWriter(it).use { writer ->
                for (index in 0 until rows.length()) {
                    // A skipped element writes nothing at startIndex + index. A row already stored
                    // at that index from an earlier write stays unchanged.
                    val row = rows.optJSONObject(index) ?: continue
                    val payload = row.toString()
                    writer.write(
                        providerId,
                        dataset,
                        startIndex + index,
                        payload,
                        updatedAt,
                        row.optString("name", row.optString("title", "")),
                        row.optString("num", row.optString("number", "")),
                        row.optString("group_name", row.optString("group", row.optString("category", row.optString("category_id", "")))),
                        sortKeysOf(dataset, row),
                    )
                }
            }
        }
        // The returned count is the length of the input array, skipped elements included.
        return rows.length()
    }

    /**
     * Dataset name mapped to category keys that are excluded from every read of that dataset for
     * all providers. It is replaced wholesale by setHiddenCategories.
     */
    @Volatile private var hiddenCategories: Map<String, List<String>> = emptyMap()
    /**
     * When false, windowQuery lets a user who opens a hidden category directly still see its rows.
     */
    private var hiddenStrict = true

    /**
     * User-chosen categories to hide per dataset. userHiddenClause applies them to category_key.
     */
    @Volatile private var userHiddenCategories: Map<String, List<String>> = emptyMap()
    /**
     * User-chosen items to hide, as pairs of id and title. findHiddenRowIds resolves them to
     * rowids per provider.
     */
    @Volatile private var userHiddenItems: Map<String, List<Pair<String, String>>> = emptyMap()
    /**
     * Cache key to a pair of the generation the result was computed at and the rowids found,
     * reused only while the generation is unchanged.
     */
    private val hiddenRowsCache = ConcurrentHashMap<String, Pair<Long, LongArray>>()

    /**
     * Accepts an object with optional live, movies and series arrays. A dataset missing from the
     * input ends up with no hidden categories, because the whole map is replaced.
     */
    fun setHiddenCategories(json: String): JSONObject {
        val data = JSONObject(json)
        // The strict flag defaults to true when absent.
        hiddenStrict = data.optBoolean("strict", true)
        hiddenCategories = buildMap {
            listOf("live", "movies", "series").forEach { dataset ->
                val array = data.optJSONArray(dataset) ?: return@forEach
                put(
                    dataset,
                    (0 until minOf(array.length(), MAX_HIDDEN_KEYS))
                        .map { array.optString(it) }
                        .filter { it.isNotEmpty() && it.length <= 256 }
                        .distinct(),
                )
            }
        }
        // Returns how many keys were kept after truncation, filtering and de-duplication.
        return JSONObject().put("ok", true).put("hidden", hiddenCategories.values.sumOf { it.size })
    }

    /**
     * Replaces both user-hidden maps from an object holding per-dataset categories and items. A
     * dataset section that is missing clears that dataset's user-hidden entries.
     */
    fun setUserHidden(json: String): JSONObject {
        val data = JSONObject(json)
        val cats = HashMap<String, List<String>>()
        val items = HashMap<String, List<Pair<String, String>>>()
        listOf("live", "movies", "series").forEach { dataset ->
            val section = data.optJSONObject(dataset) ?: return@forEach
            section.optJSONArray("categories")?.let { array ->
                cats[dataset] = (0 until minOf(array.length(), MAX_HIDDEN_KEYS))
                    .map { array.optString(it) }
                    .filter { it.isNotEmpty() && it.length <= 256 }
                    .distinct()
            }
            section.optJSONArray("items")?.let { array ->
                val list = ArrayList<Pair<String, String>>()
                // At most 2,000 items are read per dataset; the rest are ignored without error.
                for (i in 0 until minOf(array.length(), MAX_HIDDEN_ITEMS)) {
                    val item = array.optJSONObject(i) ?: continue
                    val id = item.optString("id").trim()
                    val title = item.optString("title").trim()
                    // The title may be empty; such items are later matched by a LIKE search on the
                    // payload instead of by the title index.
                    if (id.isNotEmpty() && id.length <= 64 && title.length <= 256) {
                        list.add(id to title)
                    }
                }
                items[dataset] = list
            }
        }
        // Each map is replaced by a single volatile write, so readers see either the old or the
        // new set of entries.
        userHiddenCategories = cats
        userHiddenItems = items
        // Clearing the cache and bumping the generation together ensure no read reuses rowids
        // resolved for the previous items.
        hiddenRowsCache.clear()
        rowsGeneration.incrementAndGet()
        return JSONObject()
            .put("ok", true)
            .put("categories", cats.values.sumOf { it.size })
            .put("items", items.values.sumOf { it.size })
    }

    // Category hiding is skipped for reads where the user has navigated into
    // the category itself (the user can always see what they opened).
    private fun userHiddenClause(
        providerId: String,
        dataset: String,
        args: MutableList<String>,
        withCategories: Boolean = true,
        keepRowIndex: Int? = null,
    ): String {
        // Builds an SQL fragment that starts with " AND", or returns empty when nothing is hidden.
        // Its placeholders come after any the caller has already added, which is why args is
        // appended rather than rebuilt.
        val clause = StringBuilder()
        val cats = if (withCategories) userHiddenCategories[dataset].orEmpty() else emptyList()
        val catArgs = ArrayList<String>()
        if (cats.isNotEmpty()) {
            catArgs.addAll(cats)
            // IFNULL makes a NULL category_key compare as the empty string, so rows with no
            // category stay visible. Hidden keys are never empty.
            clause.append(" AND IFNULL(category_key,'') NOT IN (${cats.joinToString(",") { "?" }})")
        }
        // Rowids are inlined as numbers instead of bound, so a large hidden set adds no bind
        // parameters.
        val rowIds = hiddenRowIds(providerId, dataset)
        if (rowIds.isNotEmpty()) {
            clause.append(" AND rowid NOT IN (${rowIds.joinToString(",")})")
        }
        // When nothing applies, args must not grow; otherwise the argument count would no longer
        // match the placeholders.
        if (clause.isEmpty()) return ""
        // The category arguments are added only now, after it is known that the clause will be
        // used.
        args.addAll(catArgs)
        // A keep index re-admits the pinned row; ids are in-process numbers, never user input.
        return if (keepRowIndex == null) clause.toString() else " AND (row_index=$keepRowIndex OR (1=1$clause))"
    }

    /**
     * Shared empty result, so the paths that hide nothing do not allocate.
     */
    private val emptyRows = LongArray(0)

    // Any lookup failure degrades to "hide nothing".
    private fun hiddenRowIds(providerId: String, dataset: String): LongArray = try {
        findHiddenRowIds(providerId, dataset)
    } catch (ex: Exception) {
        Log.w("PelvaraCache", "hidden rows lookup failed (${ex.javaClass.simpleName})")
        emptyRows
    }

    /**
     * Resolves the user-hidden items of one dataset to cache_rows rowids for one provider. Each
     * match found through the search index or LIKE must also have its payload id field equal the
     * hidden id exactly.
     */
    private fun findHiddenRowIds(providerId: String, dataset: String): LongArray {
        val items = userHiddenItems[dataset].orEmpty()
        if (items.isEmpty()) return emptyRows
        val generation = rowsGeneration.get()
        // The NUL separator keeps pairs such as ("a", "bc") and ("ab", "c") from sharing a key.
        val cacheKey = "$providerId\u0000$dataset"
        // A cached result is reused only if no write has happened since it was computed.
        hiddenRowsCache[cacheKey]?.let { (cachedAt, ids) -> if (cachedAt == generation) return ids }
        // Series rows are identified by series_id, every other dataset by stream_id.
        val idField = if (dataset == "series") "series_id" else "stream_id"
        val ids = LinkedHashSet<Long>()
        for ((hiddenId, hiddenTitle) in items) {
            // The title is split into letter and digit tokens, at most 6. For example, "The
            // Big-Show 2" becomes title:the* title:big* title:show* title:2*. FTS only narrows the
            // candidates; each hit is then confirmed by comparing the id field in its payload.
            val tokens = hiddenTitle.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }.take(6)
            if (tokens.isNotEmpty()) {
                database.rawQuery(
                    "SELECT docid, payload FROM cache_search WHERE cache_search MATCH ? AND provider_id=? AND dataset=? LIMIT $MAX_HIDDEN_ITEMS",
                    arrayOf(tokens.joinToString(" ") { "title:$it*" }, providerId, dataset),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        if (payloadId(cursor.getString(1), idField) == hiddenId) ids.add(cursor.getLong(0))
                    }
                }
            } else {
                // Used when the title yields no tokens, for example when it is empty or only
                // punctuation. The LIKE scans the provider's rows for the id anywhere in the
                // payload, and payloadId then keeps only exact id matches.
                database.rawQuery(
                    "SELECT rowid, payload FROM cache_rows WHERE provider_id=? AND dataset=? AND payload LIKE ?",
                    arrayOf(providerId, dataset, "%$hiddenId%"),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        if (payloadId(cursor.getString(1), idField) == hiddenId) ids.add(cursor.getLong(0))
                    }
                }
            }
        }
        val result = ids.toLongArray()
        // The result is cached only if no write happened while it was being computed. Otherwise it
        // is still returned but not stored, so a stale set is never cached.
        if (rowsGeneration.get() == generation) hiddenRowsCache[cacheKey] = generation to result
        return result
    }

    /**
     * Returns the trimmed field value, or an empty string when the payload is not a JSON object.
     * An empty string never equals a hidden id, since ids are never empty.
     */
    private fun payloadId(payload: String, field: String): String =
        try {
            JSONObject(payload).optString(field).trim()
        } catch (_: Exception) {
            ""
        }

    /**
     * Applies the provider-wide hidden categories to the given column. Callers pass category_key
     * for cache_rows and category for the search table.
     */
    private fun hiddenClause(dataset: String, column: String, args: MutableList<String>): String {
        val categories = hiddenCategories[dataset].orEmpty()
        if (categories.isEmpty()) return ""
        args.addAll(categories)
        return " AND IFNULL($column,'') NOT IN (${categories.joinToString(",") { "?" }})"
    }

    /**
     * Returns rows with row_index >= offset in index order, skipping hidden ones. nextOffset is
     * one past the last row returned, so gaps left by hidden rows are stepped over on the next
     * call.
     */
    fun readPage(providerId: String, dataset: String, offset: Int, limit: Int): JSONObject {
        validateScope(providerId, dataset)
        require(offset >= 0) { "offset must not be negative." }
        // For example, a limit of 0 becomes 1 and a limit of 5,000 becomes 2,000.
        val boundedLimit = limit.coerceIn(1, MAX_READ_ROWS)
        val rows = JSONArray()
        // The size starts at 2 for the array brackets, and each row adds its UTF-8 length plus 1
        // for a separator. After rows of 100 and 200 bytes it is 2 + 101 + 201 = 304.
        var size = 2
        var next = offset
        val args = arrayListOf<String>(providerId, dataset, offset.toString())
        // Placeholders appear in the SQL in the same order as the args: provider, dataset and
        // offset first, then the provider-wide hidden keys, then the user-hidden ones.
        val extra = hiddenClause(dataset, "category_key", args) + userHiddenClause(providerId, dataset, args)
        database.query(
            "cache_rows",
            arrayOf("payload", "row_index", "updated_at"),
            "provider_id=? AND dataset=? AND row_index>=?$extra",
            args.toTypedArray(),
            null,
            null,
            "row_index ASC",
            boundedLimit.toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val payload = cursor.getString(0)
                val payloadBytes = payload.toByteArray(StandardCharsets.UTF_8).size
                // A row that would push the total past 1,000,000 bytes ends the page. nextOffset
                // then points at that row, so the next read starts with it.
                val projectedSize = size + payloadBytes + 1
                if (projectedSize > MAX_READ_BYTES) break
                rows.put(JSONObject(payload))
                size = projectedSize
                // When no row is read, next stays at offset.
                next = cursor.getInt(1) + 1
            }
        }
        return JSONObject().put("ok", true).put("rows", rows).put("offset", offset).put("nextOffset", next).put("schemaVersion", SCHEMA_VERSION)
    }

    // Fills blank icon, EPG id and group on cached live rows from metadata keyed
    // by stream id; returns the number of rows rewritten.
    fun enrichLiveMetadata(providerId: String, metadata: Map<String, JSONObject>, updatedAt: Long): Int {
        // Both phases run inside one write transaction. All live rows of the provider are read and
        // changes are staged first; the rewrites happen only after the cursor is closed.
        validateScope(providerId, "live")
        if (metadata.isEmpty()) return 0
        return writeTransaction {
            // Pairs of row index and changed payload, collected so that RowWriter does not write
            // while the query cursor is still open.
            val staged = ArrayList<Pair<Int, JSONObject>>()
            database.query(
                "cache_rows",
                arrayOf("row_index", "payload"),
                "provider_id=? AND dataset=?",
                arrayOf(providerId, "live"),
                null,
                null,
                "row_index ASC",
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val rowIndex = cursor.getInt(0)
                    val row = JSONObject(cursor.getString(1))
                    val streamId = row.optString("stream_id").trim()
                    // Metadata is looked up by the trimmed stream_id; rows without a metadata
                    // entry are left as they are.
                    val imports = metadata[streamId] ?: continue
                    val iconUrl = imports.optString("stream_icon").trim()
                    val epgId = imports.optString("epg_channel_id").trim()
                    val group = imports.optString("group_name").trim()
                    var changed = false
                    // Enrichment only fills fields that are blank and never overwrites a value
                    // already in the row.
                    // A JSON null field counts as blank too, not as the text "null".
                    if (iconUrl.isNotBlank() && (row.isNull("stream_icon") || row.optString("stream_icon").isBlank())) {
                        row.put("stream_icon", iconUrl)
                        changed = true
                    }
                    if (epgId.isNotBlank() && (row.isNull("epg_channel_id") || row.optString("epg_channel_id").isBlank())) {
                        row.put("epg_channel_id", epgId)
                        changed = true
                    }
                    // Unlike the two checks above, this one tests only optString, so an explicit
                    // JSON null group_name is handled by what optString returns for it.
                    if (group.isNotBlank() && row.optString("group_name").isBlank()) {
                        row.put("group_name", group)
                        changed = true
                    }
                    // A row is rewritten only if at least one field was filled.
                    if (changed) staged.add(rowIndex to row)
                }
            }
            // RowWriter updates each existing row by its rowid and rebuilds that row's search
            // entry from the enriched payload.
            RowWriter(database).use { writer ->
                for ((rowIndex, row) in staged) {
                    writer.write(
                        providerId,
                        "live",
                        rowIndex,
                        row.toString(),
                        updatedAt,
                        row.optString("name", row.optString("title", "")),
                        row.optString("num", row.optString("number", "")),
                        row.optString("group_name", row.optString("group", row.optString("category", row.optString("category_id", "")))),
                    )
                }
            }
            // The count of rows rewritten is returned from the transaction.
            staged.size
        }
    }

    /**
     * Moves one dataset from the source provider id to the target id inside one transaction and
     * returns the number of rows the target then holds.
     */
    fun replaceDatasetFromScope(sourceProviderId: String, targetProviderId: String, dataset: String): JSONObject {
        validateScope(sourceProviderId, dataset)
        validateScope(targetProviderId, dataset)
        val result = writeTransaction {
            // The target's old rows and search entries go first, so the copy below cannot collide
            // with the primary key.
            deleteDataset(database, targetProviderId, dataset)
            // The copy carries every stored column, sort keys included; only provider_id is
            // replaced by the first bound argument.
            database.execSQL(
                """
                   INSERT INTO cache_rows(provider_id,dataset,row_index,payload,updated_at,item_number,category_key,sort_title,sort_year,sort_added)
                   SELECT ?, dataset, row_index, payload, updated_at, item_number, category_key, sort_title, sort_year, sort_added
                   FROM cache_rows
                   WHERE provider_id=? AND dataset=?
                   ORDER BY row_index ASC
                """.trimIndent(),
                arrayOf(targetProviderId, sourceProviderId, dataset),
            )
            // Copies each source search entry under the target row's new rowid. The target row is
            // found by joining on dataset and row_index, which is why the source rows must still
            // exist at this point.
            database.execSQL(
                """
                   INSERT INTO cache_search(docid,provider_id,dataset,row_index,title,item_number,category,payload)
                   SELECT t.rowid, ?, s.dataset, s.row_index, s.title, s.item_number, s.category, s.payload
                   FROM cache_rows AS src
                   CROSS JOIN cache_search AS s ON s.docid = src.rowid
                   CROSS JOIN cache_rows AS t
                     ON t.provider_id = ? AND t.dataset = src.dataset AND t.row_index = src.row_index
                   WHERE src.provider_id = ? AND src.dataset = ?
                """.trimIndent(),
                arrayOf(targetProviderId, targetProviderId, sourceProviderId, dataset),
            )
            // Counted before the source is deleted; the source delete does not affect the target's
            // count.
            val count = database.rawQuery(
                "SELECT COUNT(*) FROM cache_rows WHERE provider_id=? AND dataset=?",
                arrayOf(targetProviderId, dataset),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }
            // Deleting the source last completes the move. Any failure before this rolls back the
            // whole move.
            deleteDataset(database, sourceProviderId, dataset)
            JSONObject().put("ok", true).put("rowCount", count)
        }
        // Truncate the WAL once the transaction has committed.
        checkpoint()
        return result
    }

    /**
     * Truncates the WAL under writeLock. Any failure is ignored, since the checkpoint only
     * reclaims space and the committed data does not depend on it.
     */
    private fun checkpoint() {
        try {
            synchronized(writeLock) {
                database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
            }
        } catch (_: Exception) {
        }
    }

    // Probes each grid dataset's row count and one mid-table payload; reports
    // the first dataset found broken.
    fun health(providerId: String): JSONObject {
        // Validates only the provider id, because the datasets probed are fixed.
        if (providerId.isBlank() || providerId.length > 256) throw IllegalArgumentException("Invalid provider scope.")
        val datasets = JSONObject()
        var broken = ""
        for (dataset in listOf("live", "movies", "series")) {
            val entry = JSONObject()
            try {
                // Each dataset is probed in its own try block, so a failure in one is recorded
                // without stopping the others.
                val count = database.rawQuery(
                    "SELECT COUNT(*) FROM cache_rows WHERE provider_id=? AND dataset=?",
                    arrayOf(providerId, dataset),
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
                entry.put("rows", count)
                // An empty dataset gets only rows: 0 and no readable flag.
                if (count > 0) {
                    // Probe a row in the middle of the dataset.
                    val readable = database.rawQuery(
                        "SELECT payload FROM cache_rows WHERE provider_id=? AND dataset=? ORDER BY row_index LIMIT 1 OFFSET ?",
                        arrayOf(providerId, dataset, (count / 2).toString()),
                    ).use { cursor -> cursor.moveToFirst() && JSONObject(cursor.getString(0)).length() > 0 }
                    // readable is false when the probed payload is the empty object, which is what
                    // writePage stores for elements that are not objects. For a count of 7 the
                    // probe reads offset 3, the fourth row.
                    entry.put("readable", readable)
                    // broken records only the first problem found, in the order live, movies,
                    // series.
                    if (!readable && broken.isEmpty()) broken = "$dataset unreadable"
                }
            } catch (ex: Exception) {
                // A payload that is not valid JSON lands here. The entry records only the
                // exception's class name.
                entry.put("error", ex.javaClass.simpleName)
                if (broken.isEmpty()) broken = "$dataset: ${ex.javaClass.simpleName}"
            }
            datasets.put(dataset, entry)
        }
        return JSONObject().put("ok", true).put("datasets", datasets).put("broken", broken)
    }

    // Free filesystem space, on-disk database + WAL size and cached row count.
    fun storage(context: Context): JSONObject {
        // Uses the same file name given to the SQLiteOpenHelper constructor. The WAL file sits
        // beside it with a -wal suffix.
        val dbFile = context.getDatabasePath("pelvara_catalog.db")
        val wal = File("${dbFile.path}-wal")
        // -1 signals that free space could not be read.
        val free = try {
            val dir = dbFile.parentFile?.path ?: dbFile.path
            StatFs(dir).availableBytes
        } catch (_: Exception) {
            -1L
        }
        // A failed count reports 0 rows rather than an error.
        val rows = try {
            database.rawQuery("SELECT COUNT(*) FROM cache_rows", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }
        } catch (_: Exception) {
            0L
        }
        // File.length returns 0 for a missing file, so a missing WAL file adds nothing to
        // databaseBytes.
        return JSONObject()
            .put("ok", true)
            .put("freeBytes", free)
            .put("databaseBytes", dbFile.length() + wal.length())
            .put("rows", rows)
    }

    // Maps channel numbers to stream ids, and stream ids to channel numbers,
    // in the cached live lineup.
    fun channelIdentity(scope: String, numbers: JSONArray, streamIds: JSONArray): JSONObject {
        // Values in both arrays are taken as strings. When no stream ids are requested, byStream
        // stays empty.
        validateScope(scope, "live")
        val wantedNumbers = HashSet<String>()
        for (i in 0 until numbers.length()) wantedNumbers.add(numbers.getString(i))
        val wantedStreams = HashSet<String>()
        for (i in 0 until streamIds.length()) wantedStreams.add(streamIds.getString(i))
        val byNumber = JSONObject()
        val byStream = JSONObject()
        // Without stream ids only numbers need resolving, so the item_number index avoids a full
        // scan.
        if (wantedStreams.isEmpty()) {
            // One indexed lookup per channel number.
            for (number in wantedNumbers) {
                val args = arrayOf(scope, "live", number)
                // When several rows share a number, the lowest row_index wins.
                database.query("cache_rows", arrayOf("payload"), "provider_id=? AND dataset=? AND item_number=?", args, null, null, "row_index ASC", "1").use { cursor ->
                    if (cursor.moveToFirst()) {
                        val streamId = JSONObject(cursor.getString(0)).optString("stream_id").trim()
                        if (streamId.isNotEmpty()) byNumber.put(number, streamId)
                    }
                }
            }
        } else {
            // One pass over all live rows.
            forEachLiveNumber(scope) { number, streamId ->
                if (wantedNumbers.contains(number) && !byNumber.has(number)) byNumber.put(number, streamId)
                // Rows arrive in row_index order and the has() checks keep the first match, so the
                // result agrees with the indexed path.
                if (wantedStreams.contains(streamId) && !byStream.has(streamId)) byStream.put(streamId, number)
            }
        }
        // stamp is the newest updated_at of the live dataset, or JSON null when it has no rows.
        val stamp = freshness(scope, "live").opt("updatedAt")
        return JSONObject().put("ok", true).put("stamp", stamp).put("byNumber", byNumber).put("byStream", byStream)
    }

    /**
     * Inline, so the block runs in the caller's context. Rows with an empty item_number or
     * stream_id are never passed to it.
     */
    private inline fun forEachLiveNumber(providerId: String, block: (number: String, streamId: String) -> Unit) {
        database.query(
            "cache_rows",
            arrayOf("item_number", "payload"),
            "provider_id=? AND dataset=?",
            arrayOf(providerId, "live"),
            null,
            null,
            "row_index ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A NULL item_number becomes the empty string and the row is then skipped.
                val number = cursor.getString(0).orEmpty()
                val streamId = JSONObject(cursor.getString(1)).optString("stream_id").trim()
                if (number.isNotEmpty() && streamId.isNotEmpty()) block(number, streamId)
            }
        }
    }

    /**
     * Returns the row count and the newest updated_at for one provider and dataset.
     */
    fun freshness(providerId: String, dataset: String): JSONObject {
        validateScope(providerId, dataset)
        // An aggregate without GROUP BY always yields one row, so moveToFirst needs no check. MAX
        // is NULL when the count is 0.
        return database.rawQuery(
            "SELECT COUNT(*), MAX(updated_at) FROM cache_rows WHERE provider_id=? AND dataset=?",
            arrayOf(providerId, dataset),
        ).use { cursor ->
            cursor.moveToFirst()
            JSONObject()
                .put("ok", true)
                .put("rowCount", cursor.getLong(0))
                .put("updatedAt", if (cursor.isNull(1)) JSONObject.NULL else cursor.getLong(1))
                .put("schemaVersion", SCHEMA_VERSION)
        }
    }

    /**
     * Full-text search over the title, number and category columns. Only provider-wide hidden
     * categories are applied; user-hidden rows are not filtered here.
     */
    fun search(
        providerId: String,
        dataset: String,
        query: String,
        offset: Int,
        limit: Int,
    ): JSONObject {
        validateScope(providerId, dataset)
        require(offset >= 0) { "offset must not be negative." }
        // Lowercasing with ROOT matches the lowercase titles that RowWriter stores.
        val normalized = query.lowercase(Locale.ROOT)
        // Splitting on anything that is not a letter or digit turns "Star-Wars: 4" into star, wars
        // and 4. Only the first 8 tokens are kept.
        val tokens = normalized.split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotBlank).take(8)
        if (tokens.isEmpty()) {
            return JSONObject().put("ok", true).put("rows", JSONArray()).put("offset", offset).put("nextOffset", offset).put("hasMore", false)
        }
        // Each token becomes a quoted prefix term, and FTS4 joins space-separated terms with AND.
        // The example gives "star*" "wars*" "4*".
        val match = tokens.joinToString(" ") { token ->
            "\"${token.replace("\"", "\"\"")}*\""
        }
        val boundedLimit = limit.coerceIn(1, MAX_READ_ROWS)
        val rows = JSONArray()
        // The match argument comes first because MATCH is the first placeholder in the WHERE
        // clause.
        val args = arrayListOf(match, providerId, dataset)
        // The search table stores the category under the column name category, not category_key.
        val extra = hiddenClause(dataset, "category", args)
        // Asks for one row past the page so that hasMore can be decided without a second query.
        database.query(
            "cache_search",
            arrayOf("payload"),
            "cache_search MATCH ? AND provider_id=? AND dataset=?$extra",
            args.toTypedArray(),
            null,
            null,
            "row_index ASC",
            (offset + boundedLimit + 1).toString(),
        ).use { cursor ->
            var index = 0
            while (cursor.moveToNext()) {
                // Offset rows are skipped in code, since the query has no OFFSET clause.
                if (index++ < offset) continue
                if (rows.length() >= boundedLimit) break
                rows.put(JSONObject(cursor.getString(0)))
            }
            // index is incremented before the break, so an extra row makes it exceed offset plus
            // rows returned. With offset 0, limit 2 and three matches, index ends at 3 > 2 and
            // hasMore is true; with two matches it ends at 2 and hasMore is false.
            val hasMore = (index > offset + rows.length())
            return JSONObject()
                .put("ok", true)
                .put("rows", rows)
                .put("offset", offset)
                .put("nextOffset", offset + rows.length())
                .put("hasMore", hasMore)
                .put("schemaVersion", SCHEMA_VERSION)
        }
    }

    // If the query fails while user-hidden categories or items apply to the
    // dataset, retry once without the user-hidden clauses.
    fun window(
        providerId: String,
        dataset: String,
        categoryKey: String,
        query: String,
        offset: Int,
        limit: Int,
        order: String = "",
    ): JSONObject = try {
        // A failure is rethrown unless the dataset has user-hidden entries. Only SQLException
        // triggers the retry.
        windowQuery(providerId, dataset, categoryKey, query, offset, limit, order, applyUserHidden = true)
    } catch (ex: SQLException) {
        // With nothing user-hidden, the retry would run the same query, so the original error is
        // rethrown.
        if (userHiddenCategories[dataset].isNullOrEmpty() && userHiddenItems[dataset].isNullOrEmpty()) throw ex
        Log.w("PelvaraCache", "window with hidden items failed (${ex.javaClass.simpleName}); read without them")
        windowQuery(providerId, dataset, categoryKey, query, offset, limit, order, applyUserHidden = false)
    }

    // Paged grid read with category, recent and search filters; movies and
    // series can be ordered by title, year or date added.
    private fun windowQuery(
        providerId: String,
        dataset: String,
        categoryKey: String,
        query: String,
        offset: Int,
        limit: Int,
        order: String,
        applyUserHidden: Boolean,
    ): JSONObject {
        // Counts the matching rows first and then reads one page, so the caller gets total,
        // nextOffset and hasMore. Movies and series may be ordered by title, year or date added.
        validateScope(providerId, dataset)
        require(offset >= 0) { "offset must not be negative." }
        require(categoryKey.length <= 256) { "Invalid category." }
        // A page is capped at 200 rows here, tighter than readPage's 2,000.
        val boundedLimit = limit.coerceIn(1, MAX_WINDOW_ROWS)
        val normalized = query.lowercase(Locale.ROOT)
        val tokens = normalized.split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotBlank).take(8)
        val where = StringBuilder("provider_id=? AND dataset=?")
        val args = arrayListOf(providerId, dataset)
        // The recent pseudo-category filters by date added instead of by category key.
        val recent = categoryKey == RECENT_CATEGORY
        // The cutoff is in epoch seconds, now minus 30 × 86,400 = 2,592,000 seconds.
        if (recent) {
            where.append(" AND sort_added>=?")
            args += ((System.currentTimeMillis() / 1000) - RECENT_DAYS * 86_400).toString()
        } else if (categoryKey.isNotEmpty()) {
            where.append(" AND category_key=?")
            args += categoryKey
        }
        // The match is a subquery on docid, which works because search docids equal cache_rows
        // rowids.
        if (tokens.isNotEmpty()) {
            where.append(" AND rowid IN (SELECT docid FROM cache_search WHERE cache_search MATCH ?)")
            // For these three datasets the terms are limited to the title column, as in
            // title:star*. Other datasets use quoted prefix terms across every indexed column.
            val titleScoped = dataset == "movies" || dataset == "series" || dataset == "live"
            args += tokens.joinToString(" ") {
                if (titleScoped) "title:$it*" else "\"${it.replace("\"", "\"\"")}*\""
            }
        }
        // Outside strict mode, opening a hidden category still shows its rows.
        val skipHiddenHere = !hiddenStrict && categoryKey.isNotEmpty() && categoryKey in (hiddenCategories[dataset] ?: emptyList())
        // Provider-wide hidden categories apply unless the exception just above holds.
        if (!skipHiddenHere) {
            where.append(hiddenClause(dataset, "category_key", args))
        }
        // User-hidden entries are not applied while searching, and not on the fallback retry from
        // window.
        if (tokens.isEmpty() && applyUserHidden) {
            // Opening a category the user hid turns off only the category part; hidden items
            // inside it stay hidden.
            val pinnedHere = if (categoryKey.isNotEmpty()) {
                userHiddenCategories[dataset].orEmpty().contains(categoryKey)
            } else {
                false
            }
            where.append(userHiddenClause(providerId, dataset, args, withCategories = !pinnedHere))
        }
        val argsArray = args.toTypedArray()
        // The count uses the same WHERE and arguments as the page query, so total and the page
        // agree.
        val total = database.rawQuery("SELECT COUNT(*) FROM cache_rows WHERE $where", argsArray).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
        // Live, radio and the other datasets always keep provider order; sorting applies only to
        // movies and series.
        val orderBy = when {
            dataset != "movies" && dataset != "series" -> "row_index ASC"
            order == "title" -> "sort_title ASC, row_index ASC"
            // Year sorts newest first and breaks ties by title.
            order == "year" -> "sort_year DESC, sort_title ASC"
            // Recent defaults to newest added first unless title or year was requested.
            recent || order == "added" -> "sort_added DESC, row_index ASC"
            else -> "row_index ASC"
        }
        val rows = JSONArray()
        // An offset at or past the total skips the page query and returns no rows.
        if (offset < total) {
            database.rawQuery(
                "SELECT payload FROM cache_rows WHERE $where ORDER BY $orderBy LIMIT $boundedLimit OFFSET $offset",
                argsArray,
            ).use { cursor ->
                var size = 2
                while (cursor.moveToNext()) {
                    val payload = cursor.getString(0)
                    // The same byte budget as readPage. nextOffset counts only the rows returned,
                    // so a page cut short by size resumes at the first row not sent.
                    val projected = size + payload.toByteArray(StandardCharsets.UTF_8).size + 1
                    if (projected > MAX_READ_BYTES) break
                    rows.put(JSONObject(payload))
                    size = projected
                }
            }
        }
        return JSONObject()
            .put("ok", true)
            .put("rows", rows)
            .put("total", total)
            .put("offset", offset)
            .put("nextOffset", offset + rows.length())
            .put("hasMore", offset + rows.length() < total)
            .put("schemaVersion", SCHEMA_VERSION)
    }

    /**
     * Returns pairs of category key and row count, with NULL keys counted under the empty string.
     */
    fun categoryCounts(providerId: String, dataset: String): JSONObject {
        validateScope(providerId, dataset)
        val categories = JSONArray()
        val args = arrayListOf(providerId, dataset)
        // withCategories is false, so user-hidden categories still get a count, while user-hidden
        // items are excluded from every count.
        val extra = hiddenClause(dataset, "category_key", args) + userHiddenClause(providerId, dataset, args, withCategories = false)
        // GROUP BY 1 groups on the first selected expression, the IFNULL form, so NULL and empty
        // keys are merged.
        val sql = "SELECT IFNULL(category_key, ''), COUNT(*) FROM cache_rows WHERE provider_id=? AND dataset=?$extra GROUP BY 1"
        database.rawQuery(sql, args.toTypedArray()).use { cursor ->
            while (cursor.moveToNext()) {
                categories.put(JSONArray().put(cursor.getString(0)).put(cursor.getInt(1)))
            }
        }
        val result = JSONObject().put("ok", true).put("categories", categories).put("schemaVersion", SCHEMA_VERSION)
        // Only movies and series report a recent count, because only they are ordered by date
        // added in windowQuery.
        if (dataset == "movies" || dataset == "series") {
            // This second query uses its own args list, and only provider-wide hidden categories
            // apply to it.
            val args = arrayListOf(providerId, dataset, ((System.currentTimeMillis() / 1000) - RECENT_DAYS * 86_400).toString())
            val extra = hiddenClause(dataset, "category_key", args)
            database.rawQuery(
                "SELECT COUNT(*) FROM cache_rows WHERE provider_id=? AND dataset=? AND sort_added>=?$extra",
                args.toTypedArray(),
            ).use { cursor -> result.put("recent", if (cursor.moveToFirst()) cursor.getInt(0) else 0) }
        }
        return result
    }

    /**
     * Finds the row carrying an item number and returns a run of rows around it in row_index
     * order.
     */
    fun neighbors(providerId: String, dataset: String, itemNumber: String, radius: Int): JSONObject {
        validateScope(providerId, dataset)
        // For example, a radius of 0 becomes 1 and a radius of 50 becomes 10.
        val boundedRadius = radius.coerceIn(1, 10)
        val normalized = itemNumber.trim()
        require(normalized.isNotEmpty() && normalized.length <= 64) { "Invalid item number." }
        // Probe uses the indexed item_number column.
        val probeArgs = arrayListOf(providerId, dataset, normalized)
        // The probe applies only provider-wide hidden categories, so a user-hidden item can still
        // be the centre.
        val probeExtra = hiddenClause(dataset, "category_key", probeArgs)
        // Several rows may share a number; the lowest row_index is used.
        val center: Int = database.query(
            "cache_rows",
            arrayOf("row_index"),
            "provider_id=? AND dataset=? AND item_number=?$probeExtra",
            probeArgs.toTypedArray(),
            null,
            null,
            "row_index ASC",
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else null }
            ?: return JSONObject().put("ok", true).put("rows", JSONArray()).put("center", JSONObject.NULL)
        // Near the start the window is clipped at 0. With center 3 and radius 5 it begins at 0 and
        // may return rows 0 to 10.
        val offset = max(0, center - boundedRadius)
        val rows = JSONArray()
        val args = arrayListOf(providerId, dataset, offset.toString())
        // keepRowIndex keeps the centre row in the window even when user hiding would exclude it.
        // Since hidden rows are skipped, the window can reach past center + radius.
        val extra = hiddenClause(dataset, "category_key", args) + userHiddenClause(providerId, dataset, args, keepRowIndex = center)
        // Reads at most 2 * radius + 1 rows from the window start.
        database.query(
            "cache_rows",
            arrayOf("payload", "row_index"),
            "provider_id=? AND dataset=? AND row_index>=?$extra",
            args.toTypedArray(),
            null,
            null,
            "row_index ASC",
            (boundedRadius * 2 + 1).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows.put(JSONObject(cursor.getString(0)))
            }
        }
        // startIndex is the row_index where the window starts, not the number of rows skipped.
        return JSONObject()
            .put("ok", true)
            .put("rows", rows)
            .put("center", center)
            .put("startIndex", offset)
            .put("schemaVersion", SCHEMA_VERSION)
    }

    // Deletes up to limit radio rows with their search entries, in batches of 500;
    // once none remain, clears the cached radio pages instead.
    fun deleteRadioRows(limit: Int): Int = writeTransaction {
        // Provider ids are taken from every dataset, and each is then searched for radio rows.
        val providers = ArrayList<String>()
        database.rawQuery("SELECT DISTINCT provider_id FROM cache_rows", null).use { cursor ->
            while (cursor.moveToNext()) providers.add(cursor.getString(0))
        }
        // Rowids are collected across providers until limit is reached. With a limit of 0 or less
        // nothing is collected, and the pages branch runs.
        val ids = ArrayList<Long>()
        for (provider in providers) {
            // Each later query asks only for the remaining quota, limit minus the ids already
            // found.
            if (ids.size >= limit) break
            database.rawQuery(
                "SELECT rowid FROM cache_rows WHERE provider_id=? AND dataset='radio' LIMIT ${limit - ids.size}",
                arrayOf(provider),
            ).use { cursor -> while (cursor.moveToNext()) ids.add(cursor.getLong(0)) }
        }
        // Cached radio pages are removed only in a call that finds no radio rows left.
        if (ids.isEmpty()) {
            database.delete("cache_pages", "section=?", arrayOf("radio"))
        } else {
            // Rowids are inlined as numbers in lists of at most 500. Search entries go first, as
            // in deleteDataset.
            ids.chunked(500).forEach { chunk ->
                val list = chunk.joinToString(",")
                database.execSQL("DELETE FROM cache_search WHERE docid IN ($list)")
                database.execSQL("DELETE FROM cache_rows WHERE rowid IN ($list)")
            }
        }
        ids.size
    }

    /**
     * Runs under writeLock so that no write transaction is open during VACUUM. Exceptions are not
     * caught and reach the caller.
     */
    fun compact() {
        // The checkpoint after VACUUM truncates the WAL that the rewrite produced.
        synchronized(writeLock) {
            // VACUUM rewrites the whole database.
            database.execSQL("VACUUM")
            database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { cursor -> cursor.moveToFirst() }
        }
    }

    /**
     * A null or blank dataset clears every dataset of the provider. The dataset is validated only
     * when one is given.
     */
    fun clear(providerId: String, dataset: String?): JSONObject {
        require(providerId.isNotBlank() && providerId.length <= 256) { "Invalid provider scope." }
        // A blank dataset is treated as no dataset, not rejected.
        if (!dataset.isNullOrBlank()) validateScope(providerId, dataset)
        // Returns the number of cache_rows rows deleted; search entries are not counted.
        val removed = writeTransaction {
            deleteDataset(database, providerId, dataset?.takeIf(String::isNotBlank))
        }
        // Only large deletes truncate the WAL.
        if (removed > 1000) checkpoint()
        return JSONObject()
            .put("ok", true)
            .put("removed", removed)
            .put("schemaVersion", SCHEMA_VERSION)
    }

    /**
     * Removes rows, search entries and catalog pages for every provider id that begins with the
     * scope.
     */
    fun removeProviderData(providerScope: String): JSONObject {
        // The scope must be p followed by 8 lowercase hex digits, so it contains no glob
        // metacharacters of its own.
        require(PROVIDER_SCOPE.matches(providerScope)) { "Invalid provider scope." }
        // The trailing star matches the scope itself and any id that extends it.
        val glob = "$providerScope*"
        // This repeats writeTransaction's pattern inline because catalog pages are deleted in the
        // same transaction.
        val removed = synchronized(writeLock) {
            database.beginTransaction()
            try {
                database.execSQL(
                    "DELETE FROM cache_search WHERE docid IN (SELECT rowid FROM cache_rows WHERE provider_id GLOB ?)",
                    arrayOf(glob),
                )
                // Catalog pages are deleted but not counted; removed reports only cache_rows rows.
                database.delete("cache_pages", "provider_scope GLOB ?", arrayOf(glob))
                val rows = database.delete("cache_rows", "provider_id GLOB ?", arrayOf(glob))
                database.setTransactionSuccessful()
                rows
            } finally {
                database.endTransaction()
                // The generation bump invalidates cached hidden rowids even if the transaction
                // rolled back.
                rowsGeneration.incrementAndGet()
            }
        }
        // Truncate the WAL after rows were removed.
        if (removed > 0) synchronized(writeLock) {
            database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { cursor -> cursor.moveToFirst() }
        }
        // Unlike checkpoint(), the checkpoint above lets a failure propagate to the caller.
        return JSONObject().put("ok", true).put("removed", removed)
    }

    /**
     * Stores one page as its decoded JSON text, replacing any page with the same scope, section,
     * page index and schema version.
     */
    fun writeCatalogPage(
        providerScope: String,
        section: String,
        pageIndex: Int,
        schemaVersion: Int,
        expiresAt: Long,
        encodedJson: String,
    ): JSONObject {
        validateCatalogPage(providerScope, section, pageIndex, schemaVersion)
        require(expiresAt >= 0) { "Invalid cache expiry." }
        // The limit applies to the decoded bytes, as in writePage.
        val bytes = Base64.decode(encodedJson, Base64.DEFAULT)
        require(bytes.size <= MAX_WRITE_BYTES) { "Cache page exceeded $MAX_WRITE_BYTES bytes." }
        val payload = String(bytes, StandardCharsets.UTF_8)
        // The array is parsed only to count its rows and reject text that is not a JSON array; the
        // stored payload is the decoded text itself.
        val rows = JSONArray(payload)
        require(rows.length() <= 250) { "Cache page exceeded 250 rows." }
        val now = System.currentTimeMillis()
        // created_at is in milliseconds. expires_at is stored as given and returned by reads, but
        // no read here compares it with the clock.
        val values = ContentValues().apply {
            put("provider_scope", providerScope)
            put("section", section)
            put("page_index", pageIndex)
            put("schema_version", schemaVersion)
            put("payload", payload)
            put("created_at", now)
            put("expires_at", expiresAt)
        }
        // CONFLICT_REPLACE replaces the row that has the same primary key.
        synchronized(writeLock) {
            database.insertWithOnConflict("cache_pages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        return JSONObject().put("ok", true)
    }

    /**
     * A missing page returns ok with no rows key, so callers must check for its presence.
     */
    fun readCatalogPage(providerScope: String, section: String, pageIndex: Int, schemaVersion: Int): JSONObject {
        validateCatalogPage(providerScope, section, pageIndex, schemaVersion)
        // The primary key is fully bound, so at most one row can match.
        database.query(
            "cache_pages",
            arrayOf("payload", "created_at", "expires_at"),
            "provider_scope=? AND section=? AND page_index=? AND schema_version=?",
            arrayOf(providerScope, section, pageIndex.toString(), schemaVersion.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return JSONObject().put("ok", true)
            // Expired pages are still returned; the caller decides what to do with expiresAt.
            return JSONObject()
                .put("ok", true)
                .put("rows", JSONArray(cursor.getString(0)))
                .put("createdAt", cursor.getLong(1))
                .put("expiresAt", cursor.getLong(2))
        }
    }

    /**
     * A blank scope deletes every catalog page; otherwise only exact scope matches are deleted,
     * unlike the glob in removeProviderData.
     */
    fun clearCatalog(providerScope: String): JSONObject {
        require(providerScope.length <= 256) { "Invalid provider scope." }
        val removed = synchronized(writeLock) {
            // SQLiteDatabase.delete with a null WHERE clause removes all rows and returns the
            // count deleted.
            if (providerScope.isBlank()) database.delete("cache_pages", null, null)
            else database.delete("cache_pages", "provider_scope=?", arrayOf(providerScope))
        }
        return JSONObject().put("ok", true).put("removed", removed)
    }

    /**
     * Page index must lie in 0..100,000 and schema version in 1..10,000. Section is limited to
     * live, movies and series.
     */
    private fun validateCatalogPage(providerScope: String, section: String, pageIndex: Int, schemaVersion: Int) {
        require(providerScope.isNotBlank() && providerScope.length <= 256) { "Invalid provider scope." }
        require(section in CATALOG_SECTIONS) { "Invalid catalog section." }
        require(pageIndex in 0..100_000) { "Invalid cache page metadata." }
        require(schemaVersion in 1..10_000) { "Invalid cache page metadata." }
    }

    /**
     * The provider id must be non-blank and at most 256 characters, and the dataset one of
     * DATASETS.
     */
    private fun validateScope(providerId: String, dataset: String) {
        require(providerId.isNotBlank() && providerId.length <= 256) { "Invalid provider scope." }
        require(dataset in DATASETS) { "Invalid cache dataset." }
    }

    /**
     * IF NOT EXISTS lets onUpgrade call this on a database that already has the table.
     */
    private fun createSearchIndex(db: SQLiteDatabase, table: String) {
        // Only title, item_number and category are tokenized for MATCH. The notindexed columns are
        // stored for equality filters and for returning the payload.
        db.execSQL(
            """
            CREATE VIRTUAL TABLE IF NOT EXISTS $table USING fts4(
                provider_id,
                dataset,
                row_index,
                title,
                item_number,
                category,
                payload,
                notindexed=provider_id,
                notindexed=dataset,
                notindexed=row_index,
                notindexed=payload
            )
            """.trimIndent(),
        )
    }

    /**
     * Wraps compiled statements that are reused for every row of one write. It must be closed, and
     * each caller wraps it in use inside a write transaction.
     */
    private class RowWriter(db: SQLiteDatabase) : AutoCloseable {
        /**
         * Finds an existing row by its primary key fields, so a rewrite keeps the same rowid and
         * docid.
         */
        private val findRow = db.compileStatement("SELECT rowid FROM cache_rows WHERE provider_id=? AND dataset=? AND row_index=?")
        private val updateRow = db.compileStatement(
            "UPDATE cache_rows SET payload=?, updated_at=?, item_number=?, category_key=?, sort_title=?, sort_year=?, sort_added=? WHERE rowid=?",
        )
        private val insertRow = db.compileStatement(
            "INSERT INTO cache_rows(provider_id,dataset,row_index,payload,updated_at,item_number,category_key,sort_title,sort_year,sort_added) VALUES (?,?,?,?,?,?,?,?,?,?)",
        )
        private val deleteSearch = db.compileStatement("DELETE FROM cache_search WHERE docid=?")
        private val insertSearch = db.compileStatement(
            "INSERT INTO cache_search(docid,provider_id,dataset,row_index,title,item_number,category,payload) VALUES (?,?,?,?,?,?,?,?)",
        )

        /**
         * Binds SQL NULL when there is no value; this is how rows written without sort keys get
         * NULL sort columns.
         */
        private fun SQLiteStatement.bindOptional(index: Int, value: String?) {
            if (value == null) bindNull(index) else bindString(index, value)
        }

        private fun SQLiteStatement.bindOptional(index: Int, value: Long?) {
            if (value == null) bindNull(index) else bindLong(index, value)
        }

        /**
         * Updates the row in place if it exists and inserts it otherwise, then replaces its search
         * entry under the same rowid. sort defaults to null, which writes NULL to all three sort
         * columns.
         */
        fun write(
            providerId: String,
            dataset: String,
            rowIndex: Int,
            payload: String,
            updatedAt: Long,
            title: String,
            itemNumber: String,
            category: String,
            sort: SortKeys? = null,
        ) {
            // All three bindings are set again on every call, so values from the previous row
            // never carry over.
            findRow.bindString(1, providerId)
            findRow.bindString(2, dataset)
            findRow.bindLong(3, rowIndex.toLong())
            // simpleQueryForLong throws SQLiteDoneException when no row matches, which marks the
            // insert case.
            val existingRow = try {
                findRow.simpleQueryForLong()
            } catch (_: SQLiteDoneException) {
                null
            }
            // rowId is the existing rowid on update or the new rowid from executeInsert, and it
            // becomes the search docid.
            val rowId = if (existingRow != null) {
                updateRow.bindString(1, payload)
                updateRow.bindLong(2, updatedAt)
                updateRow.bindString(3, itemNumber)
                updateRow.bindString(4, category)
                updateRow.bindOptional(5, sort?.title)
                updateRow.bindOptional(6, sort?.year)
                updateRow.bindOptional(7, sort?.added)
                updateRow.bindLong(8, existingRow)
                updateRow.executeUpdateDelete()
                existingRow
            } else {
                insertRow.bindString(1, providerId)
                insertRow.bindString(2, dataset)
                insertRow.bindLong(3, rowIndex.toLong())
                insertRow.bindString(4, payload)
                insertRow.bindLong(5, updatedAt)
                insertRow.bindString(6, itemNumber)
                insertRow.bindString(7, category)
                insertRow.bindOptional(8, sort?.title)
                insertRow.bindOptional(9, sort?.year)
                insertRow.bindOptional(10, sort?.added)
                insertRow.executeInsert()
            }
            // The old search entry is removed first, because an insert with an existing docid
            // would violate the uniqueness of docid.
            deleteSearch.bindLong(1, rowId)
            deleteSearch.executeUpdateDelete()
            // The search entry carries the same row_index, number, category and payload as the
            // row, so search can return the payload without a join.
            insertSearch.bindLong(1, rowId)
            insertSearch.bindString(2, providerId)
            insertSearch.bindString(3, dataset)
            insertSearch.bindLong(4, rowIndex.toLong())
            // The FTS4 simple tokenizer folds only ASCII capitals, so the title is stored in
            // lowercase, as queries are lowercased: "Élite" is then found by "élite".
            insertSearch.bindString(5, title.lowercase(Locale.ROOT))
            insertSearch.bindString(6, itemNumber)
            insertSearch.bindString(7, category)
            insertSearch.bindString(8, payload)
            insertSearch.executeInsert()
        }

        /**
         * Each compiled statement is released; the database handle is not closed, since it belongs
         * to the outer class.
         */
        override fun close() {
            findRow.close()
            updateRow.close()
            insertRow.close()
            deleteSearch.close()
            insertSearch.close()
        }
    }

    companion object {
        /**
         * Reported in responses as the payload format version; it is separate from
         * DATABASE_VERSION, which drives onUpgrade.
         */
        const val SCHEMA_VERSION = 1
        /**
         * Raising this runs onUpgrade with the old version; each new step must be guarded by its
         * own oldVersion check.
         */
        private const val DATABASE_VERSION = 7
        /**
         * Input caps, read budgets and page caps are grouped below; the read byte budget also
         * counts array brackets and separators.
         */
        private const val MAX_WRITE_BYTES = 256_000
        private const val MAX_READ_BYTES = 1_000_000
        private const val MAX_WRITE_ROWS = 200
        private const val MAX_READ_ROWS = 2_000
        private const val MAX_WINDOW_ROWS = 200
        private const val MAX_ROW_BYTES = 16_384
        /**
         * MAX_HIDDEN_KEYS caps categories per dataset. MAX_HIDDEN_ITEMS caps both the items per
         * dataset and the search hits per hidden item.
         */
        private const val MAX_HIDDEN_KEYS = 400
        private const val MAX_HIDDEN_ITEMS = 2000
        /**
         * Reserved category key that windowQuery reads as "added in the last RECENT_DAYS days"
         * instead of as a category.
         */
        const val RECENT_CATEGORY = "__recent__"
        private const val RECENT_DAYS = 30L
        /**
         * The column order in each index matches the WHERE and ORDER BY of windowQuery's sorted
         * reads.
         */
        private val CREATE_SORT_INDEXES = listOf(
            "CREATE INDEX IF NOT EXISTS cache_sort_title ON cache_rows(provider_id, dataset, sort_title, row_index)",
            "CREATE INDEX IF NOT EXISTS cache_sort_year ON cache_rows(provider_id, dataset, sort_year DESC, sort_title)",
            "CREATE INDEX IF NOT EXISTS cache_sort_added ON cache_rows(provider_id, dataset, sort_added DESC, row_index)",
        )
        private const val CREATE_ITEM_NUMBER_INDEX =
            "CREATE INDEX IF NOT EXISTS cache_item_number ON cache_rows(provider_id, dataset, item_number)"
        private const val CREATE_CATEGORY_INDEX =
            "CREATE INDEX IF NOT EXISTS cache_category ON cache_rows(provider_id, dataset, category_key, row_index)"
        /**
         * Used only by removeProviderData, whose glob relies on the scope having no wildcard
         * characters.
         */
        private val PROVIDER_SCOPE = Regex("^p[0-9a-f]{8}$")
        /**
         * Row datasets accepted by validateScope. Catalog pages accept only CATALOG_SECTIONS.
         */
        private val DATASETS = setOf("live", "radio", "movies", "series", "epg", "series_info")
        private val CATALOG_SECTIONS = setOf("live", "movies", "series")
    }
}
