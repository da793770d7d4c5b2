package tv.pelvara

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer

/**
 * VOD-only: on a seek, release the MediaCodec instead of flushing it; a fresh
 * codec is created on the first sample after the seek.
 */
@UnstableApi
private class NoFlushVideoRenderer(
    builder: MediaCodecVideoRenderer.Builder,
) : MediaCodecVideoRenderer(builder) {
    override fun flushOrReleaseCodec(): Boolean {
        // No codec yet: nothing to flush or release.
        if (codec == null) return false
        // Deliberately NOT codec.flush(): release the codec; it is recreated
        // on the first sample after the seek.
        releaseCodec()
        // True reports the codec as released, so it is rebuilt on the next sample.
        return true
    }
}
