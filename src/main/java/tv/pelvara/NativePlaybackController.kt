/*
 * Runs a native ExoPlayer inside a page hosted by a WebView. The page drives it through play,
 * pause, seek, track and frame calls. Each call is posted to the UI thread and guarded by
 * `playbackId` through `matches`. Results go back to the page as `window.__pelvara*` script calls,
 * which are dropped once released or once the title has changed. `play` must come first: it builds
 * or reuses the player through `ensurePlayer`, replaces the `PlaybackListener` through
 * `invalidatePlaybackListener` and `attachPlaybackListener`, then loads the item. The listener and
 * its timers call back into the internal members here, and the bumped `playbackGeneration` lets
 * them notice they are stale.
 */
package tv.pelvara

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import kotlin.collections.ArrayDeque

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns at most one ExoPlayer at a time and reuses it across titles until its audio-only or
 * passthrough mode must change. After `release()`, `released` stays true, and `play`, the ticker,
 * `notifyState` and every posted script return early.
 */
class NativePlaybackController(
  private val activity: Activity,
  internal val webView: WebView,
) {
  /**
   * Starts hidden; `play` shows it, and `stop` and `release` hide it again. RESIZE_MODE_ZOOM fills
   * the frame by cropping instead of letterboxing.
   */
  val view = PlayerView(activity).apply {
    setBackgroundColor(Color.BLACK)
    useController = false
    keepScreenOn = true
    visibility = View.GONE
    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
  }
  /**
   * Sits in the PlayerView's overlay layer (see `init`). It is shown only while inline and a style
   * is set.
   */
  private val cornerView = FrameCornerView(activity).apply {
    visibility = View.GONE
  }
  /**
   * Base HTTP client shared by the recorder and, through `newBuilder`, by each player. The
   * interceptor holds every request until `VpnRuntimeState.awaitNotConnecting` returns. A call
   * timeout of 0 puts no limit on a whole call, so an endless live stream is bounded only by the
   * 15 s connect and 30 s read timeouts.
   */
  private val playbackClient = OkHttpClient.Builder()
    .addInterceptor { chain ->
      VpnRuntimeState.awaitNotConnecting()
      chain.proceed(chain.request())
    }
    .callTimeout(0, TimeUnit.MILLISECONDS)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .followRedirects(true)
    .followSslRedirects(true)
    .build()
  /**
   * Null before the first `play`, after `release`, and briefly while `play` swaps a player of the
   * wrong mode.
   */
  internal var player: ExoPlayer? = null
  /**
   * An empty value means nothing is playing. `matches`, `ownsCurrentItem` and the posted scripts
   * all compare against it.
   */
  internal var playbackId = ""
  /**
   * The last item built by `play`'s opening branch; `loadCurrentItem` reloads this item.
   */
  internal var currentItem: MediaItem? = null
  /**
   * Compared with the player's current media id in `ownsCurrentItem`, so progress and track
   * reports only describe the item this controller loaded.
   */
  internal var currentMediaId = ""
  /**
   * Stored only after the address has passed the scheme check. It holds URL, MIME hint and
   * playback id, in that order.
   */
  internal var lastPlayRequest: Triple<String, String, String>? = null
  internal var inlineMode = false
  internal var released = false

  /**
   * Uses the same visibility rule as `updateFrame`, so the corner ends up right whichever of the
   * two runs last.
   */
  fun updateFrameStyle(style: FrameCornerView.Style?) {
    activity.runOnUiThread {
      cornerView.style = style
      cornerView.visibility = if (inlineMode && style != null) View.VISIBLE else View.GONE
    }
  }
  @Volatile var mediaActive = false
    private set
  var onMediaEnded: (() -> Unit)? = null
  // Runs a while after playback went inactive; if nothing made it active
  // again in the meantime, the media is reported as ended.
  private val mediaEndedCheck = Runnable {
    if (!mediaActive && !released) onMediaEnded?.invoke()
  }
  /**
   * Set by `ensurePlayer`. While null, `loadCurrentItem` skips the TS path and falls back to
   * `setMediaItem`.
   */
  private var dataSourceFactory: DataSource.Factory? = null
  /**
   * Told by `loadCurrentItem`, before each `prepare`, whether the item is on demand.
   */
  private var loadControl: PlaybackLoadControl? = null
  private var playerAudioOnly = false
  // Passthrough is fixed when the player is built; play() rebuilds the
  // player when the wanted mode no longer matches.
  private var audioPassthrough = false
  /**
   * The passthrough mode the current player was built with. `play` compares it with the wanted
   * mode.
   */
  internal var playerPassthrough = false
  // Keeps passthrough off once it has been rejected; setAudioPassthrough
  // clears it.
  internal var passthroughRejected = false

  /**
   * Shares `playbackClient`, so recording requests wait on the same VPN check.
   */
  val recorder = Recorder(activity, playbackClient)
  // Only one listener is attached at a time; invalidatePlaybackListener
  // removes the previous one.
  private var playbackListener: Player.Listener? = null
  /**
   * Invoked and cleared by `invalidatePlaybackListener` before a listener is dropped, so its
   * timers cannot fire for a later title.
   */
  internal var cancelPlaybackTimers: (() -> Unit)? = null
  // Bumped each time the listener is replaced, so a listener can tell that
  // it is stale.
  internal var playbackGeneration = 0L
  /**
   * Main-looper handler for the progress ticker, the audio check, the media-ended check and the
   * watchdog runnables. All of them run on the UI thread alongside the public calls.
   */
  internal val progressHandler = Handler(Looper.getMainLooper())
  /**
   * Reposts itself every `PROGRESS_INTERVAL_MS`. The loop stops once released, without a player,
   * or with an empty `playbackId`. `stop` and `restartProgressTicker` remove any pending run, so
   * at most one chain is kept alive.
   */
  private val progressTicker = object : Runnable {
    override fun run() {
      val activePlayer = player
      if (released || activePlayer == null || playbackId.isBlank()) return
      // Only titles with a known duration that are not live report progress.
      if (activePlayer.duration != C.TIME_UNSET && !activePlayer.isCurrentMediaItemLive) {
        notifyProgress(activePlayer, playbackId)
      }
      // Reposts even while the duration is unknown or the stream is live, so reporting begins once
      // a duration appears.
      progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
    }
  }

  /**
   * Lays the corner view over the whole picture inside the player's overlay layer.
   */
  init {
    view.overlayFrameLayout?.addView(
      cornerView,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
    )
  }

  // The id to file a recording under, or null when nothing live is playing:
  // on-demand titles are not recorded.
  fun recordablePlaybackId(): String? {
    val item = currentItem ?: return null
    val mediaId = currentMediaId
    if (playbackId.isBlank() || mediaId.isBlank() || isOnDemandItem(item)) return null
    return mediaId
  }

  /**
   * Declares CEA-608 captions on accessibility channel 1 for TS streams, so the extractor exposes
   * them as a subtitle track. Only the TS path of `loadCurrentItem` uses these extractors.
   */
  private val tsExtractors = DefaultExtractorsFactory()
    .setTsSubtitleFormats(
      listOf(
        Format.Builder()
          .setSampleMimeType(MimeTypes.APPLICATION_CEA608)
          .setAccessibilityChannel(1)
          .setLabel("Closed captions")
          .build()
      )
    )

  // A zero-sized frame means full screen; any other size places the player
  // inline at that rect.
  fun updateFrame(left: Int, top: Int, width: Int, height: Int) {
    activity.runOnUiThread {
      // If the view is not attached yet, the call changes nothing, not even `inlineMode`.
      val parent = view.parent as? ViewGroup ?: return@runOnUiThread
      val params = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
      // For example, (0, 0, 0, 0) or a width of 0 gives full screen; (100, 50, 640, 360) gives a
      // 640×360 inline frame at 100,50. Negative sizes also count as full screen.
      inlineMode = width > 0 && height > 0
      cornerView.visibility = if (inlineMode && cornerView.style != null) View.VISIBLE else View.GONE
      if (!inlineMode) {
        params.width = FrameLayout.LayoutParams.MATCH_PARENT
        params.height = FrameLayout.LayoutParams.MATCH_PARENT
        params.leftMargin = 0
        params.topMargin = 0
      } else {
        params.width = width
        params.height = height
        params.leftMargin = left
        params.topMargin = top
      }
      // Inline playback is muted.
      player?.volume = if (inlineMode) 0f else 1f
      view.layoutParams = params
      // Must follow the `inlineMode` update, since the stacking rule reads it.
      applyStacking()
      parent.requestLayout()
    }
  }

  // Times of recent rebuilds after a frozen picture.
  internal val frozenRebuilds = ArrayDeque<Long>()

  /**
   * Called whenever `inlineMode`, `firstFrameRendered` or `playbackId` may have changed, so the
   * web page stays on top until an inline picture actually exists.
   */
  internal fun applyStacking() {
    // The picture goes above the web view only once an inline stream has
    // rendered its first frame.
    if (inlineMode && firstFrameRendered && playbackId.isNotBlank()) {
      view.bringToFront()
    } else {
      webView.bringToFront()
    }
  }

  /**
   * Validates the address, then either adopts the running stream or opens a new one. The progress
   * ticker is restarted in both cases. `startPositionMs` is used only when a new stream is opened.
   */
  fun play(streamUrl: String, mimeType: String, requestedPlaybackId: String, startPositionMs: Long = 0) {
    activity.runOnUiThread {
      // Blank ids are refused, so an empty `playbackId` keeps meaning idle.
      if (released || requestedPlaybackId.isBlank()) return@runOnUiThread
      // Any parse failure becomes null and is reported below as an invalid address.
      val uri = runCatching { Uri.parse(streamUrl) }.getOrNull()
      // The `file` scheme is accepted only when the recorder recognises the canonical path.
      // `canonicalFile` resolves `..` and links before that check.
      val isRecordingFile = uri?.scheme == "file" &&
        uri.path?.let { recorder.isRecordingFile(File(it).canonicalFile) } == true
      if (uri == null || !(isRecordingFile || ((uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()))) {
        notifyState(requestedPlaybackId, "error", "This channel has an invalid stream address.")
        return@runOnUiThread
      }

      // Exact match after trimming; any other hint, such as `audio/mpeg`, means a normal video
      // player.
      val audioOnly = mimeType.trim() == AUDIO_ONLY_HINT
      // A rejected passthrough stays off until `setAudioPassthrough` is called again.
      val wantPassthrough = audioPassthrough && !passthroughRejected
      lastPlayRequest = Triple(streamUrl, mimeType, requestedPlaybackId)

      // A player built for the other audio-only or passthrough mode is
      // replaced, unless it still plays this same stream without an error.
      player?.let { existing ->
        if (playerAudioOnly != audioOnly || playerPassthrough != wantPassthrough) {
          // Compared before the player is dropped: a same-address stream without an error keeps
          // its player despite the mode mismatch.
          val sameUri = existing.currentMediaItem?.localConfiguration?.uri == uri
          if (!sameUri || existing.playerError != null) {
            // Counters are logged before release, while they can still be read.
            logDecoderCounters(existing)
            invalidatePlaybackListener(existing)
            view.player = null
            existing.release()
            player = null
          }
        }
      }

      // Returns the surviving player, or builds one with the current audio-only and passthrough
      // modes.
      val activePlayer = ensurePlayer(audioOnly)
      val sourceUnchanged = activePlayer.currentMediaItem?.localConfiguration?.uri == uri
      // A live stream of the same address that is still running is adopted
      // instead of being reopened.
      val canResume = playbackId.isNotBlank() &&
        sourceUnchanged &&
        activePlayer.playerError == null &&
        activePlayer.playbackState != Player.STATE_ENDED &&
        !isOnDemandItem(activePlayer.currentMediaItem)

      // Must run before `playbackId` changes: it cancels the old listener's timers and bumps
      // `playbackGeneration`. The bumped value captured next is then handed to the new listener.
      invalidatePlaybackListener(activePlayer)
      playbackId = requestedPlaybackId
      val generation = playbackGeneration

      view.visibility = View.VISIBLE
      if (canResume) {
        Log.d(TAG, "play: adopting running stream for $requestedPlaybackId")
        attachPlaybackListener(activePlayer, requestedPlaybackId, generation)
        // The adopted stream keeps its position and buffer; only the page state is refreshed.
        activePlayer.playWhenReady = true
        notifyState(requestedPlaybackId, if (activePlayer.isPlaying) "playing" else "loading")
      } else {
        Log.d(TAG, "play: opening stream for $requestedPlaybackId (inline=$inlineMode)")
        // An explicit hint wins over the path extension. A null result leaves the type for
        // ExoPlayer to infer.
        val resolvedMimeType = normalizePlaybackMimeType(mimeType)
          ?: inferPlaybackMimeType(uri)
        val media = MediaItem.Builder()
          .setUri(uri)
          .setMediaId(requestedPlaybackId)
        if (resolvedMimeType != null) media.setMimeType(resolvedMimeType)

        currentMediaId = requestedPlaybackId
        // Clears failed-track memory and the one-shot audio-problem flag, so the new title starts
        // with every audio track eligible.
        audioGuard.reset()
        audioOutputSeen = false
        audioProblemSent = false
        // Drops any pending silence check left over from the previous title.
        progressHandler.removeCallbacks(audioCheck)
        // Undo audio overrides and a disabled audio track left over from the
        // previous title.
        activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
          .buildUpon()
          .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
          .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
          .build()
        // Tells the recorder which title now owns the stream.
        recorder.onPlaybackChanged(requestedPlaybackId)
        attachPlaybackListener(activePlayer, requestedPlaybackId, generation)
        // Puts the web page back on top until the new stream renders its first frame.
        firstFrameRendered = false
        applyStacking()
        notifyState(playbackId, "loading")
        // A previous item is still loaded; the close time is stamped before `loadCurrentItem`
        // stops it.
        if (activePlayer.currentMediaItem != null) {
          lastStreamClosedAt = System.currentTimeMillis()
          logDecoderCounters(activePlayer)
        }
        currentItem = media.build()
        // Negative start positions are clamped to 0.
        loadCurrentItem(activePlayer, startPositionMs = startPositionMs.coerceAtLeast(0L))
      }
      restartProgressTicker()
    }
  }

  /**
   * Stops and clears the player first, so the old source is closed before the new one opens. TS
   * items get a progressive source with timestamp repair over the recorder-wrapped factory. The
   * recorder's lambda reads `currentMediaId` each time it runs, not once.
   */
  internal fun loadCurrentItem(activePlayer: ExoPlayer, playWhenReady: Boolean = true, startPositionMs: Long = 0L) {
    val item = currentItem ?: return
    val sourceFactory = dataSourceFactory

    activePlayer.stop()
    activePlayer.clearMediaItems()
    // Set before `prepare`, so the load control buffers the new item for on-demand or live from
    // the start.
    loadControl?.onDemand = isOnDemandItem(item)
    // Taken only when the MIME type was resolved to MP2T, from the hint or a `.ts` path; other
    // types use the player's default media source factory.
    if (sourceFactory != null && item.localConfiguration?.mimeType == MimeTypes.VIDEO_MP2T) {
      activePlayer.setMediaSource(
        ProgressiveMediaSource.Factory(
          TsTimestampRepairDataSource.Factory(recorder.wrap(sourceFactory) { currentMediaId }),
          tsExtractors
        ).createMediaSource(item),
        startPositionMs,
      )
    } else {
      activePlayer.setMediaItem(item, startPositionMs)
    }
    activePlayer.playWhenReady = playWhenReady
    activePlayer.prepare()
  }

  /**
   * A blank requested id matches whatever is playing. `paused` is reported even when no player
   * exists.
   */
  fun pause(requestedPlaybackId: String = "") {
    activity.runOnUiThread {
      if (!matches(requestedPlaybackId)) return@runOnUiThread
      player?.pause()
      notifyState(playbackId, "paused")
    }
  }

  fun resume(requestedPlaybackId: String = "") {
    activity.runOnUiThread {
      if (!matches(requestedPlaybackId)) return@runOnUiThread
      player?.play()
      notifyState(playbackId, "playing")
    }
  }

  /**
   * Keeps the player for reuse and only empties it. The listener is removed before
   * `player.stop()`, so its timers no longer run for this title. Reporting `stopped` turns
   * `mediaActive` false and arms the media-ended check.
   */
  fun stop(requestedPlaybackId: String = "") {
    activity.runOnUiThread {
      if (!matches(requestedPlaybackId)) return@runOnUiThread
      val stoppedPlaybackId = playbackId
      Log.d(TAG, "stop: $stoppedPlaybackId (inline=$inlineMode)")
      if (player?.currentMediaItem != null) lastStreamClosedAt = System.currentTimeMillis()
      player?.let { logDecoderCounters(it) }
      invalidatePlaybackListener(player)
      player?.stop()
      player?.clearMediaItems()
      recorder.onPlaybackChanged(null)
      playbackId = ""
      firstFrameRendered = false
      progressHandler.removeCallbacks(progressTicker)
      view.visibility = View.GONE
      applyStacking()
      if (stoppedPlaybackId.isNotBlank()) notifyState(stoppedPlaybackId, "stopped")
    }
  }

  /**
   * On the UI thread, the nested `runOnUiThread` in `pause`/`resume` runs at once, so the toggle
   * takes effect immediately.
   */
  fun togglePlayPause() {
    activity.runOnUiThread {
      val activePlayer = player ?: return@runOnUiThread
      if (playbackId.isBlank()) return@runOnUiThread
      if (activePlayer.isPlaying) pause(playbackId)
      else resume(playbackId)
    }
  }

  fun seekTo(requestedPlaybackId: String, positionMs: Long) {
    activity.runOnUiThread {
      if (!matches(requestedPlaybackId)) return@runOnUiThread
      val activePlayer = player ?: return@runOnUiThread
      // The container is logged so that a rejected seek can be traced.
      val container = currentItem?.localConfiguration?.let { it.mimeType ?: it.uri.lastPathSegment?.substringAfterLast('.', "") }
      Log.i(TAG, "seek to ${positionMs / 1000} s: seekable=${activePlayer.isCurrentMediaItemSeekable} duration=${activePlayer.duration / 1000} s container=$container")
      if (!activePlayer.isCurrentMediaItemSeekable) return@runOnUiThread
      // An unknown (negative) or zero duration leaves no upper bound. For example, duration 120000
      // and a request of 150000 seeks to 120000.
      val maxPosition = activePlayer.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
      activePlayer.seekTo(positionMs.coerceIn(0L, maxPosition))
      notifyProgress(activePlayer, playbackId)
    }
  }

  /**
   * For example, a position of 10000 with a delta of −30000 seeks to 0.
   */
  fun seekBy(deltaMs: Long) {
    activity.runOnUiThread {
      val activePlayer = player ?: return@runOnUiThread
      if (playbackId.isBlank() || !activePlayer.isCurrentMediaItemSeekable) return@runOnUiThread
      val maxPosition = activePlayer.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
      activePlayer.seekTo((activePlayer.currentPosition + deltaMs).coerceIn(0L, maxPosition))
      notifyProgress(activePlayer, playbackId)
    }
  }

  fun requestProgress(requestedPlaybackId: String) {
    activity.runOnUiThread {
      if (!matches(requestedPlaybackId)) return@runOnUiThread
      val activePlayer = player ?: return@runOnUiThread
      notifyProgress(activePlayer, playbackId)
    }
  }

  /**
   * True only for full-screen playback with a known duration that is not live.
   */
  fun isOnDemandFullScreen(): Boolean {
    val activePlayer = player ?: return false
    return !released && !inlineMode && playbackId.isNotBlank() && activePlayer.duration != C.TIME_UNSET && !activePlayer.isCurrentMediaItemLive
  }

  fun dispatchMediaKey(action: String) {
    // `quote` yields a JS string literal. The optional call `?.(` makes a missing page hook a
    // no-op.
    val quotedAction = JSONObject.quote(action)
    webView.post {
      if (released) return@post
      webView.evaluateJavascript("window.__pelvaraNativeMediaKey?.($quotedAction);", null)
    }
  }

  fun requestAudioTracks(requestedPlaybackId: String) {
    activity.runOnUiThread {
      if (!matches(requestedPlaybackId)) return@runOnUiThread
      val activePlayer = player ?: return@runOnUiThread
      notifyAudioTracks(activePlayer, playbackId)
    }
  }

  /**
   * Ids that fail to parse, point outside the groups, are not audio, or are unsupported are
   * ignored without any report.
   */
  fun selectAudioTrack(requestedPlaybackId: String, trackId: String) {
    activity.runOnUiThread {
      if (!matches(requestedPlaybackId)) return@runOnUiThread
      val activePlayer = player ?: return@runOnUiThread
      // Track ids take the "group:track" form built by trackIdOf; subtitles use the same form.
      val selection = parseTrackId(trackId) ?: return@runOnUiThread
      val group = activePlayer.currentTracks.groups.getOrNull(selection.first) ?: return@runOnUiThread
      if (group.type != C.TRACK_TYPE_AUDIO ||
        selection.second !in 0 until group.length ||
        !group.isTrackSupported(selection.second)
      ) return@runOnUiThread
      // Clearing first leaves at most one audio override in place.
      activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
        .buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(selection.second)))
        .build()
    }
  }

  fun requestSubtitleTracks(requestedPlaybackId: String) {
    activity.runOnUiThread {
      if (!matches(requestedPlaybackId)) return@runOnUiThread
      val activePlayer = player ?: return@runOnUiThread
      notifySubtitleTracks(activePlayer, playbackId)
    }
  }

  /**
   * A blank id turns subtitles off. An invalid id returns before `parameters` is applied, so the
   * previous subtitle choice stays.
   */
  fun selectSubtitleTrack(requestedPlaybackId: String, trackId: String) {
    activity.runOnUiThread {
      if (!matches(requestedPlaybackId)) return@runOnUiThread
      val activePlayer = player ?: return@runOnUiThread
      val parameters = activePlayer.trackSelectionParameters
        .buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
      if (trackId.isBlank()) {
        activePlayer.trackSelectionParameters = parameters
          .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
          .build()
        return@runOnUiThread
      }

      val selection = parseTrackId(trackId) ?: return@runOnUiThread
      val group = activePlayer.currentTracks.groups.getOrNull(selection.first) ?: return@runOnUiThread
      if (group.type != C.TRACK_TYPE_TEXT ||
        selection.second !in 0 until group.length ||
        !group.isTrackSupported(selection.second)
      ) return@runOnUiThread
      activePlayer.trackSelectionParameters = parameters
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(selection.second)))
        .build()
    }
  }

  /**
   * Reads `playbackId` on the caller's thread; `stop` and `pause` then post their work to the UI
   * thread.
   */
  fun onHostStop() {
    if (playbackId.isBlank()) return
    // Inline playback is stopped; full-screen playback is only paused.
    if (inlineMode) stop(playbackId) else pause(playbackId)
  }

  fun onHostStart() {
    // The page decides what to do when the host comes back.
    webView.post {
      if (!released) webView.evaluateJavascript("window.dispatchEvent(new Event('pelvara-host-resume'));", null)
    }
  }

  /**
   * The recorder is released at once on the caller's thread, and the player later on the UI
   * thread. No `stopped` state is sent, because `playbackId` is cleared here.
   */
  fun release() {
    recorder.release()
    activity.runOnUiThread {
      released = true
      progressHandler.removeCallbacks(progressTicker)
      invalidatePlaybackListener(player)
      playbackId = ""
      view.player = null
      player?.release()
      player = null
      view.visibility = View.GONE
    }
  }

  fun dispatchRemoteAction(action: String) {
    val quotedAction = JSONObject.quote(action)
    webView.post {
      if (released) return@post
      webView.evaluateJavascript("window.__pelvaraNativeRemoteAction?.($quotedAction);", null)
    }
  }

  internal var firstFrameRendered = false
  internal var lastStreamClosedAt = 0L

  /**
   * `ensureUpdated` syncs the counters from the renderer before they are read.
   */
  internal fun logDecoderCounters(activePlayer: ExoPlayer) {
    val counters = activePlayer.videoDecoderCounters ?: return
    counters.ensureUpdated()
    Log.d(
      TAG,
      "video frames rendered=${counters.renderedOutputBufferCount} " +
        "dropped=${counters.droppedBufferCount} skipped=${counters.skippedOutputBufferCount} " +
        "maxConsecutiveDropped=${counters.maxConsecutiveDroppedBufferCount}",
    )
  }

  /**
   * Has no effect on the current player. The next `play` compares modes and rebuilds the player
   * when this value differs.
   */
  fun setAudioPassthrough(enabled: Boolean) {
    activity.runOnUiThread {
      audioPassthrough = enabled
      passthroughRejected = false
      Log.d(TAG, "audio passthrough ${if (enabled) "on" else "off"}")
    }
  }

  private var preferredAudioLanguage = ""

  fun setPreferredAudioLanguage(language: String) {
    activity.runOnUiThread {
      // For example, `"pt-BR"` stays as is, while a longer string is cut to its first 8
      // characters. The new preference is applied to the live player at once; `ensurePlayer`
      // applies it to later ones.
      preferredAudioLanguage = language.take(8) // language tag, bounded
      player?.let { it.trackSelectionParameters = withPreferredLanguage(it.trackSelectionParameters) }
    }
  }

  /**
   * A blank preference clears the list (the empty varargs call) instead of setting an empty
   * language.
   */
  private fun withPreferredLanguage(parameters: TrackSelectionParameters): TrackSelectionParameters =
    parameters.buildUpon()
      .apply {
        if (preferredAudioLanguage.isBlank()) setPreferredAudioLanguages()
        else setPreferredAudioLanguages(preferredAudioLanguage)
      }
      .build()

  // Marks the failed audio format and switches to the next playable audio
  // track, or turns audio off when none is left.
  internal fun recoverAudio(activePlayer: ExoPlayer, format: Format?, reason: String, afterError: Boolean): Boolean {
    // Returns false for a missing or non-audio format, so the caller handles the error another
    // way.
    val failed = format ?: return false
    if (failed.sampleMimeType?.let(MimeTypes::isAudio) != true) return false

    audioGuard.markFailed(failed)
    val next = audioGuard.nextPlayable(activePlayer.currentTracks, preferredAudioLanguage)
    Log.w(
      TAG,
      "audio track ${failed.sampleMimeType} ${failed.channelCount} ch lang=${failed.language} failed ($reason); " +
        (next?.let { "trying ${it.first.getFormat(it.second).sampleMimeType} lang=${it.first.getFormat(it.second).language}" } ?: "no other playable track"),
    )

    activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
      .buildUpon()
      .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
      .apply {
        if (next != null) {
          setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
          addOverride(TrackSelectionOverride(next.first, listOf(next.second)))
        } else {
          setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
        }
      }
      .build()
    // The new track must show its own audio output before the next check.
    audioOutputSeen = false
    // After an error the player has to be prepared again.
    if (afterError) activePlayer.prepare()
    // When no track is left, the page hears about it once. Otherwise the new track is checked
    // again after the wait.
    if (next == null) notifyAudioProblem(playbackId) else scheduleAudioCheck(activePlayer)
    return true
  }

  internal val audioGuard = AudioTrackGuard()
  /**
   * Set by `onAudioTrackInitialized`. A pending `audioCheck` that still finds it false treats the
   * track as silent.
   */
  internal var audioOutputSeen = false
  /**
   * Sent at most once per opened title; `play`'s opening branch resets it.
   */
  private var audioProblemSent = false
  internal fun scheduleAudioCheck(activePlayer: ExoPlayer) {
    progressHandler.removeCallbacks(audioCheck)
    // Gives the audio output time to start before the track is judged.
    if (activePlayer.isPlaying) progressHandler.postDelayed(audioCheck, AUDIO_OUTPUT_WAIT_MS)
  }

  private val audioCheck = Runnable { checkAudioOutput() }

  /**
   * For example, if a track is selected while playing and no AudioTrack starts within 8 s, the
   * selected format is marked failed and the next track is tried without preparing again.
   */
  private fun checkAudioOutput() {
    val activePlayer = player
    if (activePlayer == null || released || audioOutputSeen || !activePlayer.isPlaying) return
    audioGuard.selectedFormat(activePlayer.currentTracks)?.let {
      recoverAudio(activePlayer, it, "no sound after 8 s", afterError = false)
    }
  }

  internal fun notifyAudioProblem(id: String) {
    if (audioProblemSent) return
    audioProblemSent = true
    Log.w(TAG, "no playable sound track for $id")
    val script = "window.__pelvaraNativeAudioProblem?.(${JSONObject.quote(id)});"
    webView.post {
      // Dropped if another title took over before the post ran.
      if (released || playbackId != id) return@post
      webView.evaluateJavascript(script, null)
    }
  }

  /**
   * Applied straight to the processor fields without posting to the UI thread.
   */
  fun setAudioNormalization(enabled: Boolean) {
    audioShaper.normalize = enabled
    Log.d(TAG, "audio normalization ${if (enabled) "on" else "off"}")
  }

  /**
   * Snaps to 0, 3 or 6 dB, rounding down: 5 gives 3, 10 gives 6, and −2 gives 0.
   */
  fun setVolumeBoost(db: Int) {
    audioShaper.boostDb = when {
      db >= 6 -> 6
      db >= 3 -> 3
      else -> 0
    }
    Log.d(TAG, "volume boost +${audioShaper.boostDb} dB")
  }

  // Post-decode audio processing, used by the sink when passthrough is off.
  internal val audioShaper = AudioShaper()

  // Formats FFmpeg is to decode first get no MediaCodec decoders, as long as
  // the FFmpeg extension supports them.
  private val audioCodecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
    val decoderInfos = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
    // For example, a MIME type listed in `FFMPEG_FIRST_AUDIO` that FFmpeg supports gets no
    // MediaCodec decoders, so the FFmpeg renderer decodes it. Any other type keeps the default
    // decoder list.
    if (mimeType in AudioTrackGuard.FFMPEG_FIRST_AUDIO && FfmpegLibrary.supportsFormat(mimeType)) emptyList() else decoderInfos
  }

  /**
   * Returns the current player untouched. Otherwise it builds the network, renderer and sink stack
   * with the modes fixed now, and those modes cannot change later.
   */
  private fun ensurePlayer(audioOnly: Boolean): ExoPlayer {
    player?.let {
      return it
    }
    // Recorded here so `play` can tell when this player no longer fits a request.
    playerAudioOnly = audioOnly
    val passthrough = audioPassthrough && !passthroughRejected
    playerPassthrough = passthrough

    // Each player logs its own network calls, timed from when it was built.
    val httpFactory = OkHttpDataSource.Factory(playbackClient.newBuilder().eventListener(PlaybackNetworkLog()).build())
      .setUserAgent("Mozilla/5.0 PelvaraTV-Android/0.2")
      .setDefaultRequestProperties(
        mapOf(
          "Accept" to "application/vnd.apple.mpegurl, application/x-mpegURL, video/mp2t, video/mp4, video/x-matroska, video/webm, */*",
        )
      )
    // DefaultDataSource serves local and file URIs itself and hands http(s) to `httpFactory`.
    val defaultFactory = DefaultDataSource.Factory(activity, httpFactory)
    // The same wrapped factory feeds both the default media source factory and the TS path in
    // `loadCurrentItem`.
    val wrappedFactory = recorder.withParts(defaultFactory)
    dataSourceFactory = wrappedFactory

    val renderersFactory = object : DefaultRenderersFactory(activity) {
      override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
      ) {
        super.buildVideoRenderers(
          context,
          extensionRendererMode,
          mediaCodecSelector,
          enableDecoderFallback,
          eventHandler,
          eventListener,
          allowedVideoJoiningTimeMs,
          out,
        )
        // The stock MediaCodec video renderer is swapped for a
        // NoFlushVideoRenderer built with the same settings.
        val replaced = out.indexOfFirst { it is MediaCodecVideoRenderer }
        // If no MediaCodec video renderer was built, the list is left as it is.
        if (replaced >= 0) {
          out[replaced] = NoFlushVideoRenderer(
            MediaCodecVideoRenderer.Builder(context)
              .setCodecAdapterFactory(codecAdapterFactory)
              .setMediaCodecSelector(mediaCodecSelector)
              .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
              .setEnableDecoderFallback(enableDecoderFallback)
              .setEventHandler(eventHandler)
              .setEventListener(eventListener)
              .setMaxDroppedFramesToNotify(50)
          )
        }
      }

      // The passthrough sink queries the device through `context`, so it can pick encoded output.
      // The other sink uses fixed default capabilities and runs `audioShaper`, so it always
      // decodes to PCM.
      override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
      ): AudioSink =
        if (passthrough) {
          DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
        } else {
          DefaultAudioSink.Builder()
            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
            .setAudioProcessors(arrayOf(audioShaper))
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
        }
    }.apply {
      // The selector hands some audio formats to FFmpeg first; extension
      // renderers are on, and decoder fallback is allowed.
      setMediaCodecSelector(audioCodecSelector)
      // Extension renderers are allowed alongside MediaCodec ones, which is what lets FFmpeg take
      // the formats the selector leaves empty.
      setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
      setEnableDecoderFallback(true)
    }
    // Logs who decodes audio, so a silent session can be read from logcat.
    Log.d(TAG, "player created: audioOnly=$audioOnly passthrough=$passthrough ffmpeg=${FfmpegLibrary.isAvailable()} ${FfmpegLibrary.getVersion() ?: ""}")

    // Kept in a field so `loadCurrentItem` can switch it between on-demand and live.
    val loadControl = PlaybackLoadControl(activity, BACK_BUFFER_MS).also { this.loadControl = it }
    val newPlayer = ExoPlayer.Builder(activity, renderersFactory)
      .setMediaSourceFactory(DefaultMediaSourceFactory(wrappedFactory, SeekableMatroskaExtractorsFactory()))
      .setLoadControl(loadControl)
      .experimentalSetDynamicSchedulingEnabled(audioOnly)
      .build()
    newPlayer.addAnalyticsListener(object : AnalyticsListener {
      override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
      ) {
        Log.d(TAG, "audio decoder: $decoderName")
      }
      override fun onAudioTrackInitialized(
        eventTime: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig,
      ) {
        Log.d(
          TAG,
          "audio output: encoding=${audioTrackConfig.encoding} rate=${audioTrackConfig.sampleRate} " +
            "channelMask=${audioTrackConfig.channelConfig} offload=${audioTrackConfig.offload}",
        )
        // Marks that output started; a pending silence check then returns without acting.
        audioOutputSeen = true
      }
      override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
      ) {
        // The root cause is logged, cancelled loads marked as such.
        val cause = rootCause(error)
        val kind = if (wasCanceled) " (cancelled)" else ""
        // The whole message is capped at 240 characters.
        Log.w(TAG, "stream load error$kind: ${"${cause.javaClass.simpleName}: ${cause.message ?: "no detail"}".take(240)}")
      }
    })
    // A new player starts muted when inline, matching `updateFrame`.
    newPlayer.volume = if (inlineMode) 0f else 1f
    newPlayer.trackSelectionParameters = withPreferredLanguage(newPlayer.trackSelectionParameters)
    view.player = newPlayer
    player = newPlayer
    return newPlayer
  }

  /**
   * One instance per player client. All times are measured from when that player was built, not
   * from the start of each call.
   */
  private class PlaybackNetworkLog : EventListener() {
    private val startedAt = System.currentTimeMillis()
    private fun elapsed() = System.currentTimeMillis() - startedAt
    override fun responseHeadersEnd(call: Call, response: Response) {
      Log.d(TAG, "net: ${response.code} after ${elapsed()} ms (${call.request().url.host}, range=${call.request().header("Range")})")
    }
    override fun responseBodyEnd(call: Call, byteCount: Long) {
      Log.d(TAG, "net: body closed after ${elapsed()} ms, $byteCount bytes")
    }
    override fun callFailed(call: Call, ioe: IOException) {
      Log.d(TAG, "net: failed after ${elapsed()} ms: ${ioe.javaClass.simpleName} ${ioe.message}")
    }
  }

  private fun attachPlaybackListener(activePlayer: ExoPlayer, id: String, generation: Long) {
    // Each new listener starts as if no captions have been seen yet.
    captionsSeen = false
    playbackListener = PlaybackListener(activePlayer, this, id, generation)
      .also(activePlayer::addListener)
  }

  /**
   * Cancel timers, bump the generation, then detach. With a null player the listener is still
   * forgotten, though not removed from any player.
   */
  internal fun invalidatePlaybackListener(activePlayer: ExoPlayer?) {
    cancelPlaybackTimers?.invoke()
    cancelPlaybackTimers = null
    playbackGeneration += 1
    playbackListener?.let { activePlayer?.removeListener(it) }
    playbackListener = null
  }

  internal var captionsSeen = false

  private fun restartProgressTicker() {
    progressHandler.removeCallbacks(progressTicker)
    progressHandler.post(progressTicker)
  }

  /**
   * Walks the whole cause chain, so a 404 or 410 wrapped several levels deep still counts.
   */
  internal fun isNotFound(error: PlaybackException): Boolean {
    var cause: Throwable? = error
    while (cause != null) {
      if (cause is HttpDataSource.InvalidResponseCodeException &&
        (cause.responseCode == 404 || cause.responseCode == 410)
      ) return true
      cause = cause.cause
    }
    return false
  }

  internal fun isConnectionLimit(error: PlaybackException): Boolean {
    var cause: Throwable? = error
    while (cause != null) {
      // A 407 can arrive as a ProtocolException message rather than as an
      // HTTP response code.
      if (cause is ProtocolException && cause.message?.contains("407") == true) {
        return true
      }
      if (cause is HttpDataSource.InvalidResponseCodeException && cause.responseCode == 407) {
        return true
      }
      cause = cause.cause
    }
    return false
  }

  internal fun isOnDemandItem(item: MediaItem?): Boolean {
    val config = item?.localConfiguration ?: return false
    val path = config.uri.path.orEmpty()
    return config.mimeType in ON_DEMAND_MIME_TYPES ||
      path.startsWith("/movie/") ||
      path.startsWith("/series/") ||
      config.uri.scheme == "file" ||
      path.startsWith("/timeshift/")
  }

  internal fun describeCause(error: PlaybackException): String {
    val root = rootCause(error)
    // For example, an error without a cause yields its own message. A chain ending in
    // `UnknownHostException("x")` yields `"UnknownHostException: x"`, cut to 200 characters.
    return if (root === error) {
      error.message ?: "no detail"
    } else {
      "${root.javaClass.simpleName}: ${root.message ?: "no detail"}".take(200)
    }
  }

  /**
   * Stops at a cause that points to itself, so a self-referencing chain cannot loop.
   */
  private fun rootCause(error: Throwable): Throwable {
    var current = error
    while (true) {
      val next = current.cause
      if (next == null || next === current) return current
      current = next
    }
  }

  internal fun isDecoderFailure(error: PlaybackException) =
    error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
      error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED

  internal fun isConnectionFault(error: PlaybackException) =
    error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
      error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
      error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT

  internal fun isUnsupportedFormat(error: PlaybackException) =
    error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
    error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ||
    error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED

  /**
   * A refused connection or a bad HTTP status is checked before the codes below. For example, a
   * `ProtocolException` mentioning 407 gets the provider message, not the network one.
   */
  internal fun friendlyPlaybackError(error: PlaybackException): String =
    if (isConnectionLimit(error) || error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
      PROVIDER_REFUSED_MESSAGE
    } else {
      when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Unable to reach this channel. Check the VPN and provider connection."
        PlaybackException.ERROR_CODE_DECODING_FAILED -> "Playback failed while decoding this channel."
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> "This channel exceeds this device's playback capabilities."
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "This channel uses a codec that this device does not support."
        PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "This title's audio format can't be played on this device."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "The provider returned a malformed playlist or media stream."
        else -> "This channel is temporarily unavailable. Try another channel."
      }
    }

  /**
   * Matching is case-insensitive after trimming. For example, `" Application/X-MpegURL"` becomes
   * the HLS type, while `"video/unknown"` gives null and defers to the path.
   */
  private fun normalizePlaybackMimeType(mimeType: String): String? = when (mimeType.trim().lowercase()) {
    "application/x-mpegurl", "application/vnd.apple.mpegurl" -> MimeTypes.APPLICATION_M3U8
    MimeTypes.VIDEO_MP2T -> MimeTypes.VIDEO_MP2T
    MimeTypes.VIDEO_MP4 -> MimeTypes.VIDEO_MP4
    MimeTypes.VIDEO_MATROSKA -> MimeTypes.VIDEO_MATROSKA
    MimeTypes.VIDEO_WEBM -> MimeTypes.VIDEO_WEBM
    else -> null
  }

  /**
   * For example, `/live/1.TS` is lowercased and maps to MP2T. A path without a known extension
   * returns null.
   */
  private fun inferPlaybackMimeType(uri: Uri): String? {
    val path = uri.path.orEmpty().lowercase()
    return when {
      path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
      path.endsWith(".ts") -> MimeTypes.VIDEO_MP2T
      path.endsWith(".mp4") || path.endsWith(".m4v") -> MimeTypes.VIDEO_MP4
      path.endsWith(".mkv") -> MimeTypes.VIDEO_MATROSKA
      path.endsWith(".webm") -> MimeTypes.VIDEO_WEBM
      else -> null
    }
  }

  // "network" for connection failures, empty for everything else.
  internal fun playbackFailureKind(error: PlaybackException): String {
    // A connection limit is a provider refusal, so it is never reported as a network fault.
    if (isConnectionLimit(error)) return ""
    when (error.errorCode) {
      PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
      PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
      PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
      PlaybackException.ERROR_CODE_DECODING_FAILED,
      PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
      PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> return ""
      PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
      PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> return "network"
    }
    // Codes not listed above fall through to the cause chain. For example, an IO-unspecified error
    // caused by a `SocketTimeoutException` still counts as `"network"`.
    var cause: Throwable? = error.cause
    while (cause != null) {
      if (cause is UnknownHostException || cause is SocketTimeoutException ||
        cause is ConnectException || cause is SocketException || cause is SSLException
      ) return "network"
      cause = cause.cause
    }
    return ""
  }

  /**
   * Blank requests act on the current title. A mismatched id, or no current title at all, makes
   * the call a no-op.
   */
  private fun matches(requestedPlaybackId: String): Boolean =
    playbackId.isNotBlank() && (requestedPlaybackId.isBlank() || playbackId == requestedPlaybackId)

  internal fun notifyState(id: String, state: String, detail: String = "", failureKind: String = "") {
    if (released || id.isBlank()) return
    val wasActive = mediaActive
    // Every state except `stopped` and `error`, including `paused` and `loading`, counts as
    // active.
    mediaActive = state != "stopped" && state != "error"
    // When playback turns inactive, the media-ended check is (re)armed.
    if (wasActive && !mediaActive) {
      progressHandler.removeCallbacks(mediaEndedCheck)
      progressHandler.postDelayed(mediaEndedCheck, MEDIA_ENDED_SETTLE_MS)
    }
    val quotedId = JSONObject.quote(id)
    val quotedState = JSONObject.quote(state)
    val quotedDetail = JSONObject.quote(detail)
    val quotedKind = JSONObject.quote(failureKind)
    webView.post {
      if (released) return@post
      webView.evaluateJavascript("window.__pelvaraNativePlaybackState?.($quotedId,$quotedState,$quotedDetail,$quotedKind);", null)
    }
  }

  /**
   * Guards every track and progress report: the id must be current and the player must still hold
   * the item this controller loaded.
   */
  private fun ownsCurrentItem(activePlayer: Player, id: String): Boolean =
    !released && id.isNotBlank() && id == playbackId && activePlayer.currentMediaItem?.mediaId == currentMediaId

  private fun notifyProgress(activePlayer: Player, id: String) {
    if (!ownsCurrentItem(activePlayer, id)) return
    // An unknown duration (negative `TIME_UNSET`) is sent as −1.
    val duration = activePlayer.duration.takeIf { it >= 0L } ?: -1L
    val position = activePlayer.currentPosition.coerceAtLeast(0L)
    val buffered = activePlayer.bufferedPosition.coerceAtLeast(0L)
    val seekable = activePlayer.isCurrentMediaItemSeekable
    val live = activePlayer.isCurrentMediaItemLive
    val script = "window.__pelvaraNativePlaybackProgress?.(${JSONObject.quote(id)},$position,$duration,$buffered,$seekable,$live);"
    webView.post {
      if (released || playbackId != id) return@post
      webView.evaluateJavascript(script, null)
    }
  }

  internal fun notifyMetadata(id: String, metadata: JSONObject) {
    // The JSON is passed as a quoted string and parsed in the page, so its content cannot break
    // the script's syntax.
    val script = "window.__pelvaraNativePlaybackMetadata?.(${JSONObject.quote(id)},JSON.parse(${JSONObject.quote(metadata.toString())}));"
    webView.post {
      if (released || playbackId != id) return@post
      webView.evaluateJavascript(script, null)
    }
  }

  internal fun notifySubtitleTracks(activePlayer: Player, id: String) {
    if (!ownsCurrentItem(activePlayer, id)) return
    val tracks = JSONArray()
    activePlayer.currentTracks.groups.forEachIndexed { groupIndex, group ->
      if (group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
      for (trackIndex in 0 until group.length) {
        // Unsupported subtitle tracks are left out, whereas the audio list includes every track
        // with a `supported` flag.
        if (!group.isTrackSupported(trackIndex)) continue
        val format = group.getTrackFormat(trackIndex)
        tracks.put(
          JSONObject()
            .put("id", trackIdOf(groupIndex, trackIndex))
            .put("label", format.label ?: "")
            .put("language", format.language ?: "")
            .put("selected", group.isTrackSelected(trackIndex))
        )
      }
    }
    val script = "window.__pelvaraNativeSubtitleTracks?.(${JSONObject.quote(id)},JSON.parse(${JSONObject.quote(tracks.toString())}));"
    webView.post {
      if (released || playbackId != id) return@post
      webView.evaluateJavascript(script, null)
    }
  }

  internal fun notifyAudioTracks(activePlayer: Player, id: String) {
    if (!ownsCurrentItem(activePlayer, id)) return
    val tracks = JSONArray()
    activePlayer.currentTracks.groups.forEachIndexed { groupIndex, group ->
      if (group.type != C.TRACK_TYPE_AUDIO) return@forEachIndexed
      for (trackIndex in 0 until group.length) {
        val format = group.getTrackFormat(trackIndex)
        tracks.put(
          JSONObject()
            .put("id", trackIdOf(groupIndex, trackIndex))
            .put("label", format.label ?: "")
            .put("language", format.language ?: "")
            .put("channels", format.channelCount.coerceAtLeast(0))
            .put("supported", audioGuard.isPlayable(group, trackIndex))
            .put("selected", group.isTrackSelected(trackIndex))
        )
      }
    }
    val script = "window.__pelvaraNativeAudioTracks?.(${JSONObject.quote(id)},JSON.parse(${JSONObject.quote(tracks.toString())}));"
    webView.post {
      if (released || playbackId != id) return@post
      webView.evaluateJavascript(script, null)
    }
  }

  /**
   * Indexes into `currentTracks.groups` and into the group, as `parseTrackId` expects.
   */
  private fun trackIdOf(groupIndex: Int, trackIndex: Int) = "$groupIndex:$trackIndex"

  /**
   * For example, `"2:1"` gives (2, 1). `"2"`, `"a:1"`, `"-1:0"` and `"1:2:3"` (second part
   * `"2:3"`) all give null.
   */
  private fun parseTrackId(trackId: String): Pair<Int, Int>? {
    val parts = trackId.split(':', limit = 2)
    if (parts.size != 2) return null
    val groupIndex = parts[0].toIntOrNull() ?: return null
    val trackIndex = parts[1].toIntOrNull() ?: return null
    if (groupIndex < 0 || trackIndex < 0) return null
    return groupIndex to trackIndex
  }

  /**
   * Tuning values shared with the listener and the watchdog classes, which import them from here.
   */
  companion object {
    const val AUDIO_ONLY_HINT = "audio/*"
    const val AUDIO_OUTPUT_WAIT_MS = 8_000L
    const val BACK_BUFFER_MS = 30_000
    const val CONNECTION_RELEASE_WINDOW_MS = 15_000L
    const val CONNECTION_RETRY_DELAY_MS = 4_000L
    const val DECODER_RECOVERY_DELAY_MS = 1_000L
    const val DECODER_RECOVERY_LIMIT = 3
    const val DECODER_RECOVERY_WINDOW_MS = 60_000L
    const val FROZEN_CHECK_INTERVAL_MS = 2_000L
    const val FROZEN_PICTURE_MS = 6_000L
    const val FROZEN_REBUILD_LIMIT = 3
    const val FROZEN_REBUILD_WINDOW_MS = 600_000L
    const val MEDIA_ENDED_SETTLE_MS = 30_000L
    const val PATH_PROBE_INTERVAL_MS = 1_000L
    const val PATH_PROBE_TIMEOUT_MS = 2_000
    const val PATH_RESUME_GRACE_MS = 5_000L
    const val PATH_WAIT_LIMIT_MS = 30_000L
    const val PROGRESS_INTERVAL_MS = 1_000L
    const val PROVIDER_REFUSED_MESSAGE = "This channel is currently unavailable from your provider. Try again later."
    const val RECONNECTING_DETAIL = "reconnecting"
    const val RECONNECT_OPEN_LIMIT_MS = 20_000L
    const val REPLAY_NOT_IN_ARCHIVE_MESSAGE = "Your provider's archive doesn't have this programme. Try another one, or watch the channel live."
    const val STALL_RECONNECT_MS = 4_000L
    const val STREAM_CLOSE_GAP_MS = 2_000L
    const val TAG = "PelvaraPlayback"
    const val TITLE_BUFFERING_LIMIT_MS = 120_000L
    const val TITLE_NO_DATA_MS = 20_000L
    const val TITLE_REOPEN_LIMIT = 2
    const val TITLE_STALLED_MESSAGE = "This title stopped loading and could not recover. Check your connection, then try again."
    const val TITLE_WATCHDOG_INTERVAL_MS = 2_000L

    val RECONNECT_INTERVALS_MS = longArrayOf(500L, 2_000L, 4_000L, 8_000L, 15_000L, 30_000L)
    /**
     * Container types treated as on demand by `isOnDemandItem`; TS and HLS are not in the set.
     */
    val ON_DEMAND_MIME_TYPES = setOf(MimeTypes.VIDEO_MP4, MimeTypes.VIDEO_MATROSKA, MimeTypes.VIDEO_WEBM)
  }
}
