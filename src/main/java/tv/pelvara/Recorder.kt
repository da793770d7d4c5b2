package tv.pelvara

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TeeDataSource
import androidx.media3.datasource.TransferListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stream recorder.
 *
 * Captures raw bytes via one of two sources:
 *
 *  - Tee: captures raw HTTP bytes from the provider stream as the player reads them.
 *  - Download: opens the stream URL directly, independent of the player, so recording doesn't need to match the channel playing.
 *
 * Both write the stream bytes to .ts files unchanged (no remux).
 *
 * Recordings are stored as a set of files in the disk-folder, oldest get deleted as necessary to keep the folder within a configured cap and the disk above a free-space floor; only actively-recording sessions and recordings kept forever are spared.
 */
class Recorder(private val context: Context, private val client: OkHttpClient) {

    interface Listener {
        /** Recording auto-stopped for a reason the user didn't initiate. */
        fun onRecordingStopped(id: String, reason: String)

        /** These recordings were deleted to make room. */
        fun onRecordingsPruned(titles: List<String>)

        /** A removable volume was mounted or removed. */
        fun onVolumeChanged(kind: String, present: Boolean)
    }

    var listener: Listener? = null

    private val preferences = context.getSharedPreferences("pelvara_recordings", Context.MODE_PRIVATE)

    /** A running recording session. */
    private class Active(val id: String, val playbackId: String?, val file: File, val meta: JSONObject) {
        val lock = Any()

        @Volatile
		var out: FileOutputStream? = null

        @Volatile
		var stopped = false

        @Volatile
		var bytes = 0L

        @Volatile
		var call: Call? = null

		/** Which part is being written. */
        @Volatile
		var part = 1

        @Volatile
		var partBytes = 0L
    }

	/** File of part [n]; the first part has no part suffix. */
    private fun partFile(dir: File, id: String, n: Int): File =
        File(dir, if (n <= 1) "$id.ts" else "$id.p$n.ts")

	/** All file parts of this recording in order. */
    private fun partsOf(dir: File, id: String): List<File> {
        val out = mutableListOf<File>()
        var n = 1
        // Parts are found by counting up from 1 until the first missing file. A gap in the
        // numbering hides every later part.
        while (true) {
            val f = partFile(dir, id, n)
            if (!f.isFile) break
            out += f
            n++
        }
        return out
    }

	/** Remove all parts. */
    private fun deleteParts(dir: File, id: String): Boolean {
        var removedAny = false
        for (f in partsOf(dir, id)) if (f.delete()) removedAny = true
        return removedAny
    }

    private val actives = ConcurrentHashMap<String, Active>()

    /** A volume. */
    data class Volume(val kind: String, val dir: File, val uuid: String?)

    private val storage = context.getSystemService(StorageManager::class.java)

    /**
     * Volumes currently recordable, internal first.
     *
     * A volume Android can't describe counts as internal; only the first internal directory is kept.
	 */
    fun volumes(): List<Volume> {
        val result = mutableListOf<Volume>()
        val dirs: List<File> = context.getExternalFilesDirs("Recordings").filterNotNull()
        for (dir in dirs) {
            val vol = runCatching { storage?.getStorageVolume(dir) }.getOrNull()
            // Skip volumes in any state but mounted; one without a known state is kept.
            val state = runCatching { vol?.state }.getOrNull()
            // The "mounted" comparison is against the StorageVolume state string, and a null state
            // means Android didn't report one.
            if (state != null && state != "mounted") continue
            val kind = if (vol == null || vol.isPrimary || !vol.isRemovable) "internal"
            else {
                val desc = runCatching { vol.getDescription(context) }.getOrDefault("")
                if (desc.contains("USB", ignoreCase = true)) "usb" else "sd"
            }
            // Only the first internal directory is kept; removable ones all are.
            if (kind == "internal" && result.any { it.kind == "internal" }) continue
            result += Volume(kind, dir, vol?.uuid)
        }
        // The app's private box is always there to fall back.
        if (result.none { it.kind == "internal" }) {
            result.add(0, Volume("internal", File(context.filesDir, "Recordings"), null))
        }
        // sortedBy is stable, so removable volumes keep the order Android returned them in.
        return result.sortedBy { if (it.kind == "internal") 0 else 1 }
    }

    /**
     * The chosen volume's dir.
     *
     * Falls back to internal when that's gone; never to a different removable volume.
     */
    fun folder(): File {
        val vols = volumes()
        val chosen = chosenKind()
        // If the chosen kind is missing, this falls back to internal. volumes always contains an
        // internal entry, so first can't throw.
        val resolved = vols.firstOrNull { it.kind == chosen } ?: vols.first { it.kind == "internal" }
        resolved.dir.mkdirs()
        return resolved.dir
    }

	/**
	 * The kind a new session should use. When none is chosen yet, it is derived from the older folder preference and saved; without that, internal.
	 */
    private fun chosenKind(): String {
        preferences.getString(VOLUME_KEY, null)?.let { return it }
        val legacy = preferences.getString(FOLDER_KEY, null) ?: return "internal"
        // The legacy path is matched by prefix against each volume's directory. A path under none
        // of them maps to internal.
        val kind = volumes().firstOrNull { legacy.startsWith(it.dir.path) }?.kind ?: "internal"
        preferences.edit().putString(VOLUME_KEY, kind).apply()
        return kind
    }

    /** Choose a volume by kind. Returns false on unknown kinds. */
    fun setVolume(kind: String): Boolean {
        if (kind !in setOf("internal", "sd", "usb")) return false
        preferences.edit().putString(VOLUME_KEY, kind).apply()
        return true
    }

	/** Every recordable directory, removable or not. */
    private fun allFolders(): List<File> {
        val boxes = volumes().map { it.dir } + File(context.filesDir, "Recordings")
        return boxes.distinctBy { it.absolutePath }.filter { it.isDirectory }
    }

	/** True for a .ts file directly inside a recordable directory. */
    fun isRecordingFile(file: File): Boolean {
        val dir = file.parentFile?.canonicalFile ?: return false
        if (!file.name.endsWith(".ts")) return false
        return allFolders().any { it.canonicalFile == dir }
    }

    private fun free(dir: File): Long = try { StatFs(dir.path).availableBytes } catch (_: Throwable) { 0L }
    private fun total(dir: File): Long = try { StatFs(dir.path).totalBytes } catch (_: Throwable) { 0L }

	/** Bytes held by the folder's .ts files right now. */
    fun usedBytes(dir: File = folder()): Long =
        dir.listFiles { f -> f.name.endsWith(".ts") }?.sumOf { it.length() } ?: 0L

    /**
     * The cap in force.
     *
     * Either unset (a default), "as much as fits", or exactly what the user picked.
     */
    fun capBytes(dir: File = folder()): Long {
        val saved = preferences.getLong(CAP_KEY, 0L)
        return when {
            // "As much as fits": free plus used, minus a reserve of 2% of the disk but at least MOST_RESERVE_MIN.
            saved == CAP_MOST -> {
                // For a 64 GB disk, 2% is 1.28 GB, so the 2 GB minimum applies. A recording can
                // then use everything except 2 GB.
                val reserve = maxOf(MOST_RESERVE_MIN, total(dir) / 50)
                (free(dir) + usedBytes(dir) - reserve).coerceAtLeast(0L)
            }
            // A choice the user made gets no second guesses.
            saved > 0 -> saved
            // Unset: half of free plus used, at most DEFAULT_CAP.
            else -> minOf(DEFAULT_CAP, (free(dir) + usedBytes(dir)) / 2)
        }
    }

    fun setCapBytes(bytes: Long) {
        // Any negative value means "as much as fits". This is stored as CAP_MOST, and 0 means
        // unset.
        preferences.edit().putLong(CAP_KEY, if (bytes < 0) CAP_MOST else bytes).apply()
    }

	/** Storage, volume and live recording state as JSON. */
    fun status(): JSONObject {
        val dir = folder()
        val vols = volumes()
        val here = vols.firstOrNull { it.dir.absolutePath == dir.absolutePath }
        val live = actives.values.filter { !it.stopped }
        val volumesJson = JSONArray()
        for (k in listOf("internal", "sd", "usb")) {
            val v = vols.firstOrNull { it.kind == k }
            volumesJson.put(
                JSONObject().put("kind", k).put("present", v != null)
                    .put("free", v?.let { free(it.dir) } ?: 0L)
                    .put("total", v?.let { total(it.dir) } ?: 0L),
            )
        }
        // capSet is also true for CAP_MOST, because Long.MAX_VALUE is above zero. capMost tells
        // the two apart.
        val out = JSONObject()
            .put("used", usedBytes(dir)).put("cap", capBytes(dir))
            .put("capSet", preferences.getLong(CAP_KEY, 0L) > 0L)
            // Read from the saved setting, not inferred from the cap size.
            .put("capMost", preferences.getLong(CAP_KEY, 0L) == CAP_MOST)
            .put("total", total(dir)).put("free", free(dir))
            .put("defaultCap", minOf(DEFAULT_CAP, (free(dir) + usedBytes(dir)) / 2))
            .put("removable", here?.kind != "internal")
            .put("volume", here?.kind ?: "internal")
            // What the next session would use, and the volumes offered.
			.put("chosenVolume", chosenKind()).put("volumes", volumesJson)
            .put("recording", live.firstOrNull()?.let { JSONObject(it.meta.toString()).put("bytes", it.bytes) } ?: JSONObject.NULL)
        return out.put("active", JSONArray(live.map { JSONObject(it.meta.toString()).put("bytes", it.bytes) }))
    }

	/**
	 * An index that survives the files.
	 *
	 * Metadata needed to list a recording (and its folder) so a folder missing at the moment is known and not mistaken for a deleted recording.
	 */
    private fun getIndexDir(): File = File(context.filesDir, "RecordingIndex").also { it.mkdirs() }

    private fun writeIndex(meta: JSONObject, folder: File) {
        val id = meta.optString("id")
        // Only well-formed ids get an index file, so the name can't point outside the index
        // directory.
        if (!ID.matches(id)) return
        val index = File(getIndexDir(), "$id.json")
        // A folder on no current volume keeps the kind already on record; failing that, it is detected from the path.
        val kind = volumes().firstOrNull { folder.absolutePath == it.dir.absolutePath }?.kind
            ?: index.takeIf { it.exists() }
                ?.let { runCatching { JSONObject(it.readText()).optString("volumeKind").ifBlank { null } }.getOrNull() }
            ?: volumeKindOf(folder.path)
        runCatching {
            index.writeText(
                JSONObject(meta.toString())
                    .put("folder", folder.absolutePath)
                    .put("volumeKind", kind)
                    .toString()
            )
        }
    }

	/** All readable recordings, newest first, plus indexed ones whose volume is missing. Includes the active recording with its current byte-count. Corrupt metadata is skipped. */
    fun list(): JSONArray {
        val byId = LinkedHashMap<String, JSONObject>()
        for (folder in allFolders()) {
            for (f in folder.listFiles { x -> x.name.endsWith(".json") } ?: continue) {
                try {
                    val m = JSONObject(f.readText())
                    val id = m.optString("id")
                    val parts = partsOf(folder, id)
                    if (parts.isEmpty()) continue
                    val firstPart = parts.first()
                    var sizeBytes = parts.sumOf { it.length() }
                    val active = actives[id]?.takeIf { !it.stopped }
                    // Not live and never ended: it was interrupted. Record that once in its metadata.
					if (active == null && m.optLong("endedAt") == 0L) {
                        m.put("endedAt", parts.last().lastModified()).put("endReason", "interrupted").put("bytes", sizeBytes)
                        runCatching { f.writeText(m.toString()) }
                    }
                    // Fill in a missing index entry; an index left behind without its recording gets culled below.
                    if (!File(getIndexDir(), "$id.json").isFile) writeIndex(m, folder)
                    // A live recording reports the bytes written so far.
					if (active != null) sizeBytes = active.bytes
                    // The first part is the identity; a record with several parts plays as one.
					byId[id] = m.put("bytes", sizeBytes).put("uri", Uri.fromFile(firstPart).toString())
                        .put("recording", active != null)
                } catch (_: Throwable) { /* partial/corrupt metadata: skip */ }
            }
        }
        // Index entries without a listed recording: deleted, or held on a volume not here now.
		val recordable = volumes().map { it.dir.absolutePath }.toSet() + File(context.filesDir, "Recordings").absolutePath
        getIndexDir().listFiles { x -> x.name.endsWith(".json") }?.forEach { f ->
            try {
                val m = JSONObject(f.readText())
                val id = m.optString("id")
                if (id !in byId) {
                    val folder = m.optString("folder")
					// An unplugged volume is not a deleted recording: it is shown as unavailable while the volume is out.
					if (folder.isNotBlank() && folder !in recordable)
						byId[id] = m.put("unavailable", true).put("uri", "")
					else
						f.delete()
                }
            } catch (_: Throwable) { /* partial/corrupt: skip */ }
        }
        return JSONArray(byId.values.sortedByDescending { it.optLong("startedAt") })
    }

    private fun newId(): String {
        // Unique among live sessions; not meant to be secret.
        while (true) {
            // The id is base-36 milliseconds plus one random base-36 character, which fits the ID
            // and PART_NAME patterns. The loop only guards against a clash with a live session.
            val candidate = "rec-" + System.currentTimeMillis().toString(36) + (0..35).random().toString(36)
            if (!actives.containsKey(candidate)) return candidate
        }
    }

	/**
	 * Create a session in the chosen folder after making room for it.
	 *
	 * The session is null, with an error result, when [MIN_FREE_TO_START] can't be made free.
	 */
    private fun begin(playbackId: String?, meta: JSONObject): Pair<Active?, JSONObject> {
        val folder = folder()
        if (!makeRoom(folder, MIN_FREE_TO_START)) {
            return null to JSONObject().put("ok", false).put("error", "full")
        }
        val id = newId()
        meta.put("id", id).put("startedAt", System.currentTimeMillis()).put("endedAt", 0)
        // Recordings default to being prunable unless the caller asked to keep them.
        if (!meta.has("keep")) meta.put("keep", "space")
        File(folder, "$id.json").writeText(meta.toString())
        writeIndex(meta, folder)
        return Active(id, playbackId, File(folder, "$id.ts"), meta).also { actives[id] = it } to
            JSONObject().put("ok", true).put("id", id)
    }

    /** Begin recording the channel that is playing. Refuses while another channel-playing session runs. */
    fun start(playbackId: String, meta: JSONObject): JSONObject {
        // Only one channel-playing session can run at a time. Sessions recording their own stream
        // don't count.
        if (actives.values.any { !it.stopped && it.playbackId != null }) {
            return JSONObject().put("ok", false).put("error", "busy")
        }
        val (a, result) = begin(playbackId, meta)
        if (a != null) Log.i(TAG, "recording ${a.id} started (the channel playing)")
        return result
    }

    /**
     * Record this URL on its own.
     *
     * For recordings started from a program rather than the channel playing. Only http(s) URLs with a host are accepted.
     */
    fun startStream(url: String, meta: JSONObject): JSONObject {
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        if (uri == null || (uri.scheme != "http" && uri.scheme != "https") || uri.host.isNullOrBlank()) {
            return JSONObject().put("ok", false).put("error", "badUrl")
        }
        val (a, result) = begin(null, meta.put("ownStream", true))
        if (a == null) return result
        Log.i(TAG, "recording ${a.id} started (its own stream)")
        Thread({ download(a, url) }, "PelvaraRecording-${a.id}").start()
        return result
    }

	/**
	 * Pull it again, where it left off.
	 *
	 * Reconnect instead of ending the file: a transport-level fault isn't the user meaning to stop. A source that delivers nothing new for 20 attempts in a row ends the session.
	 */
    private fun download(a: Active, url: String) {
        val buf = ByteArray(64 * 1024)
        // This counts consecutive attempts that added no bytes. Any progress resets it to zero.
        var dead = 0
        while (!a.stopped) {
            val before = a.bytes
            try {
                val request = Request.Builder().url(url)
                    .header("User-Agent", "Mozilla/5.0 PelvaraTV-Android/0.2")
                    .header("Accept", "video/mp2t, */*").build()
                val call = client.newCall(request)
                a.call = call
                call.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    (response.body?.byteStream() ?: throw IOException("no body")).use { input ->
                        while (!a.stopped) {
                            val n = input.read(buf)
                            if (n < 0) break
                            if (n > 0) write(a, buf, 0, n)
                        }
                    }
                }
                // ended cleanly: upstream closed the source.
                     } catch (e: Exception) {
                // Cancelling the call on stop surfaces here as an exception. It is not logged as a
                // fault.
                if (a.stopped) return
                Log.w(TAG, "recording ${a.id} stream: ${e.javaClass.simpleName}")
            }
            if (a.stopped) return
            dead = if (a.bytes > before) 0 else dead + 1
            if (dead >= 20) { stop(a.id, "error"); return }
            // After progress, the reconnect comes quickly at 300 ms; after a fruitless attempt the
            // wait is 3 s. Twenty dead attempts therefore take about a minute before the session
            // ends.
            try { Thread.sleep(if (dead == 0) 300L else 3000L) } catch (_: InterruptedException) { return }
        }
    }

    /**
     * End a session.
     *
     * Empty id means the channel-playing session.
     */
    fun stop(id: String = "", reason: String = "user"): JSONObject {
        // A blank id selects the first live session tied to playback.
        val a = if (id.isBlank()) actives.values.firstOrNull { !it.stopped && it.playbackId != null }
                else actives[id]
        if (a == null) return JSONObject().put("ok", true)
        // The stopped flag is set under the lock that write holds. Once stop returns, no further
        // bytes reach the file, and a second stop returns early.
        synchronized(a.lock) {
            if (a.stopped) return JSONObject().put("ok", true).put("id", a.id)
            a.stopped = true
            // Cancelling the call unblocks a download thread stuck in read, so it can see stopped
            // and exit.
            runCatching { a.call?.cancel() }
            runCatching { a.out?.close() }
        }
        actives.remove(a.id)
        // Measured from the files when they are there, else the bytes counted while writing.
		val dir = a.file.parentFile
        // When the first part is missing, which is the usual case after an eject, the files can't
        // be measured, so the in-memory count is used.
        val size = if (a.file.exists() && dir != null) partsOf(dir, a.id).sumOf { it.length() } else a.bytes
        a.meta.put("endedAt", System.currentTimeMillis()).put("bytes", size).put("endReason", reason)
        // After an eject the folder is gone, so no metadata is written there; the index still records the end.
		if (reason != "removed") runCatching { File(dir, "${a.id}.json").writeText(a.meta.toString()) }
        if (dir != null) writeIndex(a.meta, dir)
        Log.i(TAG, "recording ${a.id} stopped ($reason), ${size / (1024 * 1024)} MB")
        // A session that wrote nothing is deleted.
		if (size == 0L && reason != "removed") delete(a.id)
        if (reason != "user") listener?.onRecordingStopped(a.id, reason)
        return JSONObject().put("ok", true).put("id", a.id)
    }

    fun stopAll(reason: String) { for (id in actives.keys.toList()) stop(id, reason) }

	/** Delete a recording and its metadata. Refuses while it's being written to. */
    fun delete(id: String): Boolean {
        // The strict id pattern keeps the built file names inside the recording folders.
        if (!ID.matches(id)) return false   // never touches anything arbitrary
        actives[id]?.takeIf { !it.stopped }?.let { return false }
        var any = false
        for (folder in allFolders()) {
            if (deleteParts(folder, id)) any = true
            if (File(folder, "$id.json").delete()) any = true
        }
        // The index entry goes too.
		return File(getIndexDir(), "$id.json").delete() || any
    }

    /** Ends channel-playing sessions that belong to another playback; recordings from their own stream aren't touched. */
    fun onPlaybackChanged(playbackId: String?) {
        for (a in actives.values) {
            if (!a.stopped && a.playbackId != null && a.playbackId != playbackId) stop(a.id, "channelChanged")
        }
    }

    /**
     * Free space.
     *
     * Delete the oldest unprotected recordings as required. Actively-being-recorded and "keep forever" recordings are never touched. Returns whether [needFree] is now available.
	 */
    @Synchronized
    private fun makeRoom(dir: File, needFree: Long): Boolean {
        // Free space must cover needFree in full. The cap headroom needs only min(needFree,
        // MIN_FREE_TO_START), so the 500 MB keep threshold is also what the cap check asks for
        // during a session.
        fun enough(dir: File, needFree: Long): Boolean = free(dir) >= needFree &&
            capBytes(dir) - usedBytes(dir) >= minOf(needFree, MIN_FREE_TO_START)

		if (enough(dir, needFree))
			return true
        // Oldest first, of what has a file of its own to delete.
		val candidates = dir.listFiles { x -> x.name.endsWith(".json") }
            ?.mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() }
            ?.filter { meta ->
                val id = meta.optString("id")
                val live = actives[id]?.takeIf { !it.stopped }
                // Only recordings that have a first part are candidates. Metadata alone, or a
                // "forever" or live recording, is never pruned.
                meta.optString("keep", "space") != "forever" &&
                    (live == null && File(dir, "$id.ts").isFile)
            }
            ?.sortedBy { it.optLong("startedAt") } ?: emptyList()
        val pruned = mutableListOf<String>()
        for (meta in candidates) {
            // Deletion stops as soon as there is enough room, so only as many of the oldest
            // recordings as needed go.
            if (enough(dir, needFree)) break
            val id = meta.optString("id")
            deleteParts(dir, id)
            File(dir, "$id.json").delete()
            // Its index entry goes at once too.
			File(getIndexDir(), "$id.json").delete()
            pruned += meta.optString("title", id)
            Log.i(TAG, "recording $id deleted to make room")
        }
        if (pruned.isNotEmpty()) listener?.onRecordingsPruned(pruned)
        return enough(dir, needFree)
    }

    /** Append bytes to the session, going on in a new part file whenever the current one is full. */
    private fun write(a: Active, buf: ByteArray, off: Int, len: Int) {
        if (a.stopped) return
        try {
            synchronized(a.lock) {
                if (a.stopped) return
				val dir = a.file.parentFile ?: return
                var at = off
                var remaining = len
                while (remaining > 0) {
					// Start the next part once this one is full.
					if (a.partBytes >= PART_BYTES) {
						a.out?.close()
						a.out = null
						a.part++
						a.partBytes = 0
						Log.i(TAG, "recording ${a.id} goes on in part ${a.part}")
					}
					// The stream opens in append mode and is created lazily. This lets a new part
					// start on the first write after rollover.
					val o = a.out ?: FileOutputStream(partFile(dir, a.id, a.part), true).also { a.out = it }
					// The chunk is clamped to what the current part still holds, so a part never
					// exceeds PART_BYTES. For example, with 100 bytes left in the part and 64 KiB
					// to write, this pass writes 100 bytes and the next pass rolls over to a new
					// part.
					val room = minOf(remaining.toLong(), PART_BYTES - a.partBytes).toInt()
					o.write(buf, at, room)
					a.partBytes += room
					a.bytes += room
                    at += room
                    remaining -= room
                }
            }
            // Space and cap are checked about once every CHECK_EVERY bytes.
			if (a.bytes % CHECK_EVERY < len) {
                // This runs outside the session lock. makeRoom can call stop, which takes the same
                // lock.
                val dir = a.file.parentFile
                if (dir != null && !makeRoom(dir, MIN_FREE_TO_KEEP)) {
                    stop(a.id, if (free(dir) < MIN_FREE_TO_KEEP) "full" else "cap")
                }
            }
        } catch (e: Exception) {
            if (!a.stopped) {
                Log.w(TAG, "recording write failed: ${e.javaClass.simpleName}")
                // The directory vanishing underneath the session means the card was ejected; anything else is an error.
				stop(a.id, if (!a.file.parentFile!!.exists()) "removed" else "error")
            }
        }
    }

    /**
     * Wrap the playback stream source.
     *
     * Only bytes that came from the network (http/https) make it into the recording; local playback is not recorded again.
     */
    fun wrap(upstream: DataSource.Factory, playbackId: () -> String?): DataSource.Factory =
        DataSource.Factory {
            TeeDataSource(upstream.createDataSource(), object : DataSink {
                private var fromProvider = false
                override fun open(dataSpec: DataSpec) {
                    // This is decided on each open, so a source that switches between network and
                    // local URIs records only the network reads.
                    fromProvider = dataSpec.uri.scheme?.startsWith("http") == true
                }
                override fun write(buf: ByteArray, off: Int, len: Int) {
                    if (!fromProvider) return
                    // Only the session of what is playing now records.
					val pid = playbackId()
                    // Bytes are dropped when no live session matches the current playback id.
                    val a = actives.values.firstOrNull { !it.stopped && it.playbackId != null && it.playbackId == pid } ?: return
                    write(a, buf, off, len)
                }
                override fun close() { fromProvider = false }
            })
        }

	/**
	 * The parts that make up this recording, or null when there is only one.
	 *
	 * Only a file named like a recording, in a folder the app records into, counts; any other file goes untouched.
	 */
	private fun recordingParts(uri: Uri): List<File>? {
		if (uri.scheme != "file") return null
		val path = uri.path ?: return null
		val file = runCatching { File(path).canonicalFile }.getOrNull() ?: return null
		// The name must match the first part exactly, so a URI naming a later part is not
		// expanded.
		val id = PART_NAME.find(file.name)?.groupValues?.get(1) ?: return null
		if (!isRecordingFile(file)) return null
		val parts = file.parentFile?.let { partsOf(it, id) } ?: return null
		// A single-part recording returns null, so it plays through the normal upstream source
		// unchanged.
		return if (parts.size > 1) parts else null
	}

	/** Plays the parts that make up a recording. */
	private class PartsDataSource(private val parts: List<File>) : BaseDataSource(false) {
		private val lengths = parts.map { it.length() }
		private var file: RandomAccessFile? = null
		private var index = 0
		private var bytesRemaining = 0L
		private var uri: Uri? = null
		private var opened = false

		override fun open(dataSpec: DataSpec): Long {
			uri = dataSpec.uri
			transferInitializing(dataSpec)
			val total = lengths.sum()
			if (dataSpec.position > total) throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
			var position = dataSpec.position
			index = 0
			// The walk stops at the last part, so a position equal to the total lands at the end
			// of the last part instead of past the list. For example, with parts of 10 and 5
			// bytes, position 12 opens part 2 at offset 2.
			while (index < parts.size - 1 && position >= lengths[index]) {
				position -= lengths[index]
				index++
			}
			file = RandomAccessFile(parts[index], "r").apply { seek(position) }
			// An unset length reads to the end of all parts, counted from the requested position.
			bytesRemaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else total - dataSpec.position
			opened = true
			transferStarted(dataSpec)
			return bytesRemaining
		}

		override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
			if (length == 0) return 0
			if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
			while (true) {
				val f = file ?: return C.RESULT_END_OF_INPUT
				// Each read is bounded by bytesRemaining, so a ranged request never reads past its
				// end.
				val read = f.read(buffer, offset, minOf(length.toLong(), bytesRemaining).toInt())
				if (read > 0) {
					bytesRemaining -= read
					bytesTransferred(read)
					return read
				}
				// A read of zero or less means this part is exhausted. The next part opens at
				// offset 0 and the loop tries again.
				f.close()
				if (index + 1 >= parts.size) {
					file = null
					return C.RESULT_END_OF_INPUT
				}
				index++
				file = RandomAccessFile(parts[index], "r")
			}
		}

		override fun getUri(): Uri? = uri

		override fun close() {
			uri = null
			try { file?.close() } finally {
				file = null
				// transferEnded is reported only after a matching transferStarted, even if open
				// threw partway through.
				if (opened) { opened = false; transferEnded() }
			}
		}
	}

	/** The recording's parts are handed out to the player as one continuous stream. */
	private inner class PartsAwareDataSource(private val upstream: DataSource) : DataSource {
		private var current: DataSource? = null

		override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

		override fun open(dataSpec: DataSpec): Long {
			// A fresh choice is made on every open, so one wrapper can serve both multi-part
			// recordings and ordinary sources.
			val source = recordingParts(dataSpec.uri)?.let { PartsDataSource(it) } ?: upstream
			current = source
			return source.open(dataSpec)
		}

		override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
			current?.read(buffer, offset, readLength) ?: C.RESULT_END_OF_INPUT

		override fun getUri(): Uri? = current?.uri

		override fun getResponseHeaders(): Map<String, List<String>> = current?.responseHeaders ?: emptyMap()

		override fun close() {
			try {
				current?.close()
			} finally {
				current = null
			}
		}
	}

	/** A fresh source per request; parts only enter where a local recording file is read. */
	fun withParts(upstream: DataSource.Factory): DataSource.Factory =
		DataSource.Factory { PartsAwareDataSource(upstream.createDataSource()) }

    /** Which kind of volume holds this path: internal, or removable told apart by its reported name. A path on no known volume counts as sd. */
	private fun volumeKindOf(path: String): String {
        val vol = runCatching { storage?.getStorageVolume(File(path)) }.getOrNull()
        return when {
            vol == null -> "sd"
            vol.isPrimary || !vol.isRemovable -> "internal"
            runCatching { vol.getDescription(context) }.getOrDefault("").contains("USB", ignoreCase = true) -> "usb"
            else -> "sd"
        }
    }

    private val mediaReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            val path = intent.data?.path ?: return
            val mounted = intent.action == Intent.ACTION_MEDIA_MOUNTED
            val kind = volumeKindOf(path)
            // A session writing to a volume that is going away ends here.
			if (!mounted) for (a in actives.values) if (!a.stopped && a.file.absolutePath.startsWith(path)) stop(a.id, "removed")
            // put returns the previous state, so the listener hears only real changes per path.
            // Repeated broadcasts, such as eject followed by unmounted, are reported once.
            if (kind != "internal" && lastReported.put(path, mounted) != mounted) listener?.onVolumeChanged(kind, mounted)
        }
    }
    private val lastReported = ConcurrentHashMap<String, Boolean>()

    init {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addDataScheme("file")
        }
		runCatching { ContextCompat.registerReceiver(context, mediaReceiver, filter, ContextCompat.RECEIVER_EXPORTED) }
    }

    /** Called on app close; ends sessions and unregisters the media receiver. */
    fun release() { stopAll("closed"); runCatching { context.unregisterReceiver(mediaReceiver) } }

    private companion object {
        const val TAG = "PelvaraRecorder"
        const val CHECK_EVERY = 8L * 1024 * 1024   // space/cap check per 8 MB written
		const val MIN_FREE_TO_START = 1024L * 1024 * 1024   // a session doesn't start under this
		const val MIN_FREE_TO_KEEP = 500L * 1024 * 1024   // a live session stops under this

		const val PART_BYTES = 3_999_999_860L   // bytes per part file
		val PART_NAME = Regex("""^(rec-[0-9a-z]{4,18})\.ts$""")

        /** 'Most': the smallest reserve kept back for the 'as much as fits' option. */
		const val MOST_RESERVE_MIN = 2L * 1024 * 1024 * 1024
        const val CAP_MOST = Long.MAX_VALUE
        const val DEFAULT_CAP = 20L * 1024 * 1024 * 1024
		const val VOLUME_KEY = "volume"
        const val CAP_KEY = "cap"
        const val FOLDER_KEY = "folder"   // older builds: a folder path instead of a volume kind
        // Strict subset of what the recorder creates: keeps accidental path-traversal impossible.
		val ID = Regex("""^rec-[0-9a-z]{4,18}$""")
    }
}
