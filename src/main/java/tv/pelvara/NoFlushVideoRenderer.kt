package tv.pelvara

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer

/**
 * VOD-only: on a seek, release the MediaCodec instead of flushing it; a fresh
 * codec is created on the first sample after the seek.
 */
@UnstableApi
internal class NoFlushVideoRenderer(
    builder: MediaCodecVideoRenderer.Builder,
) : MediaCodecVideoRenderer(builder) {
    override fun onPositionReset(positionUs: Long, joining: Boolean) {
        // No codec yet: nothing to flush or release.
        // Deliberately NOT codec.flush(): release the codec; it is recreated
        // on the first sample after the seek.
        if (codec != null) releaseCodec()
        // With no codec left, the reset that follows has nothing to flush.
        super.onPositionReset(positionUs, joining)
    }
}
