package tv.pelvara

import android.util.JsonReader
import android.util.JsonWriter
import android.util.Log
import android.util.Xml
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Programme guide built from a service's XMLTV file: downloaded in the
 * background, trimmed to a window around now, cached on disk and searched
 * locally.
 */
class XmltvGuide(
    private val client: OkHttpClient,
    /** Where downloaded guides are cached. */
    private val cacheDir: File,
    /** True while something is playing; refreshes wait for it. */
    private val playbackActive: () -> Boolean = { false },
) {
    enum class Status { READY, LOADING, UNAVAILABLE }

    class Lookup(
        val status: Status,
        val listings: JSONObject?,
        /** Download progress while LOADING: bytes received so far. */
        val downloaded: Long = 0,
        /** Total download size in bytes, or -1 when the server hid it. */
        val downloadSize: Long = -1,
    )

    private class Programme(
        val start: Long,
        val stop: Long,
        val title: String,
        val description: String,
    ) {
        /** Folded title, computed once for searching. */
        @Volatile var folded: String? = null
    }

    private class Service {
        // null until a guide is loaded; `programmes[channel]` is sorted by
        // start time.
        @Volatile var programmes: Map<String, List<Programme>>? = null
        @Volatile var fetchedAt: Long = 0
        /**
         * Zero means no retry block.
         */
        @Volatile var unavailableUntil: Long = 0
        /** Download progress for the loading banner. */
        @Volatile var downloaded: Long = 0
        /**
         * -1 when the response did not state a length.
         */
        @Volatile var downloadSize: Long = -1
        /** True while `programmes` holds a partially downloaded guide, so
         *  lookups can report LOADING instead of READY and get asked again
         *  until the guide is complete. */
        @Volatile var partial: Boolean = false
        /**
         * Set by compareAndSet before a load is queued and cleared when it finishes, so each
         * service has at most one load pending.
         */
        val loading = AtomicBoolean(false)
    }

    /** Thrown inside a refresh download when something starts playing. */
    private class PausedForPlayback : IOException("paused while something plays")

    private val services = ConcurrentHashMap<String, Service>()
    // A single thread, so loads for all services run one after another.
    private val loader = Executors.newSingleThreadExecutor()
    @Volatile private var lastAsked: Pair<String, HttpUrl>? = null

    /**
     * Restarts a refresh that waited for playback, for the service asked
     * about last.
     */
    fun onPlaybackEnded() {
        // Only the service asked about most recently is restarted.
        val (key, url) = lastAsked ?: return
        ensureLoading(key, url)
    }

    // The deferral is capped: once the guide is older than PLAYBACK_DEFER_LIMIT_MS, about 20 h, it
    // refreshes even during playback.
    private fun waitForPlayback(service: Service): Boolean =
        playbackActive() &&
            System.currentTimeMillis() - service.fetchedAt < PLAYBACK_DEFER_LIMIT_MS

    /**
     * Listings for one EPG id: up to [EARLIER_LISTINGS] recently finished
     * programmes, then the one on now and the upcoming ones, [limit] in all
     * from now on. Starts loading the guide when it is missing or stale.
     */
    fun lookup(serviceKey: String, guideUrl: HttpUrl, epgChannelId: String, limit: Int): Lookup {
        val service = ensureLoading(serviceKey, guideUrl)
        val now = System.currentTimeMillis()
        val programmes = service.programmes
            ?: return if (now < service.unavailableUntil) {
                Lookup(Status.UNAVAILABLE, null)
            } else {
                Lookup(
                    Status.LOADING,
                    null,
                    service.downloaded,
                    service.downloadSize,
                )
            }

        val nowSeconds = now / 1000
        val cutoff = nowSeconds - EARLIEST_SHOWN_S
        // Keys are trimmed and lowercased the same way parse stores channel ids, so a lookup
        // matches regardless of case.
        val list = programmes[epgChannelId.trim().lowercase()].orEmpty()
            .filter { it.stop > cutoff }
        // The NOW programme is the first one that has not finished; the
        // earlier window leads up to it and the upcoming window follows.
        val nowIndex = list.indexOfFirst { it.stop > nowSeconds }.let {
            // When every programme has finished, the index points past the end, so only the
            // earlier window is returned.
            if (it < 0) list.size else it
        }
        // For example, with nowIndex 15, EARLIER_LISTINGS 12 and limit 5, entries 3 through 19 are
        // returned: 12 earlier ones, then 5 from now on. Both ends are clamped to the list.
        val from = nowIndex - EARLIER_LISTINGS
        val until = nowIndex + limit
        val programmesJson = JSONArray()
        list.subList(max(0, from), min(list.size, until)).forEach { p ->
            programmesJson.put(
                JSONObject()
                    .put("title", encode(p.title))
                    .put("description", encode(p.description))
                    .put("start_timestamp", p.start)
                    .put("stop_timestamp", p.stop),
            )
        }
        // A partial guide is served but reported as LOADING, so the caller asks again and picks up
        // the rest.
        return if (service.partial) {
            Lookup(
                Status.LOADING,
                JSONObject().put("epg_listings", programmesJson),
                service.downloaded,
                service.downloadSize,
            )
        } else {
            Lookup(Status.READY, JSONObject().put("epg_listings", programmesJson))
        }
    }

    /**
     * Programmes of one channel that END at or before [beforeSeconds] but
     * still inside the shown window; at most the last 40 of them.
     */
    fun earlier(serviceKey: String, epgChannelId: String, beforeSeconds: Long): List<JSONObject> {
        val service = services[serviceKey] ?: return emptyList()
        val programmes = service.programmes ?: return emptyList()
        val nowSeconds = System.currentTimeMillis() / 1000
        val cutoff = nowSeconds - EARLIEST_SHOWN_S
        val list = programmes[epgChannelId.trim().lowercase()] ?: return emptyList()
        // The window runs from EARLIEST_SHOWN_S ago up to `beforeSeconds`, and the list is already
        // sorted by start.
        return list
            .filter { it.stop > cutoff && it.stop <= beforeSeconds }
            .takeLast(40)
            .map { p ->
                JSONObject()
                    .put("title", encode(p.title))
                    .put("description", encode(p.description))
                    .put("start_timestamp", p.start)
                    .put("stop_timestamp", p.stop)
            }
    }

    private fun ensureLoading(serviceKey: String, guideUrl: HttpUrl): Service {
        lastAsked = serviceKey to guideUrl
        val service = services.getOrPut(serviceKey) { Service() }

        val now = System.currentTimeMillis()
        val programmes = service.programmes
        // A guide counts as stale when none is loaded yet or the last fetch is older than
        // REFRESH_MS. The playback deferral below applies only when an old guide exists, so a
        // first load always starts even while something plays.
        val stale = programmes == null || now - service.fetchedAt > REFRESH_MS
        // Don't start a refresh while something plays.
        if (stale && programmes != null && waitForPlayback(service)) return service
        if (stale && now >= service.unavailableUntil &&
            service.loading.compareAndSet(false, true)
        ) {
            loader.execute {
                // The guide survives restarts: restore it before touching the
                // network.
                val restored = programmes == null && restore(service, serviceKey)
                if (restored) service.programmes?.let { prepareSearch(it) }
                // Stop after restoring when the saved copy is still within REFRESH_MS, or when
                // playback lets a refresh wait. Either way `loading` must be cleared here, because
                // download's finally block is not reached.
                if (restored &&
                    (System.currentTimeMillis() - service.fetchedAt <= REFRESH_MS ||
                        waitForPlayback(service))
                ) {
                    service.loading.set(false)
                    return@execute
                }
                download(service, serviceKey, guideUrl)
            }
        }
        return service
    }

    /** One programme hit by [search]. */
    class Found(
        val channel: String,
        val start: Long,
        val stop: Long,
        val title: String,
    )

    class SearchResult(
        val status: Status,
        val found: List<Found>,
        /** Download progress while LOADING: bytes received so far. */
        val downloaded: Long = 0,
        /** Total download size in bytes, or -1 when the server hid it. */
        val downloadSize: Long = -1,
    )

    /**
     * Programmes whose title contains every query word (accent-folded),
     * still on the air or airing later, ranked earliest-first.
     * Guide still downloading? LOADING, and the command is asked again.
     */
    fun search(serviceKey: String, guideUrl: HttpUrl, query: String, limit: Int): SearchResult {
        val service = ensureLoading(serviceKey, guideUrl)
        val programmes = service.programmes
            ?: return if (System.currentTimeMillis() < service.unavailableUntil) {
                SearchResult(Status.UNAVAILABLE, emptyList())
            } else {
                SearchResult(
                    Status.LOADING,
                    emptyList(),
                    service.downloaded,
                    service.downloadSize,
                )
            }
        val words = foldForSearch(query).split(' ').filter { it.isNotEmpty() }
        /**
         * A query made only of separators matches nothing, and it returns READY even while the
         * guide is partial.
         */
        if (words.isEmpty()) return SearchResult(Status.READY, emptyList())

        val nowSeconds = System.currentTimeMillis() / 1000

        // Scan every loaded programme. Folded titles are cached, so the
        // scan itself is a handful of string compares.
        val t0 = System.currentTimeMillis()
        val found = ArrayList<Found>()
        for ((channel, list) in programmes) {
            for (p in list) {
                // Programmes that have already ended are never returned.
                if (p.stop <= nowSeconds) continue
                // Titles published mid-download have no fold yet, so they are folded here on first
                // use.
                val folded = p.folded ?: foldForSearch(p.title)
                    .also { p.folded = it }
                if (words.all { folded.contains(it) }) {
                    found += Found(channel, p.start, p.stop, p.title)
                }
            }
        }
        found.sortWith(compareBy<Found> { it.start }.thenBy { it.title })
        Log.i(TAG, "Guide search: ${found.size} programmes in " +
                "${System.currentTimeMillis() - t0} ms")
        val status = if (service.partial) Status.LOADING else Status.READY
        return SearchResult(
            status,
            found.take(limit),
            service.downloaded,
            service.downloadSize,
        )
    }

    /** Compute folded titles for the whole guide once, so searches don't
     *  have to. */
    private fun prepareSearch(programmes: Map<String, List<Programme>>) {
        val t0 = System.currentTimeMillis()
        // Titles repeat heavily (daily reruns), so fold each distinct title
        // only once.
        val foldsByTitle = HashMap<String, String>()
        for (list in programmes.values) list.forEach { p ->
            if (p.folded == null) {
                // Equal titles share one folded string.
                p.folded = foldsByTitle.getOrPut(p.title) {
                    foldForSearch(p.title)
                }
            }
        }
        Log.i(TAG, "Guide search ready: ${foldsByTitle.size} titles in " +
                "${System.currentTimeMillis() - t0} ms")
    }

    // Lowercase, accents stripped, runs of other characters collapsed to
    // single spaces.
    private fun foldForSearch(text: String): String {
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
        val out = StringBuilder(decomposed.length)
        var separated = false
        for (c in decomposed) {
            // NFD splits accented letters into a base letter plus combining marks, and the marks
            // are dropped here. For example, "Café!" folds to "cafe".
            if (Character.getType(c) == Character.NON_SPACING_MARK.toInt()) continue
            if (c.isLetterOrDigit()) {
                // The space goes before the next letter, so the result never starts or ends with a
                // space.
                if (separated && out.isNotEmpty()) out.append(' ')
                separated = false
                out.append(c.lowercaseChar())
            } else {
                separated = true
            }
        }
        return out.toString()
    }

    fun release() {
        // Queued loads are discarded, and the running one is interrupted.
        loader.shutdownNow()
    }

    private fun encode(value: String): String =
        android.util.Base64.encodeToString(
            value.toByteArray(Charsets.UTF_8),
            android.util.Base64.NO_WRAP,
        )

    private fun cacheFile(serviceKey: String): File {
        // The first 12 digest bytes give a 24-character hex name, for example xmltv-<24 hex>.json.
        // The cache file name therefore does not depend on the characters in the service key.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(serviceKey.toByteArray())
            .take(12)
            .joinToString("") { "%02x".format(it) }
        return File(cacheDir, "xmltv-$key.json")
    }

    private fun restore(service: Service, serviceKey: String): Boolean {
        val file = cacheFile(serviceKey)
        if (!file.isFile) return false
        if (System.currentTimeMillis() - file.lastModified() > MAX_SAVED_AGE_MS ||
            file.length() < 16
        ) {
            file.delete()
            return false
        }
        return try {
            val programmes = HashMap<String, MutableList<Programme>>()
            JsonReader(file.bufferedReader()).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    val key = reader.nextName()
                    val list = ArrayList<Programme>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        reader.beginArray()
                        val start = reader.nextLong()
                        val stop = reader.nextLong()
                        val title = reader.nextString()
                        val description = reader.nextString()
                        reader.endArray()
                        list.add(Programme(start, stop, title, description))
                    }
                    reader.endArray()
                    programmes[key] = list
                }
                reader.endObject()
            }
            service.programmes = programmes
            // The file's modification time stands in for the fetch time, so a restored guide goes
            // stale on the same schedule as a downloaded one.
            service.fetchedAt = file.lastModified()
            Log.i(
                TAG,
                "XMLTV guide restored: ${programmes.size} channels, saved " +
                    "${(System.currentTimeMillis() - file.lastModified()) / 60000} min ago",
            )
            true
        } catch (e: Exception) {
            // Any parse error in the cache deletes it, so the next load downloads again.
            file.delete()
            false
        }
    }

    private fun save(serviceKey: String, programmes: Map<String, List<Programme>>) {
        val file = cacheFile(serviceKey)
        // The cache is written to a side file and then renamed, so restore never reads a
        // half-written file. If the rename fails, the side file is removed.
        val tmp = File(file.path + ".part")
        try {
            JsonWriter(tmp.bufferedWriter()).use { writer ->
                writer.beginObject()
                for ((key, list) in programmes) {
                    writer.name(key).beginArray()
                    for (p in list) {
                        writer.beginArray()
                            .value(p.start).value(p.stop)
                            .value(p.title).value(p.description)
                            .endArray()
                    }
                    writer.endArray()
                }
                writer.endObject()
            }
            if (!tmp.renameTo(file)) tmp.delete()
        } catch (e: Exception) {
            tmp.delete()
        }
    }

    private fun download(service: Service, serviceKey: String, guideUrl: HttpUrl) {
        val started = System.currentTimeMillis()
        try {
            client.newCall(
                Request.Builder().url(guideUrl)
                    .header("User-Agent", "Mozilla/5.0 PelvaraTV-Android/0.2")
                    .header("Accept", "application/xml, text/xml, */*")
                    .get().build(),
            ).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("empty response")
                service.downloaded = 0
                // contentLength() is -1 when the length is unknown.
                service.downloadSize = body.contentLength()
                // Only a first load publishes partial results. A refresh keeps serving the old
                // complete guide until the new one has been fully parsed.
                val fresh = service.programmes == null
                // Counts bytes for the progress banner, and stops a refresh
                // once something starts playing.
                val counted = ByteCountingInputStream(body.byteStream(), { soFar ->
                    service.downloaded = soFar
                    // Throwing from the byte callback aborts the parse mid-stream. The exception
                    // reaches the PausedForPlayback handler, and the old guide is left untouched.
                    if (!fresh && waitForPlayback(service)) throw PausedForPlayback()
                })
                val (programmes, parsed) = parse(counted, started / 1000) { partial ->
                    // Publish the in-progress parse so the first EPG
                    // request can be served from it while the rest
                    // downloads.
                    if (fresh) {
                        service.partial = true
                        service.programmes = partial
                    }
                }
                // A guide with nothing inside the kept window is treated as a failure, so it is
                // retried later instead of being cached.
                if (parsed == 0) throw IOException("guide has no programmes around now")
                service.programmes = programmes
                service.partial = false
                service.fetchedAt = System.currentTimeMillis()
                service.unavailableUntil = 0
                // Keep a local copy so a restart can skip the download.
                save(serviceKey, programmes)
                Log.i(
                    TAG,
                    "XMLTV guide loaded: ${programmes.size} channels, " +
                        "$parsed programmes in ${System.currentTimeMillis() - started} ms",
                )
                prepareSearch(programmes)
            }
        } catch (paused: PausedForPlayback) {
            // The old guide stays; onPlaybackEnded starts the refresh again.
            Log.i(TAG, "XMLTV guide refresh paused: something is playing")
        } catch (e: Exception) {
            // A failed first load drops its half-built guide so lookups fall back to LOADING or
            // UNAVAILABLE. A failed refresh keeps the old guide, and lookups still serve it
            // because UNAVAILABLE is reported only when nothing is loaded.
            if (service.partial) {
                service.programmes = null
                service.partial = false
            }
            // Blocks new attempts for RETRY_MS, which is 10 min. ensureLoading checks
            // unavailableUntil before it queues another download.
            service.unavailableUntil = System.currentTimeMillis() + RETRY_MS
            Log.i(TAG, "XMLTV guide unavailable (${e.javaClass.simpleName}: ${e.message})" +
                "; not asked for again for ${RETRY_MS / 60000} min")
        } finally {
            service.loading.set(false)
        }
    }

    /**
     * Streaming scan of the XMLTV file, keeping programmes that end after
     * [KEEP_BEFORE_S] before now and start before [KEEP_AFTER_S] after it.
     * EPG time attributes are `YYYYMMDDHHMMSS` with a UTC offset, converted
     * to UTC epoch seconds. [onPartial] receives the programmes parsed so far
     * at a throttled rate, so the guide is usable mid-download.
     */
    private fun parse(
        input: InputStream,
        nowSeconds: Long,
        onPartial: (Map<String, List<Programme>>) -> Unit,
    ): Pair<Map<String, List<Programme>>, Int> {
        var lastPublish = System.currentTimeMillis()
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        val minStop = nowSeconds - KEEP_BEFORE_S
        val maxStart = nowSeconds + KEEP_AFTER_S
        val out = HashMap<String, MutableList<Programme>>()
        var total = 0
        var publishedAt = 0
        var sawTv = false

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "tv" -> sawTv = true
                    "programme" -> {
                        val channel = parser.getAttributeValue(null, "channel")
                            ?.trim()
                            ?.lowercase()
                            .orEmpty()
                        val start = parseTime(parser.getAttributeValue(null, "start"))
                        val stop = parseTime(parser.getAttributeValue(null, "stop"))
                        var title = ""
                        var description = ""
                        // This loop consumes the events up to this programme's end tag. The outer
                        // `parser.next()` then moves past it.
                        while (!(event == XmlPullParser.END_TAG &&
                                parser.name == "programme") &&
                            event != XmlPullParser.END_DOCUMENT
                        ) {
                            event = parser.next()
                            if (event == XmlPullParser.START_TAG) {
                                when (parser.name) {
                                    "title" -> if (title.isEmpty()) {
                                        // Only the first title and the first desc are kept,
                                        // truncated to 200 and 400 characters.
                                        title = parser.nextText().trim().take(200)
                                    }
                                    "desc" -> if (description.isEmpty()) {
                                        description = parser.nextText().trim().take(400)
                                    }
                                }
                            }
                        }
                        // Entries are dropped if they lack a channel or title, or have a time that
                        // parseTime rejected (0). Entries with stop not after start, or lying
                        // outside the kept window, are dropped too. Once MAX_PROGRAMMES is
                        // reached, later programmes are dropped as well.
                        if (channel.isNotEmpty() && title.isNotEmpty() &&
                            start > 0 && stop > start &&
                            stop > minStop && start < maxStart &&
                            total < MAX_PROGRAMMES
                        ) {
                            out.getOrPut(channel) { ArrayList() }.add(
                                Programme(start, stop, title, description),
                            )
                            total++
                            // Publish a sorted copy of what is parsed so
                            // far, at most every PARTIAL_EVERY_MS.
                            if (total - publishedAt >= 2000 &&
                                System.currentTimeMillis() - lastPublish >= PARTIAL_EVERY_MS
                            ) {
                                // `out` keeps growing on this thread, so readers are handed sorted
                                // copies rather than the live lists.
                                onPartial(out.mapValues { (_, list) -> list.sortedBy { it.start } })
                                lastPublish = System.currentTimeMillis()
                                publishedAt = total
                            }
                        }
                    }
                }
            }
            event = parser.next()
        }
        // A successful response without a <tv> element is rejected instead of being cached as an
        // empty guide.
        if (!sawTv) throw IOException("response is not an XMLTV guide")
        return out.mapValues { (_, list) -> list.sortedBy { it.start } } to total
    }

    /** XMLTV date time -> epoch seconds, or 0 when unparseable. */
    private fun parseTime(value: String?): Long {
        val s = value?.trim().orEmpty()
        // An unreadable time returns 0, which the `start > 0` check in parse then rejects.
        if (s.length < 14 || !s.substring(0, 14).all { it.isDigit() }) return 0
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(
                s.substring(0, 4).toInt(),
                s.substring(4, 6).toInt() - 1,
                s.substring(6, 8).toInt(),
                s.substring(8, 10).toInt(),
                s.substring(10, 12).toInt(),
                s.substring(12, 14).toInt(),
            )
        }
        // The 14 digits are first read as if they were UTC. Without an offset suffix the value
        // stays UTC.
        var epoch = calendar.timeInMillis / 1000
        // Optional `+HHMM` / `-HHMM` suffix: the listing's UTC offset.
        Regex("([+-])(\\d{2}):?(\\d{2})").find(s, 14)?.let { m ->
            val offset = m.groupValues[2].toLong() * 3600 +
                m.groupValues[3].toLong() * 60
            // A positive offset means local time is ahead of UTC, so it is subtracted. For
            // example, 12:00:00 +0200 becomes 10:00:00 UTC, and 12:00:00 -0130 becomes 13:30:00
            // UTC.
            epoch -= if (m.groupValues[1] == "+") offset else -offset
        }
        return epoch
    }

    private companion object {
        const val TAG = "PelvaraGuide"
        // How much XMLTV is kept in memory around now.
        const val KEEP_BEFORE_S = 6 * 3600L
        /**
         * The kept window runs from 6 h before the fetch to 36 h after it. Listings never show
         * programmes that ended more than EARLIEST_SHOWN_S ago.
         */
        const val KEEP_AFTER_S = 36 * 3600L
        // Programmes that ended longer ago than this are not shown.
        const val EARLIEST_SHOWN_S = 4 * 3600L
        const val EARLIER_LISTINGS = 12
        const val REFRESH_MS = 6 * 60 * 60 * 1000L
        const val RETRY_MS = 10 * 60 * 1000L
        const val MAX_PROGRAMMES = 400_000
        const val PARTIAL_EVERY_MS = 8_000L
        const val MAX_SAVED_AGE_MS = 24 * 60 * 60 * 1000L
        // Refreshes defer this long if something keeps playing; a guide
        // older than this is refreshed even during playback.
        const val PLAYBACK_DEFER_LIMIT_MS = 20 * 60 * 60 * 1000L
    }
}
