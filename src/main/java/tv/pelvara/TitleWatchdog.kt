/*
 * Polls a buffering title every `TITLE_WATCHDOG_INTERVAL_MS`, using timestamps kept on the
 * `PlaybackListener`. It reposts itself only while its listener is current and the player is still
 * buffering, so leaving that state ends the loop.
 */
package tv.pelvara

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import tv.pelvara.NativePlaybackController.Companion.TITLE_BUFFERING_LIMIT_MS
import tv.pelvara.NativePlaybackController.Companion.TITLE_NO_DATA_MS
import tv.pelvara.NativePlaybackController.Companion.TITLE_WATCHDOG_INTERVAL_MS

// Gives up on, or reopens, a title that keeps buffering without progress.
class TitleWatchdog(
  private val listener: PlaybackListener,
  private val activePlayer: ExoPlayer,
  private val controller: NativePlaybackController,
) : Runnable {
  override fun run() {
    if (listener.isCurrent() && activePlayer.playbackState == Player.STATE_BUFFERING) {
      val now = System.currentTimeMillis()
      if (!activePlayer.playWhenReady) {
        // While paused, the clocks start over.
        listener.titleBufferingSince = now
        listener.titleLastData = now
      }
      val buffered = activePlayer.bufferedPosition
      // Any change in buffered position, up or down, counts as fresh data.
      if (buffered != listener.titleLastBuffered) {
        listener.titleLastBuffered = buffered
        listener.titleLastData = now
      }
      // Checked before the no-data limit: a trickle of data every 10 s avoids a reopen but still
      // ends in giving up after 120 s of buffering.
      if (now - listener.titleBufferingSince >= TITLE_BUFFERING_LIMIT_MS) {
        listener.giveUpOnTitle("too slow")
        return
      }
      if (now - listener.titleLastData >= TITLE_NO_DATA_MS) {
        listener.reopenTitle("no data for ${(now - listener.titleLastData) / 1000} s")
        return
      }
      controller.progressHandler.postDelayed(this, TITLE_WATCHDOG_INTERVAL_MS)
    }
  }
}
