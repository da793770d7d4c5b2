package tv.pelvara

import android.net.Uri
import android.util.Log

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Repairs the timestamps of an MPEG transport stream as it is read.
 *
 * The stream clock (PCR) is kept continuous across jumps by offsetting it, and every PTS and DTS
 * with it. A track whose timestamps lie too far from the stream clock is restamped: by counting its
 * AAC frames where they can be parsed, otherwise by arrival against the stream clock.
 *
 * Data that does not begin with three transport stream sync bytes passes through untouched.
 */
class TsTimestampRepairDataSource(private val upstream: DataSource) : DataSource {

    private val input = ByteArray(READ_LENGTH)
    private var inputLength = 0

    private var output = ByteArray(0)
    private var outputPosition = 0
    private var outputLength = 0

    private var checkedFormat = false
    private var passThrough = false

    /** Added to the stream clock and to every timestamp to keep the output timeline continuous. */
    private var clockOffset = 0L
    private var lastPcrIn = -1L
    private var lastPcrOut = -1L
    private var pcrPid = -1

    /** A stream clock value that jumped, held until the next value confirms it; -1 when none. */
    private var pendingJumpBase = -1L

    /** Each track's last measured lead of its PTS over the stream clock. */
    private val trackLead = HashMap<Int, Long>()

    /** Tracks whose timestamps have been replaced because the input's are unusable, with their lead. */
    private val restampLead = HashMap<Int, Long>()
    private val restampPreviousIn = HashMap<Int, Long>()
    private val restampPreviousOut = HashMap<Int, Long>()

    /** Frame clocks for the tracks whose output timeline is frames, not the stream clock. */
    private val audioClocks = HashMap<Int, AacFrameClock>()

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        inputLength = 0
        outputPosition = 0
        outputLength = 0
        passThrough = false
        checkedFormat = false
        clockOffset = 0L
        lastPcrIn = -1L
        lastPcrOut = -1L
        pcrPid = -1
        pendingJumpBase = -1L
        trackLead.clear()
        restampLead.clear()
        restampPreviousIn.clear()
        restampPreviousOut.clear()
        audioClocks.clear()
        return upstream.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (passThrough) {
            // Hand out what is still buffered before reading upstream directly.
            if (outputPosition < outputLength) {
                val copy = minOf(length, outputLength - outputPosition)
                System.arraycopy(output, outputPosition, buffer, offset, copy)
                outputPosition += copy
                return copy
            }
            return upstream.read(buffer, offset, length)
        }
        while (outputPosition >= outputLength) {
            val read = upstream.read(input, inputLength, input.size - inputLength)
            if (read == C.RESULT_END_OF_INPUT) {
                if (inputLength == 0) return C.RESULT_END_OF_INPUT
                // Nothing more will come; emit what is buffered verbatim, whatever its alignment.
                emit(inputLength)
                continue
            }
            inputLength += read
            if (!checkedFormat) {
                // Three packets are needed before the sync bytes at 0, 188 and 376 can be checked.
                if (inputLength < 2 * TS_PACKET_LENGTH + 1) continue
                checkedFormat = true
                passThrough = input[0].toInt() != SYNC ||
                    input[TS_PACKET_LENGTH].toInt() != SYNC ||
                    input[2 * TS_PACKET_LENGTH].toInt() != SYNC
                if (passThrough) {
                    emit(inputLength)
                    break
                }
            }
            var packets = 0
            // Only whole packets are repaired; a partial tail stays in input for the next read.
            while ((packets + 1) * TS_PACKET_LENGTH <= inputLength) {
                repairPacket(packets * TS_PACKET_LENGTH)
                packets++
            }
            if (packets > 0) emit(packets * TS_PACKET_LENGTH)
        }
        val copy = min(length, outputLength - outputPosition)
        System.arraycopy(output, outputPosition, buffer, offset, copy)
        outputPosition += copy
        return copy
    }

    private fun emit(count: Int) {
        // Grows only, so output never shrinks between reads.
        if (output.size < count) output = ByteArray(count)
        System.arraycopy(input, 0, output, 0, count)
        outputPosition = 0
        outputLength = count
        // Moves the unemitted remainder to the start of input; on end of input count equals
        // inputLength, leaving it empty.
        System.arraycopy(input, count, input, 0, inputLength - count)
        inputLength -= count
    }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        upstream.close()
    }

    private fun unsigned(i: Int): Int = input[i].toInt() and 0xFF

    /** Repairs the timestamps in one packet, in the array being emitted. */
    private fun repairPacket(p: Int) {
        if (input[p].toInt() != SYNC) return
        val pid = ((unsigned(p + 1) and 0x1F) shl 8) or unsigned(p + 2)
        val unitStart = unsigned(p + 1) and 0x40 != 0
        val adaptationControl = (unsigned(p + 3) shr 4) and 0x3
        var payload = p + 4
        if (adaptationControl == 2 || adaptationControl == 3) {
            val adaptationLength = unsigned(payload)
            if (adaptationLength >= 7 && unsigned(payload + 1) and 0x10 != 0) {
                // PCR flag set.
                repairPcr(payload + 2, pid)
            }
            payload += 1 + adaptationLength
        }
        // Control 2 is adaptation field only; an adaptation field filling the packet leaves no
        // payload either.
        if (adaptationControl == 2 || payload >= p + TS_PACKET_LENGTH) return

        val audioClock = audioClocks[pid]
        if (!unitStart) {
            // A continuation packet: its payload carries on the frames of the current PES.
            audioClock?.feed(input, payload, p + TS_PACKET_LENGTH)
            return
        }
        // Fourteen bytes hold the PES start code, header length and a PTS.
        if (payload + 14 > p + TS_PACKET_LENGTH) return
        // Payload that does not start with the PES start code 00 00 01 is left as it is.
        if (unsigned(payload) != 0 || unsigned(payload + 1) != 0 || unsigned(payload + 2) != 1) return
        val ptsDtsFlags = (unsigned(payload + 7) shr 6) and 0x3
        // The first byte past the PES header; it may lie past the packet end, so callers clamp it.
        val pesPayload = payload + 9 + unsigned(payload + 8)
        // No PTS to rewrite; the frame clock still closes the previous PES and counts this one's frames.
        if (ptsDtsFlags < 2) {
            if (audioClock != null) {
                audioClock.endPes()
                audioClock.startPes()
                audioClock.feed(input, pesPayload.coerceAtMost(p + TS_PACKET_LENGTH), p + TS_PACKET_LENGTH)
            }
            return
        }

        val dtsOffset =
            if (ptsDtsFlags == 3 && payload + 19 <= p + TS_PACKET_LENGTH) payload + 14 else -1
        val pts = readTimestamp(payload + 9)
        val wrapped = wrap(pts + clockOffset)

        // Learn each track's lead over the stream clock; a track stamped too far from it is
        // restamped from then on.
        if (lastPcrOut >= 0 && pendingJumpBase < 0) {
            val over = signed(wrapped - lastPcrOut)
            if (restampLead.containsKey(pid)) {
                // Already restamped; the lead it was given stays.
            } else if (over > MAX_CLOCK_STEP || over < -MAX_CLOCK_STEP) {
                // Take another track's lead, or the default one.
                val previous = LinkedHashMap(trackLead)
                previous.remove(pid)
                restampLead[pid] = previous.values.firstOrNull() ?: DEFAULT_LEAD
                val clock = AacFrameClock()
                if (clock.recognise(input, pesPayload.coerceAtMost(p + TS_PACKET_LENGTH),
                        p + TS_PACKET_LENGTH)) {
                    audioClocks[pid] = clock
                    Log.i(TAG, "pid $pid stamped ${over / 90000} s from the stream " +
                        "clock; timing it by its audio frames")
                } else {
                    Log.i(TAG, "pid $pid stamped ${over / 90000} s from the stream " +
                        "clock; stamping it by arrival")
                }
            } else {
                trackLead[pid] = over
            }
        }

        val lead = restampLead[pid]
        val clock = audioClocks[pid]
        if (lead != null && clock != null) {
            // Stamped by the frames counted since the anchor; re-anchored onto the stream clock
            // when the count strays too far from it.
            var value = wrap(lastPcrOut + lead)
            // Closes the previous PES so its frames are counted before the timestamp is read.
            clock.endPes()
            val measured = clock.timestamp()
            val drift = if (measured >= 0) signed(measured - value) else 0L
            // Re-anchors when no anchor exists yet, or the count runs more than 15 s ahead or 2 s
            // behind the target.
            if (measured < 0 || drift > REANCHOR || drift < -REANCHOR_BEHIND) {
                if (measured >= 0) {
                    Log.i(TAG, "pid $pid audio ${drift / 90000} s from the stream " +
                        "clock; re-anchoring (${clock.describe()})")
                }
                clock.anchor(value)
            } else {
                value = measured
            }
            // The PTS-to-DTS gap of the input is kept, so the DTS moves with the new PTS.
            val ptsDts = if (dtsOffset >= 0) signed(pts - readTimestamp(dtsOffset)) else 0L
            writeTimestamp(payload + 9, value)
            if (dtsOffset >= 0) writeTimestamp(dtsOffset, wrap(value - ptsDts))
            clock.startPes()
            clock.feed(input, pesPayload.coerceAtMost(p + TS_PACKET_LENGTH), p + TS_PACKET_LENGTH)
            return
        }
        if (lead != null) {
            // No frame clock: stamped by arrival against the stream clock, or, while the input's
            // own steps are small, by those steps eased toward the stream clock.
            var value = wrap(lastPcrOut + lead)
            val previousIn = restampPreviousIn[pid]
            val previousOut = restampPreviousOut[pid]
            // -1 when the track has no previous PTS, which fails the span check below.
            val span = if (previousIn != null) signed(pts - previousIn) else -1L
            // Input steps are followed only while positive and no more than one second; otherwise
            // the value falls back to arrival against the stream clock.
            if (previousOut != null && span > 0 && span <= MAX_STEP) {
                value = wrap(previousOut + span)
                // Move an eighth of the way toward the stream clock.
                value = wrap(value + signed(lastPcrOut + lead - value) / 8)
                // Never step backwards: one tick past the previous value at least.
                if (signed(value - previousOut) <= 0) value = wrap(previousOut + 1)
            }
            restampPreviousIn[pid] = pts
            restampPreviousOut[pid] = value
            val ptsDts = if (dtsOffset >= 0) signed(pts - readTimestamp(dtsOffset)) else 0L
            writeTimestamp(payload + 9, value)
            if (dtsOffset >= 0) writeTimestamp(dtsOffset, wrap(value - ptsDts))
            return
        }
        // With a zero offset the input timestamps are already on the output timeline and are left
        // untouched.
        if (clockOffset != 0L) {
            // Every other track follows the stream clock's offset.
            writeTimestamp(payload + 9, wrapped)
            // The DTS gets the same offset, read before the PTS write could touch its bytes.
            if (dtsOffset >= 0) writeTimestamp(dtsOffset, wrap(readTimestamp(dtsOffset) + clockOffset))
        }
    }

    /** Keeps the stream clock (PCR) continuous across jumps, rewriting it by the offset. */
    private fun repairPcr(at: Int, pid: Int) {
        // The first PID seen carrying a PCR is the stream clock.
        if (pcrPid < 0) pcrPid = pid
        if (pid != pcrPid) return
        // The 33-bit PCR base: 8+8+8+8 bits, then the top bit of the fifth byte.
        val base = (unsigned(at).toLong() shl 25) or (unsigned(at + 1).toLong() shl 17) or
            (unsigned(at + 2).toLong() shl 9) or (unsigned(at + 3).toLong() shl 1) or
            (unsigned(at + 4).toLong() shr 7)
        if (lastPcrIn >= 0) {
            val step = signed(base - lastPcrIn)
            // Steps are taken modulo 2^33, so the normal wrap of the 33-bit clock reads as a small
            // step, not a jump.
            if (step > MAX_CLOCK_STEP || step < -MAX_CLOCK_STEP) {
                // A jump counts only once the next value continues from it.
                val base0 = pendingJumpBase
                // A held value goes out one PCR interval past the last output clock, where the
                // offset of a confirmed jump puts it.
                if (base0 < 0) {
                    pendingJumpBase = base
                    writePcr(at, wrap(lastPcrOut + PCR_INTERVAL))
                    return
                }
                // The jump is confirmed only when this value lies 0 to ten seconds after the held
                // one; otherwise this value is held instead and checked against the next.
                if (signed(base - base0) !in 0..MAX_CLOCK_STEP) {
                    pendingJumpBase = base
                    writePcr(at, wrap(lastPcrOut + PCR_INTERVAL))
                    return
                }
                // Continue the output timeline one PCR interval past its last value.
                val previous = clockOffset
                // The new offset maps the confirmed jump's first value to one PCR interval past
                // the last output clock. Example: lastPcrOut 1,000,000 and base0 50,000 give an
                // offset of 1,000,000 + 3,600 - 50,000 = 953,600, so base0 comes out as 1,003,600.
                clockOffset = signed(lastPcrOut + PCR_INTERVAL - base0)
                pendingJumpBase = -1L
                Log.i(TAG, "stream clock jumped ${step / 90000} s; continuing " +
                    "it (offset ${(clockOffset - previous) / 90000} s)")
            } else if (pendingJumpBase >= 0) {
                pendingJumpBase = -1L
                Log.i(TAG, "stream clock sent an off-timeline value; ignored")
            }
        }
        lastPcrIn = base
        val out = wrap(base + clockOffset)
        lastPcrOut = out
        if (clockOffset != 0L) writePcr(at, out)
    }

    private fun writePcr(at: Int, out: Long) {
        input[at] = (out shr 25).toByte()
        input[at + 1] = (out shr 17).toByte()
        input[at + 2] = (out shr 9).toByte()
        input[at + 3] = (out shr 1).toByte()
        // Only the top bit of the fifth byte belongs to the base; its lower seven bits are
        // kept.
        input[at + 4] = ((unsigned(at + 4) and 0x7F) or ((out and 1) shl 7).toInt()).toByte()
    }

    /** MPEG timestamp format: [0]=bits 32..30, [1]=29..22, [2]=21..15, [3]=14..7, [4]=6..0. */
    private fun readTimestamp(at: Int): Long =
        ((unsigned(at).toLong() and 0x0E) shl 29) or
            (unsigned(at + 1).toLong() shl 22) or
            ((unsigned(at + 2).toLong() and 0xFE) shl 14) or
            (unsigned(at + 3).toLong() shl 7) or
            ((unsigned(at + 4).toLong() and 0xFE) shr 1)

    private fun writeTimestamp(at: Int, pts: Long) {
        // The high nibble of the first byte is preserved; only the timestamp bits and the three
        // marker bits are replaced.
        input[at] = ((unsigned(at) and 0xF0) or ((((pts shr 30) and 0x7).toInt()) shl 1) or 1).toByte()
        input[at + 1] = (pts shr 22).toByte()
        input[at + 2] = ((((pts shr 15) and 0x7F).toInt() shl 1) or 1).toByte()
        input[at + 3] = (pts shr 7).toByte()
        input[at + 4] = ((((pts and 0x7F).toInt()) shl 1) or 1).toByte()
    }

    /**
     * Brings any value, negative included, into 0 until 2^33: -1 becomes 2^33 - 1.
     */
    private fun wrap(value: Long): Long = ((value % WRAP) + WRAP) % WRAP

    /** The wrapping difference between two clock values, as the nearest representative. */
    private fun signed(value: Long): Long {
        val wrapped = wrap(value)
        // Values at or past half the range count as negative, so a result lies in -2^32 until
        // 2^32.
        return if (wrapped >= WRAP / 2) wrapped - WRAP else wrapped
    }

    /**
     * Counts the ADTS or LOAS/LATM frames in an audio track's payload, to time its PESs by them.
     */
    private class AacFrameClock {
        private val header = ByteArray(24)
        private var headerFill = 0
        private var skip = 0
        private var loas = false
        private var framesInPes = 0
        private var elapsed = 0.0
        private var anchor = -1L
        private var configInfo = ""
        private var ticksPerFrame = 0.0
        private var loggedMissingConfig = false
        var framesTotal = 0L
        var pesTotal = 0L

        /** Detects the stream's framing from its first two bytes. */
        fun recognise(bytes: ByteArray, from: Int, to: Int): Boolean {
            if (to - from < 2) return false
            val b0 = bytes[from].toInt() and 0xFF
            val b1 = bytes[from + 1].toInt()
            // LOAS sync is 0x56 followed by three set bits; ADTS is 0xFFF with layer 0.
            loas = b0 == 0x56 && b1 and 0xE0 == 0xE0
            return loas || (b0 == 0xFF && b1 and 0xF6 == 0xF0)
        }

        /** Restarts the frame count from the given timestamp. */
        fun anchor(ticks: Long) {
            anchor = ticks
            elapsed = 0.0
        }

        fun timestamp(): Long =
            if (anchor < 0) -1L else ((anchor + elapsed.roundToLong()) % WRAP + WRAP) % WRAP

        fun startPes() {
            framesInPes = 0
            skip = 0
            headerFill = 0
        }

        fun endPes() {
            // Uses the default frame length until the stream's configuration has been read.
            elapsed += framesInPes * (if (ticksPerFrame > 0) ticksPerFrame else DEFAULT_FRAME_TICKS)
            framesInPes = 0
            pesTotal++
        }

        fun describe(): String =
            "${"%.2f".format(if (pesTotal > 0) framesTotal / pesTotal.toDouble() else 0.0)} frames per " +
                "PES, ${"%.2f".format((if (ticksPerFrame > 0) ticksPerFrame else DEFAULT_FRAME_TICKS) / 90)} ms per frame"

        fun feed(data: ByteArray, start: Int, to: Int) {
            var i = start
            while (i < to) {
                if (skip > 0) {
                    val stepped = min(skip, to - i)
                    skip -= stepped
                    i += stepped
                    continue
                }
                // Header bytes are gathered across feeds, so a header split over packets still
                // parses.
                header[headerFill++] = data[i++]
                if (headerFill < 2) continue
                if (headerFill == 2) {
                    // On a bad sync, the second byte may start the next sync word, so it is kept.
                    if (!syncWord()) {
                        header[0] = header[1]
                        headerFill = 1
                    }
                    continue
                }
                // LOAS needs three bytes for its 13-bit length; ADTS needs seven for its frame
                // length and frame count.
                val enough = if (loas) 3 else 7
                if (headerFill < enough) continue
                val frameLength = if (loas) {
                    ((h(1) and 0x1F) shl 8 or h(2)) + 3
                } else {
                    ((h(3) and 0x3) shl 11) or (h(4) shl 3) or (h(5) shr 5)
                }
                // A length shorter than its own header is not a frame; header collection restarts.
                if (frameLength < enough) {
                    headerFill = 0
                    continue
                }
                if (loas && ticksPerFrame == 0.0) {
                    // Collect up to the whole header so the StreamMuxConfig can be read.
                    val have = min(header.size, frameLength)
                    // Frames shorter than the header buffer supply their whole length instead.
                    if (headerFill < have) continue
                }
                if (ticksPerFrame == 0.0) {
                    ticksPerFrame = if (loas) latmFrameTicks() else adtsFrameTicks()
                    if (ticksPerFrame > 0) {
                        Log.i(TAG, "audio frames: ${if (loas) "LOAS/LATM" else "ADTS"}, " +
                            "${"%.2f".format(ticksPerFrame / 90)} ms each ($configInfo)")
                    } else if (!loggedMissingConfig) {
                        loggedMissingConfig = true
                        Log.i(TAG, "audio frames: ${if (loas) "LOAS/LATM" else "ADTS"}, config " +
                            "not in this frame ($configInfo)")
                    }
                }
                framesInPes++
                framesTotal++
                skip = frameLength - headerFill
                headerFill = 0
            }
        }

        private fun h(i: Int) = header[i].toInt() and 0xFF

        private fun syncWord(): Boolean =
            if (loas) h(0) == 0x56 && h(1) and 0xE0 == 0xE0
            else h(0) == 0xFF && h(1) and 0xF6 == 0xF0

        private fun adtsFrameTicks(): Double {
            val rateIndex = (h(2) shr 2) and 0xF
            val rate = if (rateIndex < SAMPLE_RATES.size) SAMPLE_RATES[rateIndex] else 0
            // Each ADTS frame holds one to four raw blocks of 1024 samples. Example: 48 kHz, one
            // block: 1024 * 90000 / 48000 = 1920 ticks.
            return if (rate > 0) ((h(6) and 0x3) + 1) * 1024 * 90000.0 / rate else 0.0
        }

        /**
         * Derives the frame length from the LOAS/LATM StreamMuxConfig in the header; 0 when the
         * frame carries none or it cannot be read.
         */
        private fun latmFrameTicks(): Double {
            // Reads only the collected header bytes; a read past them sets overrun and yields
            // zero.
            val bits = Bits(header, 3, headerFill)
            if (bits.read(1) == 1) {
                configInfo = "useSameStreamMux"
                return 0.0
            }
            val muxVersion = bits.read(1)
            if (muxVersion == 1) {
                if (bits.read(1) == 1) {
                    configInfo = "audioMuxVersionA"
                    return 0.0
                }
                bits.latmValue()
            }
            bits.read(1) // allStreamSameTimeFraming
            val subFrames = bits.read(6) + 1
            bits.read(4) // numProgram
            bits.read(3) // numLayer
            if (muxVersion == 1) bits.latmValue() // ascLen
            val object0 = bits.objectType()
            val rate0 = bits.sampleRate()
            bits.read(4) // channels
            var object1 = object0
            // SBR and PS carry an extension rate and then the underlying object type.
            if (object0 == 5 || object0 == 29) {
                bits.sampleRate()
                object1 = bits.objectType()
            }
            var frameLengthFlag = 0
            if (object1 in GA_OBJECT_TYPES) {
                frameLengthFlag = bits.read(1)
            }
            configInfo = "muxVersion=$muxVersion aot=$object0/$object1 rate=$rate0 subFrames=$subFrames " +
                "frameLengthFlag=$frameLengthFlag overrun=${bits.overrun}"
            if (bits.overrun || rate0 <= 0) return 0.0
            val length = if (frameLengthFlag == 1) 960 else 1024
            // Example: 1024 samples, one subframe at 48 kHz give 1920 ticks, 21.33 ms.
            return length * subFrames * 90000.0 / rate0
        }

        private class Bits(private val data: ByteArray, startByte: Int, private val endByte: Int) {
            private var bit = startByte * 8
            var overrun = false

            fun read(count: Int): Int {
                var value = 0
                repeat(count) {
                    if (bit >= endByte * 8) {
                        overrun = true
                        return 0
                    }
                    value = (value shl 1) or
                        ((data[bit shr 3].toInt() ushr (7 - (bit and 7))) and 1)
                    bit++
                }
                return value
            }

            fun latmValue(): Int {
                // Two bits give the number of bytes, one to four, that follow.
                val bytes = read(2) + 1
                var value = 0
                repeat(bytes) { value = (value shl 8) or read(8) }
                return value
            }

            fun objectType(): Int {
                var value = read(5)
                // An escape value of 31 extends the type by six bits.
                if (value == 31) value = 32 + read(6)
                return value
            }

            fun sampleRate(): Int {
                val index = read(4)
                // Index 15 carries the rate explicitly in 24 bits.
                if (index == 15) return read(24)
                return if (index < SAMPLE_RATES.size) SAMPLE_RATES[index] else 0
            }
        }
    }

    class Factory(private val upstream: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = TsTimestampRepairDataSource(upstream.createDataSource())
    }

    private companion object {
        const val TAG = "PelvaraTsRepair"

        const val SYNC = 0x47

        const val TS_PACKET_LENGTH = 188

        /** The read buffer: 256 packets. */
        const val READ_LENGTH = 256 * TS_PACKET_LENGTH
        /**
         * PTS, DTS and PCR base are 33-bit values in 90 kHz ticks.
         */
        const val WRAP = 1L shl 33

        /** Ten seconds; a larger clock step or lead is a jump. */
        const val MAX_CLOCK_STEP = 90000L * 10

        /** A frame clock this far ahead of the stream clock is re-anchored. */
        const val REANCHOR = 90000L * 15

        /** A frame clock this far behind the stream clock is re-anchored. */
        const val REANCHOR_BEHIND = 90000L * 2

        /** The largest input step a track stamped by arrival still follows. */
        const val MAX_STEP = 90000L

        /** The output clock's step across a jump. */
        const val PCR_INTERVAL = 90000L / 25

        /** The lead given to a restamped track when no other track has one: half a second. */
        const val DEFAULT_LEAD = 45000L

        /** Ten seconds. */
        const val MAX_LEAD = 90000L * 10

        /** Ticks per frame (1024 samples at 48 kHz) until the stream's own configuration is read. */
        const val DEFAULT_FRAME_TICKS = 90000.0 / 46.875

        /** AAC sampling frequencies by index. */
        val SAMPLE_RATES = intArrayOf(
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350,
        )

        /** Audio object types whose configuration starts with the frame length flag. */
        val GA_OBJECT_TYPES = setOf(1, 2, 3, 4, 6, 7, 17, 19, 20, 21, 22, 23)
    }
}
