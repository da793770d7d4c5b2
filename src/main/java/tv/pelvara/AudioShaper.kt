/*
 * Reads 16-bit or float PCM frame by frame, folds layouts above two channels to stereo, applies
 * the manual boost and a slow leveling gain that moves toward a target level, then limits peaks
 * under a ceiling and writes 16-bit output. onConfigure fixes the output format, onFlush copies
 * the negotiated formats into the fields queueInput uses, and onReset clears the leveling state.
 * Running sums feed a level report about every ten seconds.
 */
package tv.pelvara

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/** Stereo downmix, automatic loudness normalization and a peak limiter. */
@OptIn(UnstableApi::class)
internal class AudioShaper : BaseAudioProcessor() {

    /** Read on the audio thread. */
    @Volatile var boostDb: Int = 0
    /**
     * queueInput reads this once per buffer; when off, the leveling gain glides back to 0 dB
     * instead of jumping.
     */
    @Volatile var normalize: Boolean = true

    private var inChannels = 0
    private var outChannels = 0
    private var floatInput = false
    private var sampleRate = 48_000

    // Automatic leveling gain: a slow AGC applied on top of the manual boost.
    private var meanSquare = 0.0
    /**
     * Stays within -6..+12 dB because it only steps toward a clamped target, survives flushes, and
     * is zeroed only by onReset.
     */
    private var agcGainDb = 0.0

    // Soft limiter state on the output level.
    private var limiterGain = 1.0
    /**
     * Per-frame rise of limiterGain; at 48 kHz it is 1/7200, so recovering from 0 to 1 takes 150
     * ms.
     */
    private var releaseStep = 0.0

    // Periodic logging
    private var logFrames = 0L
    private var logInSquare = 0.0
    private var logOutSquare = 0.0
    private var logOutPeak = 0.0
    private var logMinLimiter = 1.0

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        val out = if (inputAudioFormat.channelCount > 2) 2 else inputAudioFormat.channelCount
        android.util.Log.d(
            TAG,
            "sound: ${inputAudioFormat.channelCount} ch in, $out ch out, " +
                "${inputAudioFormat.sampleRate} Hz, normalization=$normalize boost=$boostDb dB",
        )
        return AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, out, C.ENCODING_PCM_16BIT)
    }

    override fun onFlush() {
        inChannels = inputAudioFormat.channelCount
        outChannels = outputAudioFormat.channelCount
        floatInput = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        sampleRate = inputAudioFormat.sampleRate.coerceAtLeast(8_000)
        releaseStep = 1.0 / (sampleRate * (RELEASE_MS / 1000.0))
        limiterGain = 1.0
    }

    override fun onReset() {
        meanSquare = 0.0
        agcGainDb = 0.0
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val bytesPerSample = if (floatInput) 4 else 2
        // Example: 4800 bytes of 16-bit six-channel input give 4800/12 = 400 frames and 400*2*2 =
        // 1600 output bytes.
        val frames = inputBuffer.remaining() / (bytesPerSample * inChannels)
        if (frames == 0) return
        // order() changes inputBuffer itself, so the reads below advance its position and consume
        // the input.
        val src = inputBuffer.order(ByteOrder.nativeOrder())
        val dst: ByteBuffer = replaceOutputBuffer(frames * outChannels * 2)

        val frame = DoubleArray(inChannels)
        val outFrame = DoubleArray(outChannels)
        val boostGain = 10.0.pow(boostDb / 20.0)
        val normalizing = normalize
        // Steps are in dB per frame: at 48 kHz a 6 dB rise takes 3 s and a 6 dB fall 0.6 s.
        val attackStep = AGC_RISE_DB_PER_S / sampleRate // +2 dB/s approach upward (gain too low)
        val releaseGainStep = AGC_FALL_DB_PER_S / sampleRate // snappy
        // One-pole smoothing with a 3 s time constant; at 48 kHz alpha is 1/144000.
        val agcAlpha = 1.0 / (sampleRate * AGC_WINDOW_S)

        repeat(frames) {
            for (ch in 0 until inChannels) frame[ch] = if (floatInput) src.float.toDouble() else src.short / 32768.0
            fold(frame, outFrame)

            // Measure the momentary level of the folded (output) signal.
            var power = 0.0
            for (ch in 0 until outChannels) power += outFrame[ch] * outFrame[ch]
            power /= outChannels
            logInSquare += power

            // AGC: track the mean level and adapt the gain only above the gate.
            if (normalizing) {
                meanSquare += agcAlpha * (power - meanSquare)
                // The 1e-12 floor keeps log10 finite when meanSquare is zero, giving -120 dB,
                // which is below the gate.
                val levelDb = 10 * log10(meanSquare + 1e-12)
                if (levelDb > GATE_DB) {
                    // Example: a mean of -30 dB asks for +10 dB; a mean of -5 dB asks for -15 dB
                    // but is clamped to -6.
                    val target = (TARGET_DB - levelDb).coerceIn(-MAX_CUT_DB, MAX_BOOST_DB)
                    agcGainDb += (target - agcGainDb).coerceIn(-releaseGainStep, attackStep)
                }
                // else: hold gain during silence/quiet passages.
            } else if (agcGainDb != 0.0) {
                // Disabled: glide back to unity.
                agcGainDb += (0.0 - agcGainDb).coerceIn(-releaseGainStep, releaseGainStep)
            }

            val gain = boostGain * 10.0.pow(agcGainDb / 20.0)
            var peak = 0.0
            for (ch in 0 until outChannels) {
                outFrame[ch] *= gain
                peak = max(peak, kotlin.math.abs(outFrame[ch]))
            }

            // Soft limiter: instant attack on peaks, smooth release.
            val wanted = if (peak * limiterGain > CEILING) CEILING / peak else 1.0
            limiterGain = if (wanted < limiterGain) wanted else min(wanted, limiterGain + releaseStep)
            logMinLimiter = min(logMinLimiter, limiterGain)

            var smooth = 0.0
            for (ch in 0 until outChannels) {
                // The clamp to ±1 keeps the 32767 scaling inside Short range.
                val limited = (outFrame[ch] * limiterGain).coerceIn(-1.0, 1.0)
                smooth += limited * limited
                logOutPeak = max(logOutPeak, kotlin.math.abs(limited))
                dst.putShort((limited * 32767.0).toInt().toShort())
            }
            logOutSquare += smooth / outChannels
        }
        dst.flip()

        logFrames += frames
        // Checked once per buffer, so a report follows the buffer that crosses ten seconds of
        // frames, and it averages over every frame since the previous report.
        if (logFrames >= sampleRate * LOG_EVERY_S) {
            val inRmsDb = db(sqrt(logInSquare / logFrames))
            val outRmsDb = db(sqrt(logOutSquare / logFrames))
            val outPeakDb = db(logOutPeak)
            val agcDb = "%+.1f".format(if (normalizing) agcGainDb else 0.0)
            android.util.Log.d(
                TAG,
                "sound: in $inRmsDb → out $outRmsDb dBFS rms, peak $outPeakDb, " +
                    "normalization $agcDb dB, boost +$boostDb dB, limiter ${db(logMinLimiter)} dB",
            )
            logFrames = 0
            logInSquare = 0.0
            logOutSquare = 0.0
            logOutPeak = 0.0
            logMinLimiter = 1.0
        }
    }

    private class Layout(val center: Int, val leftSurrounds: IntArray, val rightSurrounds: IntArray)

    // Center and surround channel positions by channel count.
    private fun layoutOf(channels: Int): Layout = when (channels) {
        /**
         * Except for four channels, the third channel is treated as center; eight or more channels
         * use two surround pairs, and any further channels, like index 3 of six, are never mixed.
         */
        3 -> Layout(2, intArrayOf(), intArrayOf())
        4 -> Layout(-1, intArrayOf(2), intArrayOf(3)) // quad
        5 -> Layout(2, intArrayOf(3), intArrayOf(4))
        6 -> Layout(2, intArrayOf(4), intArrayOf(5)) // 5.1
        7 -> Layout(2, intArrayOf(4), intArrayOf(5))
        else -> Layout(2, intArrayOf(4, 6), intArrayOf(5, 7)) // 7.1
    }

    private fun fold(frame: DoubleArray, out: DoubleArray) {
        if (inChannels == 1) { out[0] = frame[0]; return }
        if (inChannels == 2) { out[0] = frame[0]; out[1] = frame[1]; return }
        val layout = layoutOf(inChannels)
        var left = frame[0]
        var right = frame[1]
        if (layout.center >= 0) {
            left += frame[layout.center] * CENTER
            right += frame[layout.center] * CENTER
        }
        for (i in layout.leftSurrounds) left += frame[i] * SURROUND
        for (i in layout.rightSurrounds) right += frame[i] * SURROUND
        // Example: 5.1 with every channel at 0.5 gives left = (0.5 + 0.5 + 0.354) * 0.6 ≈ 0.81.
        out[0] = left * FOLD_SCALE
        out[1] = right * FOLD_SCALE
    }

    /**
     * Values at or below 1e-9 print -inf instead of going through log10; 0.5 prints -6.0.
     */
    private fun db(v: Double): String = if (v <= 1e-9) "-inf" else "%.1f".format(20 * log10(v))

    companion object {
        private const val TAG = "PelvaraPlayback"
        const val CENTER = 1.0
        const val SURROUND = 0.7071
        // Scale applied to the summed downmix.
        const val FOLD_SCALE = 0.6
        // Automatic leveling: target level and bounds of the gain.
        const val TARGET_DB = -20.0
        const val MAX_BOOST_DB = 12.0
        const val MAX_CUT_DB = 6.0
        const val GATE_DB = -50.0
        const val AGC_WINDOW_S = 3.0
        const val AGC_RISE_DB_PER_S = 2.0
        const val AGC_FALL_DB_PER_S = 10.0
        const val CEILING = 0.891 // -1 dBFS
        const val RELEASE_MS = 150.0
        const val LOG_EVERY_S = 10
    }
}
