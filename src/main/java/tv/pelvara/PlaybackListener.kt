/*
 * Player events reach the page through report(), which drops everything once a newer playback has
 * replaced this one; every delayed action is a Runnable on the controller's progressHandler that
 * checks isCurrent() again when it runs. FrozenFrameCheck and TitleWatchdog share this listener's
 * public fields and call back into rebuildFrozen, reopenTitle and giveUpOnTitle. Every reopen goes
 * through reopenAfter, which spaces closes and reopens using controller.lastStreamClosedAt, a
 * value that all listeners share. A live fault goes reconnect → probePath → reopenAfter plus
 * openCheck, and the next onIsPlayingChanged(true) clears all fault counters. cancelTimers is
 * handed to the controller and also makes any probe answer still in flight stale.
 */
package tv.pelvara

import android.util.Log
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONObject
import tv.pelvara.NativePlaybackController.Companion.CONNECTION_RELEASE_WINDOW_MS
import tv.pelvara.NativePlaybackController.Companion.CONNECTION_RETRY_DELAY_MS
import tv.pelvara.NativePlaybackController.Companion.DECODER_RECOVERY_DELAY_MS
import tv.pelvara.NativePlaybackController.Companion.DECODER_RECOVERY_LIMIT
import tv.pelvara.NativePlaybackController.Companion.DECODER_RECOVERY_WINDOW_MS
import tv.pelvara.NativePlaybackController.Companion.FROZEN_CHECK_INTERVAL_MS
import tv.pelvara.NativePlaybackController.Companion.FROZEN_REBUILD_LIMIT
import tv.pelvara.NativePlaybackController.Companion.FROZEN_REBUILD_WINDOW_MS
import tv.pelvara.NativePlaybackController.Companion.PATH_PROBE_INTERVAL_MS
import tv.pelvara.NativePlaybackController.Companion.PATH_PROBE_TIMEOUT_MS
import tv.pelvara.NativePlaybackController.Companion.PATH_RESUME_GRACE_MS
import tv.pelvara.NativePlaybackController.Companion.PATH_WAIT_LIMIT_MS
import tv.pelvara.NativePlaybackController.Companion.RECONNECTING_DETAIL
import tv.pelvara.NativePlaybackController.Companion.RECONNECT_INTERVALS_MS
import tv.pelvara.NativePlaybackController.Companion.RECONNECT_OPEN_LIMIT_MS
import tv.pelvara.NativePlaybackController.Companion.REPLAY_NOT_IN_ARCHIVE_MESSAGE
import tv.pelvara.NativePlaybackController.Companion.STALL_RECONNECT_MS
import tv.pelvara.NativePlaybackController.Companion.STREAM_CLOSE_GAP_MS
import tv.pelvara.NativePlaybackController.Companion.TAG
import tv.pelvara.NativePlaybackController.Companion.TITLE_REOPEN_LIMIT
import tv.pelvara.NativePlaybackController.Companion.TITLE_STALLED_MESSAGE
import tv.pelvara.NativePlaybackController.Companion.TITLE_WATCHDOG_INTERVAL_MS

/**
 * Reports one playback's player state to the page and recovers from its faults: live streams are
 * reconnected once their path answers again, on-demand titles are reopened by the title watchdog.
 * play() attaches a new listener for each playback; once it is stale (isCurrent() false) it reports
 * nothing and starts nothing.
 */
class PlaybackListener(
  private val activePlayer: ExoPlayer,
  private val controller: NativePlaybackController,
  private val id: String,
  private val generation: Long,
) : Player.Listener {
  /**
   * Every timer below is posted here, and StreamPathProbe answers on it too, so all state changes
   * happen on this one thread.
   */
  private val handler = controller.progressHandler
  /**
   * Both checks are Runnables posted on the handler; they take this listener so they can read and
   * write the baseline fields below.
   */
  private val frozenCheck = FrozenFrameCheck(this, activePlayer, controller)
  private val titleWatchdog = TitleWatchdog(this, activePlayer, controller)

  // FrozenFrameCheck's baseline: frames counted, since when, at which position.
  var frozenFrames = -1L
  var frozenSince = 0L
  var frozenPosition = 0L

  // TitleWatchdog's clocks.
  var titleBufferingSince = 0L
  /**
   * Reset to the current time and buffered position each time an on-demand title starts buffering.
   */
  var titleLastData = 0L
  var titleLastBuffered = 0L
  /**
   * Cleared whenever playback resumes, so a title gets up to TITLE_REOPEN_LIMIT reopens per stall
   * before giveUpOnTitle.
   */
  private var titleReopens = 0

  // An adopted stream is already playing when its listener is attached.
  private var hasPlayed = activePlayer.isPlaying
  /**
   * Only chooses the detail text of "loading" reports.
   */
  private var reconnecting = false
  /**
   * Index into RECONNECT_INTERVALS_MS: attempt 0 waits the first interval, and once it reaches the
   * list's size the next reconnect fails.
   */
  private var reconnectAttempts = 0
  /**
   * Preferred over a made-up exception, so the page sees the real cause.
   */
  private var lastError: PlaybackException? = null
  /**
   * Zero means no wait for the path is running; it is set by the first probe and cleared when the
   * path answers or play resumes.
   */
  private var pathWaitSince = 0L
  private var pathWasDown = false
  // Counts path probes; a probe's answer is taken only while it is the latest one.
  private var probes = 0
  /**
   * One connection-limit retry per playing spell.
   */
  private var connectionRetried = false
  /**
   * Times of recent decoder recoveries, oldest first, pruned to DECODER_RECOVERY_WINDOW_MS.
   */
  private val decoderRecoveries = ArrayDeque<Long>()

  /**
   * Written by reopenAfter and read when reopen fires; the reopen that fires uses the position
   * from the last call.
   */
  private var reopenPosition = 0L
  private val reopen = Runnable {
    // playWhenReady is passed on, so a paused title is reopened paused.
    if (isCurrent()) controller.loadCurrentItem(activePlayer, activePlayer.playWhenReady, reopenPosition)
  }
  // A live stream still buffering after STALL_RECONNECT_MS is reconnected.
  private val stallCheck = Runnable {
    if (isCurrent() && activePlayer.playbackState == Player.STATE_BUFFERING) reconnect("stalled")
  }
  // A reconnect that is not playing within RECONNECT_OPEN_LIMIT_MS counts as failed.
  private val openCheck = Runnable {
    if (isCurrent() && !activePlayer.isPlaying) reconnect("open took too long")
  }
  /**
   * Probes with no backoff; since the path was down, an answer then waits PATH_RESUME_GRACE_MS.
   */
  private val pathRetry = Runnable { if (isCurrent()) probePath(0L) }

  init {
    // An assignment, so the controller keeps only the most recently built listener's cancelTimers.
    controller.cancelPlaybackTimers = ::cancelTimers
    // No first frame comes for an adopted stream: its frozen-picture check starts now.
    if (hasPlayed && controller.firstFrameRendered) onRenderedFirstFrame()
  }

  fun isCurrent(): Boolean =
    !controller.released && generation == controller.playbackGeneration && id == controller.playbackId

  private fun cancelTimers() {
    // Bumping the counter makes any probe answer still on its way stale.
    probes += 1
    handler.removeCallbacks(frozenCheck)
    handler.removeCallbacks(titleWatchdog)
    handler.removeCallbacks(reopen)
    handler.removeCallbacks(stallCheck)
    handler.removeCallbacks(openCheck)
    handler.removeCallbacks(pathRetry)
  }

  private fun onDemand() = controller.isOnDemandItem(controller.currentItem)

  // On-demand titles reopen where they were; live streams from their start.
  private fun resumePosition() = if (onDemand()) activePlayer.currentPosition else 0L

  /**
   * A stale listener's reports are dropped here as well as at each callback.
   */
  private fun report(state: String, detail: String = "", failureKind: String = "") {
    if (isCurrent()) controller.notifyState(id, state, detail, failureKind)
  }

  private fun fail(error: PlaybackException) {
    // Cancelled first, so no pending reopen or retry runs after the error is shown.
    cancelTimers()
    report("error", controller.friendlyPlaybackError(error), controller.playbackFailureKind(error))
  }

  // Closes the stream and opens it again no sooner than STREAM_CLOSE_GAP_MS after the last close, so
  // the provider has let go of the old connection.
  private fun reopenAfter(delayMs: Long, startPositionMs: Long) {
    val now = System.currentTimeMillis()
    // After a player error ExoPlayer is already idle, so it is not stopped and lastStreamClosedAt
    // keeps the earlier close time.
    if (activePlayer.playerError == null && activePlayer.currentMediaItem != null) {
      activePlayer.stop()
      controller.lastStreamClosedAt = now
    }
    reopenPosition = startPositionMs
    handler.removeCallbacks(reopen)
    // Say the gap is 1000 ms and the last close was 300 ms ago: a reopen asked for at 0 ms is
    // posted 700 ms later. If this call just stopped the stream, the wait is the larger of delayMs
    // and the whole gap.
    handler.postDelayed(reopen, maxOf(delayMs, controller.lastStreamClosedAt + STREAM_CLOSE_GAP_MS - now))
  }

  override fun onPlaybackStateChanged(playbackState: Int) {
    if (!isCurrent()) return
    when (playbackState) {
      Player.STATE_BUFFERING -> {
        report("loading", if (reconnecting) RECONNECTING_DETAIL else "")
        // On-demand titles are watched by the title watchdog from a fresh baseline; live streams
        // get the stall timer only after they have played, so a first open is not cut short.
        if (onDemand()) {
          val now = System.currentTimeMillis()
          titleBufferingSince = now
          titleLastData = now
          titleLastBuffered = activePlayer.bufferedPosition
          handler.removeCallbacks(titleWatchdog)
          handler.postDelayed(titleWatchdog, TITLE_WATCHDOG_INTERVAL_MS)
        } else if (hasPlayed) {
          handler.removeCallbacks(stallCheck)
          handler.postDelayed(stallCheck, STALL_RECONNECT_MS)
        }
      }
      Player.STATE_READY -> {
        handler.removeCallbacks(stallCheck)
        // Reaching READY ends a live stall; playWhenReady tells playing from paused.
        report(if (activePlayer.playWhenReady) "playing" else "paused")
      }
      Player.STATE_ENDED -> {
        // A live stream only ends when the provider closes it.
        if (onDemand()) report("stopped") else reconnect("stream ended")
      }
    }
  }

  override fun onIsPlayingChanged(isPlaying: Boolean) {
    // Only the change to playing matters; pauses and stalls are handled by the state callbacks.
    if (!isCurrent() || !isPlaying) return
    // Playing again: the faults behind us are forgotten.
    hasPlayed = true
    lastError = null
    reconnecting = false
    reconnectAttempts = 0
    pathWaitSince = 0L
    connectionRetried = false
    titleReopens = 0
    handler.removeCallbacks(openCheck)
    // Scheduled again on each start of play.
    controller.scheduleAudioCheck(activePlayer)
  }

  override fun onRenderedFirstFrame() {
    if (!isCurrent()) return
    // Kept on the controller so a listener that adopts this stream can start its frozen check at
    // once.
    controller.firstFrameRendered = true
    controller.applyStacking()
    // -1 makes FrozenFrameCheck start from a new baseline after each first frame.
    frozenFrames = -1L
    frozenSince = System.currentTimeMillis()
    handler.removeCallbacks(frozenCheck)
    handler.postDelayed(frozenCheck, FROZEN_CHECK_INTERVAL_MS)
  }

  fun rebuildFrozen(frozenMs: Long) {
    val now = System.currentTimeMillis()
    val rebuilds = controller.frozenRebuilds
    // controller.frozenRebuilds is shared by all listeners, so the limit counts rebuilds across
    // channel changes made within FROZEN_REBUILD_WINDOW_MS.
    while (rebuilds.isNotEmpty() && now - rebuilds.first() >= FROZEN_REBUILD_WINDOW_MS) rebuilds.removeFirst()
    // Past the limit the frozen picture is left as it is; the sound goes on.
    if (rebuilds.size >= FROZEN_REBUILD_LIMIT) {
      Log.w(TAG, "picture frozen for $frozenMs ms; $FROZEN_REBUILD_LIMIT rebuilds already, leaving it")
      return
    }
    rebuilds.addLast(now)
    Log.w(TAG, "picture frozen for $frozenMs ms; rebuilding $id")
    reopenAfter(0L, resumePosition())
  }

  fun reopenTitle(reason: String) {
    if (titleReopens >= TITLE_REOPEN_LIMIT) {
      giveUpOnTitle(reason)
      return
    }
    titleReopens += 1
    Log.w(TAG, "reopening $id ($reason), attempt $titleReopens")
    // Reopens at the current position even if the title is not the current item's type; callers
    // only reach here for on-demand items.
    reopenAfter(0L, activePlayer.currentPosition)
  }

  fun giveUpOnTitle(reason: String) {
    Log.w(TAG, "giving up on $id: $reason")
    cancelTimers()
    // Stopped directly and the close time recorded, so the next playback still keeps
    // STREAM_CLOSE_GAP_MS.
    activePlayer.stop()
    controller.lastStreamClosedAt = System.currentTimeMillis()
    report("error", TITLE_STALLED_MESSAGE)
  }

  // Live streams: backoff through RECONNECT_INTERVALS_MS, each attempt once the path answers.
  private fun reconnect(reason: String) {
    // Both are removed so neither triggers a second reconnect while this one is pending.
    handler.removeCallbacks(stallCheck)
    handler.removeCallbacks(openCheck)
    val error = lastError ?: PlaybackException(reason, null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)
    if (reconnectAttempts >= RECONNECT_INTERVALS_MS.size) {
      fail(error)
      return
    }
    val delayMs = RECONNECT_INTERVALS_MS[reconnectAttempts]
    reconnectAttempts += 1
    Log.w(TAG, "reconnecting $id ($reason), attempt $reconnectAttempts in $delayMs ms")
    // The backoff delay is not spent here: probePath waits for the path first and applies the
    // delay only once it answers.
    reconnecting = true
    report("loading", RECONNECTING_DETAIL)
    probePath(delayMs)
  }

  private fun probePath(delayMs: Long) {
    // Kept across retries, so PATH_WAIT_LIMIT_MS measures the whole outage and not one probe.
    if (pathWaitSince == 0L) pathWaitSince = System.currentTimeMillis()
    val probe = ++probes
    StreamPathProbe.check(controller.currentItem?.localConfiguration?.uri, PATH_PROBE_TIMEOUT_MS, handler) { reachable ->
      // Only the latest probe counts, and none once the timers are cancelled.
      if (!isCurrent() || probe != probes) return@check
      if (reachable) {
        pathWaitSince = 0L
        // A path that was down gets a grace period to settle before the stream is opened.
        val waitMs = if (pathWasDown) maxOf(delayMs, PATH_RESUME_GRACE_MS) else delayMs
        pathWasDown = false
        reopenAfter(waitMs, 0L)
        handler.removeCallbacks(openCheck)
        // The open deadline counts from when the reopen is due, not from now.
        handler.postDelayed(openCheck, waitMs + RECONNECT_OPEN_LIMIT_MS)
      } else if (System.currentTimeMillis() - pathWaitSince >= PATH_WAIT_LIMIT_MS) {
        fail(lastError ?: PlaybackException("no path", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
      } else {
        pathWasDown = true
        handler.postDelayed(pathRetry, PATH_PROBE_INTERVAL_MS)
      }
    }
  }

  private fun recoverDecoder(): Boolean {
    val now = System.currentTimeMillis()
    while (decoderRecoveries.isNotEmpty() && now - decoderRecoveries.first() >= DECODER_RECOVERY_WINDOW_MS) decoderRecoveries.removeFirst()
    if (decoderRecoveries.size >= DECODER_RECOVERY_LIMIT) return false
    decoderRecoveries.addLast(now)
    reopenAfter(DECODER_RECOVERY_DELAY_MS, resumePosition())
    return true
  }

  override fun onPlayerError(error: PlaybackException) {
    if (!isCurrent()) return
    Log.w(TAG, "playback error ${error.errorCodeName} for $id: ${controller.describeCause(error)}")
    lastError = error
    // lastError is kept before cancelTimers, which drops every timer and in-flight probe of the
    // fault being replaced.
    cancelTimers()
    val format = (error as? ExoPlaybackException)?.rendererFormat
    // Only an audio renderer's unsupported format or a failed audio track write counts as an audio
    // failure.
    val audioFailed = format?.sampleMimeType?.let(MimeTypes::isAudio) == true &&
      (controller.isUnsupportedFormat(error) || error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED)
    val request = controller.lastPlayRequest
    val path = controller.currentItem?.localConfiguration?.uri?.path.orEmpty()
    // The first branch that matches wins: a decoder failure first tries recoverAudio, then
    // recoverDecoder, and only then falls through; the connection-limit retry is tried before the
    // generic connection handling.
    when {
      // Passthrough the device cannot take: the same request again on a decoding player.
      controller.playerPassthrough && audioFailed && request != null -> {
        Log.w(TAG, "audio passthrough rejected; playing $id decoded")
        // Set before the request is replayed, so the new playback starts with the flag in place.
        controller.passthroughRejected = true
        controller.play(request.first, request.second, request.third, resumePosition())
      }
      (audioFailed || controller.isDecoderFailure(error)) &&
        controller.recoverAudio(activePlayer, format, controller.describeCause(error), afterError = true) -> Unit
      controller.isDecoderFailure(error) && recoverDecoder() -> Unit
      // A missing archive entry is final: the timers are already cancelled and nothing is retried.
      controller.isNotFound(error) && path.startsWith("/timeshift/") -> report("error", REPLAY_NOT_IN_ARCHIVE_MESSAGE)
      // The provider may still count the stream closed a moment ago: one retry.
      controller.isConnectionLimit(error) && !connectionRetried &&
        System.currentTimeMillis() - controller.lastStreamClosedAt < CONNECTION_RELEASE_WINDOW_MS -> {
        connectionRetried = true
        report("loading", RECONNECTING_DETAIL)
        reopenAfter(CONNECTION_RETRY_DELAY_MS, resumePosition())
      }
      controller.isConnectionFault(error) && onDemand() -> reopenTitle(controller.describeCause(error))
      controller.isConnectionFault(error) -> reconnect(controller.describeCause(error))
      else -> fail(error)
    }
  }

  override fun onTracksChanged(tracks: Tracks) {
    if (!isCurrent()) return
    controller.notifyAudioTracks(activePlayer, id)
    controller.notifySubtitleTracks(activePlayer, id)
  }

  override fun onCues(cueGroup: CueGroup) {
    // Only the first non-empty cue re-sends the subtitle tracks; later cues return early.
    if (!isCurrent() || controller.captionsSeen || cueGroup.cues.isEmpty()) return
    controller.captionsSeen = true
    controller.notifySubtitleTracks(activePlayer, id)
  }

  override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
    if (!isCurrent()) return
    val metadata = JSONObject()
    mediaMetadata.title?.let { metadata.put("title", it.toString()) }
    mediaMetadata.artist?.let { metadata.put("artist", it.toString()) }
    mediaMetadata.station?.let { metadata.put("station", it.toString()) }
    mediaMetadata.genre?.let { metadata.put("genre", it.toString()) }
    // Only fields present are sent, and no call is made when all four are absent.
    if (metadata.length() > 0) controller.notifyMetadata(id, metadata)
  }
}
