package tv.pelvara

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import tv.pelvara.NativePlaybackController.Companion.FROZEN_CHECK_INTERVAL_MS
import tv.pelvara.NativePlaybackController.Companion.FROZEN_PICTURE_MS

// Rebuilds the pipeline when the picture stops while the playback position
// keeps moving.
class FrozenFrameCheck(
  private val listener: PlaybackListener,
  private val activePlayer: ExoPlayer,
  private val controller: NativePlaybackController,
) : Runnable {
  override fun run() {
    // A stale listener ends the check without posting again.
    if (!listener.isCurrent()) return
    val counters = activePlayer.videoDecoderCounters
    val now = System.currentTimeMillis()
    // Only a picture that should be moving is judged.
    if (counters == null ||
      activePlayer.videoFormat == null ||
      !activePlayer.isPlaying ||
      activePlayer.playbackState != Player.STATE_READY
    ) {
      // -1 marks "no baseline", so the next playing tick records frames before any freeze can be
      // judged.
      listener.frozenFrames = -1
      listener.frozenSince = now
      controller.progressHandler.postDelayed(this, FROZEN_CHECK_INTERVAL_MS)
      return
    }
    counters.ensureUpdated()
    // Skipped and dropped buffers count as progress, so a decoder that is only dropping frames is
    // not treated as frozen.
    val frames = counters.renderedOutputBufferCount.toLong() +
      counters.skippedOutputBufferCount + counters.droppedBufferCount
    val position = activePlayer.currentPosition
    // A moving position with no new frames means the picture is frozen.
    if (frames == listener.frozenFrames && position != listener.frozenPosition && listener.frozenFrames >= 0L) {
      if (now - listener.frozenSince >= FROZEN_PICTURE_MS) {
        listener.rebuildFrozen(now - listener.frozenSince)
        return
      }
    } else {
      listener.frozenFrames = frames
      listener.frozenSince = now
    }
    listener.frozenPosition = position
    controller.progressHandler.postDelayed(this, FROZEN_CHECK_INTERVAL_MS)
  }
}
