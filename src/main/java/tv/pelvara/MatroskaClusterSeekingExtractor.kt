package tv.pelvara

import android.util.Log
import androidx.media3.common.C
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

/**
 * Makes an un-indexed Matroska/WebM file seekable by reading its Cluster
 * timestamps instead of the Cues element.
 *
 * This extractor wraps [inner] and replaces only a non-seekable seek map.
 * [ExtractorOutput] calls are passed straight through, while every [read] is
 * tapped to remember the [ExtractorInput], so when an un-indexed file is
 * detected a [ClusterSeeker] that binary-searches the Cluster elements directly
 * can be built right away.
 */
internal class MatroskaClusterSeekingExtractor(private val inner: Extractor) : Extractor {

    /**
     * Captured on every read() because seekableMap() runs from inside inner.read() and has no
     * input of its own; it is also what ClusterSeeker sizing depends on.
     */
    private var currentInput: ExtractorInput? = null
    private var seeker: ClusterSeeker? = null
    private var headerProbed = false
    /**
     * Stays at the 1 ms default when the header probe finds no TimecodeScale; findClusters()
     * multiplies every Cluster timestamp by it.
     */
    private var timecodeScaleNs = DEFAULT_TIMECODE_SCALE_NS

    // Set by seek(); the next read() first skips the input forward to the next
    // Cluster before the inner extractor continues.
    private var resyncToCluster = false

    override fun sniff(input: ExtractorInput): Boolean = inner.sniff(input)

    override fun init(output: ExtractorOutput) {
        val tappingOutput = object : ExtractorOutput {
            override fun track(id: Int, type: Int): TrackOutput = output.track(id, type)
            override fun endTracks() = output.endTracks()
            override fun seekMap(seekMap: SeekMap) = output.seekMap(seekableMap(seekMap))
        }
        inner.init(tappingOutput)
    }

    /**
     * If the file carries no cues (non-seekable map), swap in a Cluster-binary-
     * search seek map built from the available input. A file with cues (an
     * indexed source) keeps its own seek map untouched.
     */
    private fun seekableMap(seekMap: SeekMap): SeekMap {
        val input = currentInput
        val fileLength = input?.length ?: C.LENGTH_UNSET.toLong()
        val durationUs = seekMap.durationUs
        if (!seekMap.isSeekable && input != null &&
            fileLength > 0 &&
            durationUs != C.TIME_UNSET && durationUs > 0
        ) {
            // The seek map is emitted right after the first Cluster header has been consumed, so
            // stepping back up to 12 bytes lands at or before that Cluster's id; clamped at 0 for
            // tiny files.
            val firstClusterOffset = (input.position - MAX_CLUSTER_HEADER_BYTES).coerceAtLeast(0L)
            Log.i(
                TAG,
                "Matroska file without a seek index: seeking by cluster timestamps " +
                    "(${durationUs / 1_000_000} s, ${fileLength / (1024 * 1024)} MB, " +
                    "timecode scale $timecodeScaleNs ns)",
            )
            // Cluster timestamps are in ticks, so findClusters() is passed as a lambda to read
            // timecodeScaleNs at search time rather than copying it here.
            val clusterSeeker = ClusterSeeker(durationUs, firstClusterOffset, fileLength) { buffer, from, length ->
                findClusters(buffer, from, length)
            }
            seeker = clusterSeeker
            return clusterSeeker.seekMap
        }
        return seekMap
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        currentInput = input
        // Probed once, only when reading starts at byte 0, so TimecodeScale is known before any
        // Cluster timestamp is converted.
        if (!headerProbed && input.position == 0L) {
            headerProbed = true
            readTimecodeScale(input)?.let { timecodeScaleNs = it }
        }
        // A pending Cluster seek takes over reading.
        seeker?.takeIf { it.isSeeking }?.let { return it.handlePendingSeek(input, seekPosition) }
        // First read after an un-indexed seek: hop to the next Cluster before
        // the inner extractor resumes.
        if (resyncToCluster) {
            resyncToCluster = false
            val before = input.position
            skipToNextCluster(input)
            Log.d(TAG, "mkv resync: $before -> ${input.position}")
        }
        // After a resync the inner extractor continues from a Cluster boundary rather than
        // mid-element.
        return inner.read(input, seekPosition)
    }

    override fun seek(position: Long, timeUs: Long) {
        inner.seek(position, timeUs)
        seeker?.let {
            // Position 0 is a restart from the file start, which needs no Cluster search or
            // resync.
            if (position != 0L) {
                it.setSeekTargetUs(timeUs)
                // Land on the next Cluster (found by peeking) on the next read.
                resyncToCluster = true
            }
        }
    }

    override fun release() = inner.release()
    override fun getUnderlyingImplementation(): Extractor = inner.underlyingImplementation

    /**
     * Reads the Info TimecodeScale (ID 0x2AD7B1), which converts Cluster
     * /SimpleBlock timestamps (ticks) to real time. Assuming a different value
     * than the file's would seek to the wrong time. Restores the peek position
     * before returning. Returns null if not found (caller falls back to the
     * default).
     */
    private fun readTimecodeScale(input: ExtractorInput): Long? {
        val data = ByteArray(HEADER_PROBE_BYTES)
        var length = 0
        try {
            while (length < data.size) {
                // Peeks grow the buffer in 16 KiB chunks and the whole buffer is rescanned each
                // time, so a match spanning a chunk edge is still found.
                val readBytes = peekUpTo(input, data, length, minOf(HEADER_CHUNK_BYTES, data.size - length))
                if (readBytes == 0) break
                length += readBytes
                var p = 0
                // Stops 4 bytes short so the 3 id bytes plus at least one size byte are in the
                // buffer.
                while (p < length - 4) {
                    if (data[p].toInt() and 0xFF == 0x2A &&
                        data[p + 1].toInt() and 0xFF == 0xD7 &&
                        data[p + 2].toInt() and 0xFF == 0xB1
                    ) {
                        val size = readVint(data, p + 3, length)
                        if (size != null) {
                            val (valueLen, sizeLen) = size
                            // An 8-byte cap keeps readUnsigned within a Long; the bounds check
                            // rejects a value cut off at the end of peeked data.
                            if (valueLen in 1..8 && p + 3 + sizeLen + valueLen <= length) {
                                return readUnsigned(data, p + 3 + sizeLen, valueLen.toInt())
                                    .takeIf { it > 0 }
                            }
                        }
                    }
                    p++
                }
            }
        } finally {
            // Leaves the peek position where it was, so the inner extractor sees the input
            // unchanged.
            input.resetPeekPosition()
        }
        return null
    }

    /**
     * Advances [input] to the first Cluster header at or after its current
     * position (EBML 0x1F43B675), found by peeking forward window by window.
     * When a window holds no Cluster, the input is skipped past it and the
     * search goes on, up to [RESYNC_LIMIT_BYTES] in total.
     *
     * Forward-only (peek and skip), so the source is never repositioned.
     */
    private fun skipToNextCluster(input: ExtractorInput) {
        input.resetPeekPosition()
        val data = ByteArray(RESYNC_WINDOW_BYTES)
        var resync: Int? = null
        var reached = 0L
        while (reached < RESYNC_LIMIT_BYTES) {
            var length = 0
            var cluster: Cluster? = null
            while (length < data.size && cluster == null) {
                val read = peekUpTo(input, data, length, minOf(RESYNC_CHUNK_BYTES, data.size - length))
                if (read == 0) break
                // Rescans the last 32 bytes of the previous chunk, so a Cluster header split
                // across the chunk boundary is matched once both halves are in.
                val scanFrom = maxOf(0, length - CHUNK_OVERLAP_BYTES)
                length += read
                cluster = findClusters(data, scanFrom, length, limit = 1).firstOrNull()
            }
            input.resetPeekPosition()
            // Fewer than 16 bytes left means end of input; no complete Cluster header can follow.
            if (length < 16) break
            if (cluster != null) {
                resync = cluster.offset
                break
            }
            // Keep the last 15 bytes in view so a header cut at the window end is found next time.
            val advance = length - 15
            input.skipFully(advance)
            reached += advance
        }
        // offset is relative to the current position because the peek position was reset before
        // the window was filled.
        resync?.let { input.skipFully(it) }
    }

    /**
     * Scans [buffer] from [from] up to [length] for Matroska Clusters and
     * returns every Cluster found, in buffer order. A Cluster is EBML id
     * 0x1F43B675, then an EBML size (vint), then optionally a CRC-32 element
     * (0xBF 0x84 + 4 bytes), then the ClusterTimestamp element (0xE7) with a
     * 1..8-byte value. Stops scanning once [limit] Clusters are collected.
     * Timestamps are converted from ticks (x [timecodeScaleNs]) to microseconds.
     */
    private fun findClusters(
        buffer: ByteArray,
        from: Int,
        length: Int,
        limit: Int = Int.MAX_VALUE,
    ): List<Cluster> {
        val clusters = ArrayList<Cluster>()
        var p = from
        // 7 bytes is the least a Cluster can take: 4 id bytes, 1 size byte, 0xE7, 1 size byte.
        while (p <= length - 7 && clusters.size < limit) {
            if (buffer[p].toInt() and 0xFF == 0x1F &&
                buffer[p + 1].toInt() and 0xFF == 0x43 &&
                buffer[p + 2].toInt() and 0xFF == 0xB6 &&
                buffer[p + 3].toInt() and 0xFF == 0x75
            ) {
                val clusterSize = readVint(buffer, p + 4, length)
                if (clusterSize != null) {
                    var q = p + 4 + clusterSize.second
                    // Skip a CRC-32 element written ahead of the Timestamp.
                    if (q + 6 < length &&
                        buffer[q].toInt() and 0xFF == 0xBF &&
                        buffer[q + 1].toInt() and 0xFF == 0x84
                    ) {
                        // Skips 0xBF, the size byte 0x84 (4) and the 4 CRC bytes.
                        q += 6
                    }
                    if (q + 2 < length &&
                        buffer[q].toInt() and 0xFF == 0xE7
                    ) {
                        val tsSize = readVint(buffer, q + 1, length)
                        if (tsSize != null && tsSize.first in 1..8 &&
                            q + 1 + tsSize.second + tsSize.first <= length
                        ) {
                            val ticks = readUnsigned(buffer, q + 1 + tsSize.second, tsSize.first.toInt())
                            // Example: 5000 ticks at the default 1000000 ns scale gives 5000 *
                            // 1000000 / 1000 = 5000000 us.
                            clusters.add(Cluster(p, ticks * timecodeScaleNs / 1000L))
                            // Continue scanning just past this Cluster's id.
                            p += 4
                            continue
                        }
                    }
                }
            }
            p++
        }
        return clusters
    }

    /** A Cluster located in a scanned buffer: its offset there and its timestamp. */
    private data class Cluster(val offset: Int, val timeUs: Long)

    /** Binary-searches Cluster timestamps to seek an un-indexed Matroska file. */
    private class ClusterSeeker(
        durationUs: Long,
        firstClusterOffset: Long,
        fileLength: Long,
        findClusters: (ByteArray, Int, Int) -> List<Cluster>,
    ) : BinarySearchSeeker(
        BinarySearchSeeker.DefaultSeekTimestampConverter(),
        ClusterTimestampSeeker(firstClusterOffset, findClusters),
        durationUs,
        0,
        durationUs + 1,
        firstClusterOffset,
        fileLength,
        APPROX_BYTES_PER_FRAME,
        /* minimumSearchRange = */ MINIMUM_SEARCH_RANGE,
    ) {
        private class ClusterTimestampSeeker(
            private val firstClusterOffset: Long,
            private val findClusters: (ByteArray, Int, Int) -> List<Cluster>,
        ) : TimestampSeeker {

            // After MAX_SEARCH_STEPS the search stops and lands on the furthest
            // Cluster verified to be at or before the target. buffer is
            // allocated once and reused across steps.
            private val buffer = ByteArray(SEARCH_WINDOW_BYTES)
            /**
             * Floor of the search: furthest Cluster found at or before the target; reset in
             * onSeekFinished().
             */
            private var floorPosition = firstClusterOffset
            private var steps = 0

            override fun searchForTimestamp(input: ExtractorInput, targetTimeUs: Long): TimestampSearchResult {
                if (++steps > MAX_SEARCH_STEPS) {
                    // Step cap reached: settle on the floor so the search always terminates.
                    return TimestampSearchResult.targetFoundResult(floorPosition)
                }
                val windowStart = input.position
                var length = 0
                var clusters = emptyList<Cluster>()
                // Read a window, growing it in chunks until a whole Cluster
                // (including its Timestamp) is in view.
                while (length < buffer.size && clusters.isEmpty()) {
                    val read = peekUpTo(input, buffer, length, minOf(SEARCH_CHUNK_BYTES, buffer.size - length))
                    if (read == 0) break
                    val scanFrom = maxOf(0, length - CHUNK_OVERLAP_BYTES)
                    length += read
                    clusters = findClusters(buffer, scanFrom, length)
                }
                val dbgTarget = targetTimeUs / 1000
                val dbgCount = clusters.size
                val dbgFirst = clusters.firstOrNull()?.timeUs?.let { it / 1000 }
                val dbgLast = clusters.lastOrNull()?.timeUs?.let { it / 1000 }
                Log.d(
                    TAG,
                    "mkv seek $dbgTarget ms: window at $windowStart ($length bytes): " +
                        "$dbgCount clusters $dbgFirst..$dbgLast ms, floor $floorPosition",
                )
                if (clusters.isEmpty()) {
                    // No whole Cluster in this window. Land on the furthest
                    // Cluster confirmed at or before the target.
                    return TimestampSearchResult.targetFoundResult(floorPosition)
                }
                val first = clusters.first()
                if (first.timeUs > targetTimeUs) {
                    // Window starts past the target: land on its first Cluster
                    // when it is at most LATE_ENOUGH_US late, otherwise report
                    // an overestimate so the search moves earlier.
                    if (first.timeUs - targetTimeUs <= LATE_ENOUGH_US) {
                        // Example: target 10.0 s, first Cluster at 10.6 s is 0.6 s late, within
                        // LATE_ENOUGH_US, so playback lands there.
                        return TimestampSearchResult.targetFoundResult(windowStart + first.offset)
                    }
                    return TimestampSearchResult.overestimatedResult(first.timeUs, windowStart)
                }
                // Take the last Cluster at or before the target. If no Cluster
                // after the target is in view, it starts more than CLOSE_ENOUGH_US
                // early and lies beyond the current floor, report an
                // underestimate so the search moves later; otherwise land there.
                val last = clusters.last { it.timeUs <= targetTimeUs }
                val nextCluster = clusters.firstOrNull { it.timeUs > targetTimeUs }
                val landedOffset = windowStart + last.offset
                // With a later Cluster in view, the target lies between the two, so this Cluster
                // is the answer; the floor check keeps a window that gives no progress from
                // looping.
                if (nextCluster == null &&
                    targetTimeUs - last.timeUs > CLOSE_ENOUGH_US &&
                    landedOffset > floorPosition
                ) {
                    floorPosition = landedOffset
                    return TimestampSearchResult.underestimatedResult(last.timeUs, landedOffset)
                }
                return TimestampSearchResult.targetFoundResult(landedOffset)
            }

            override fun onSeekFinished() {
                // Per-seek state, cleared so the next seek starts from the first Cluster with a
                // fresh step budget.
                floorPosition = firstClusterOffset
                steps = 0
            }
        }
    }

    private companion object {
        const val TAG = "PelvaraPlayback"

        /** Bytes to probe from the file start to locate the Info TimecodeScale. */
        const val HEADER_PROBE_BYTES = 256 * 1024
        const val HEADER_CHUNK_BYTES = 16 * 1024

        /**
         * Cap on binary-search steps before settling for the furthest verified
         * Cluster, so a pathological search always terminates.
         */
        const val MAX_SEARCH_STEPS = 40

        /** Window grow step and maximum window size for one search step. */
        const val SEARCH_CHUNK_BYTES = 128 * 1024
        const val SEARCH_WINDOW_BYTES = 6 * 1024 * 1024

        /** Bytes carried over between chunks so a Cluster header straddling a
         *  chunk boundary is not missed. */
        const val CHUNK_OVERLAP_BYTES = 32

        /**
         * Largest lateness accepted when the window's first Cluster already lies
         * past the target; later candidates make the binary search move earlier.
         */
        const val LATE_ENOUGH_US = 1_000_000L

        /** Largest earliness accepted before the search keeps narrowing towards a
         *  later Cluster. */
        const val CLOSE_ENOUGH_US = 2_000_000L

        /** Generous per-frame byte estimate the binary search uses to bound range. */
        const val APPROX_BYTES_PER_FRAME = 4096L * 8

        /** Smallest range worth finer binary searching; below this it resolves. */
        const val MINIMUM_SEARCH_RANGE = 256 * 1024

        /** Default Matroska TimestampScale (1 ms) when the Info element is absent. */
        const val DEFAULT_TIMECODE_SCALE_NS = 1_000_000L

        /**
         * Cluster id (4) + largest size vint (8): how far before the current
         * position the first Cluster may start.
         */
        const val MAX_CLUSTER_HEADER_BYTES = 12L

        // Window, chunk and overall limit for skipToNextCluster's forward search
        // for the next Cluster by peeking.
        const val RESYNC_WINDOW_BYTES = 1024 * 1024
        const val RESYNC_CHUNK_BYTES = 64 * 1024
        const val RESYNC_LIMIT_BYTES = 16L * 1024 * 1024

        /**
         * Peeks forward up to [length] bytes without consuming, returning the count
         * read. Loops because [ExtractorInput.peek] may return fewer bytes than
         * requested even when more remain.
         */
        fun peekUpTo(input: ExtractorInput, into: ByteArray, offset: Int = 0, length: Int = into.size - offset): Int {
            var total = 0
            while (total < length) {
                val read = input.peek(into, offset + total, length - total)
                // Stops on end of input; peek() returns fewer bytes than asked without reaching
                // the end, so the loop keeps asking.
                if (read == C.RESULT_END_OF_INPUT) break
                total += read
            }
            return total
        }

        /**
         * Reads an EBML variable-size integer (vint, marker bit stripped) from
         * [bytes] at [at]. Returns (value, bytesConsumed) or null if out of
         * bounds. A first byte of 0 (8+ leading zeros) is not a valid EBML vint —
         * rejecting it stops a 0x00 padding run from consuming a bogus length and
         * misaligning the scan past a real Cluster.
         */
        fun readVint(bytes: ByteArray, at: Int, end: Int): Pair<Long, Int>? {
            if (at >= end) return null
            val first = bytes[at].toInt() and 0xFF
            if (first == 0) return null
            // For a byte, leading zeros of the 32-bit Int minus 24 gives zeros within the byte;
            // plus 1 gives the vint length. Example: 0x81 has 24 leading zeros, so size 1 and
            // value 1.
            val size = first.countLeadingZeroBits() - 23
            if (at + size > end) return null
            // Masks off the length marker bit: size 2 keeps the low 6 bits of the first byte.
            var value = (first and (0xFF shr size)).toLong()
            for (i in 1 until size) {
                value = (value shl 8) or (bytes[at + i].toLong() and 0xFF)
            }
            return value to size
        }

        /** Reads a big-endian unsigned integer of [length] bytes from [bytes] at [at]. */
        fun readUnsigned(bytes: ByteArray, at: Int, length: Int): Long {
            var value = 0L
            for (i in 0 until length) {
                value = (value shl 8) or (bytes[at + i].toLong() and 0xFF)
            }
            return value
        }
    }
}
