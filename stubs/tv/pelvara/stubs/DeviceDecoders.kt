// Stands in for the device's decoders (MediaCodec): Robolectric's MediaCodec shadows are given an
// H.264 video decoder that passes each sample through as its output buffer, and an MPEG audio layer
// II decoder that hands out each frame's 1152 samples a channel as 16-bit PCM made of the frame's
// bytes, so the player decodes and plays under Robolectric. Tests, the start command and runs share it.
package tv.pelvara.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.common.MimeTypes
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object DeviceDecoders {
  private const val BUFFER_SIZE = 150_000

  fun install() {
    val name = "pelvara.decoder.avc"
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
      .setMediaFormat(format)
      .setIsEncoder(false)
      .setProfileLevels(arrayOf(CodecProfileLevel().apply {
        profile = CodecProfileLevel.AVCProfileHigh
        level = CodecProfileLevel.AVCLevel51
      }))
      .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
      .build()
    ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build()
    )
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output ->
      output.put(input)
    })
    val audio = "pelvara.decoder.mp2"
    val audioFormat = MediaFormat().apply {
      setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG_L2)
      setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
    }
    val audioCapabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
      .setMediaFormat(audioFormat).setIsEncoder(false).setProfileLevels(arrayOf()).build()
    ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder().setName(audio).setIsEncoder(false).setCapabilities(audioCapabilities).build()
    )
    ShadowMediaCodec.addDecoder(audio, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output ->
      // A layer II frame holds 1152 samples a channel (one channel when the header's mode bits are 3).
      if (input.remaining() < 4) return@CodecConfig
      val channels = if (input.get(input.position() + 3).toInt() and 0xC0 == 0xC0) 1 else 2
      val frame = ByteArray(input.remaining()).also { input.get(it) }
      // Not decoded sound: the frame's bytes cycled to 4,608 bytes for stereo or 2,304 for mono.
      repeat(1152 * channels * 2) { output.put(frame[it % frame.size]) }
    })
  }
}
