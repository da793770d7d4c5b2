// Stands in for the device's video decoders (MediaCodec): Robolectric's MediaCodec shadows are given
// an H.264 decoder that passes each sample through as its output buffer, so the player decodes and
// plays video under Robolectric. Tests, the start command and runs share it.
package tv.pelvara.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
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
  }
}
