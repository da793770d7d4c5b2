package tv.pelvara

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * Sizes the media buffer to the device instead of one size for all. Two
 * plants, live and movie, share one allocator; `onDemand` picks the one
 * that answers queries.
 */
@UnstableApi
class PlaybackLoadControl(context: Context, backBufferMs: Int) : LoadControl {

    private val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
    /**
     * One byte budget feeds both plants; the live plant uses it only as a cap below the default.
     */
    private val budget = MediaBufferBudget.bytes(context)
    private val live: DefaultLoadControl
    private val vod: DefaultLoadControl

    /**
     * Read from Media3's loading/playback threads, hence @Volatile.
     */
    @Volatile
    var onDemand = false

    init {
        val liveBuilder =
            DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBackBuffer(backBufferMs, true)
        // Example: a 96 MB budget (100663296 bytes) is below 131072000 and caps live buffering; a
        // 160 MB budget leaves the default.
        if (budget < 131_072_000) {
            // Only bind the byte budget when it is below Media3's default video
            // target (131072000 bytes); an unconditional setTargetBufferBytes
            // would raise live buffering on large-heap devices.
            liveBuilder.setTargetBufferBytes(budget)
        }
        live = liveBuilder.build()
        vod = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBackBuffer(backBufferMs, true)
            // min == max: fill up to 180 s ahead; start after 1 s, restart after 8 s.
            .setBufferDurationsMs(
                VOD_BUFFER_MS,
                VOD_BUFFER_MS,
                VOD_START_MS,
                VOD_RESTART_MS,
            )
            // The device's byte budget caps the movie buffer.
            .setTargetBufferBytes(budget)
            .build()
        Log.i(
            TAG,
            "media buffer: up to ${budget / (1024 * 1024)} MB " +
                "(heap ${Runtime.getRuntime().maxMemory() / (1024 * 1024)} MB); " +
                "movies ${VOD_BUFFER_MS / 1000} s ahead, live 50 s",
        )
    }

    /**
     * Read once per call; flipping onDemand between calls moves later queries to the other plant.
     */
    private val active: DefaultLoadControl get() = if (onDemand) vod else live

    // State changes reach both plants, the active one last; queries go to the
    // active plant only.
    private fun each(apply: (DefaultLoadControl) -> Unit) {
        // The active plant is read once, so a concurrent flip of onDemand cannot apply the change
        // to one plant twice and skip the other.
        val current = active
        apply(if (current === live) vod else live)
        apply(current)
    }

    override fun onPrepared(playerId: PlayerId) =
        each { it.onPrepared(playerId) }

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<ExoTrackSelection>,
    ) = each { it.onTracksSelected(parameters, trackGroups, trackSelections) }

    override fun onStopped(playerId: PlayerId) =
        each { it.onStopped(playerId) }

    override fun onReleased(playerId: PlayerId) =
        each { it.onReleased(playerId) }

    /**
     * Both plants were built on this allocator, so the player sees one shared pool whichever plant
     * is active.
     */
    override fun getAllocator(): Allocator = allocator

    override fun getBackBufferDurationUs(playerId: PlayerId): Long =
        active.getBackBufferDurationUs(playerId)

    override fun retainBackBufferFromKeyframe(
        playerId: PlayerId,
    ): Boolean = active.retainBackBufferFromKeyframe(playerId)

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean =
        active.shouldContinueLoading(parameters)

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean =
        active.shouldStartPlayback(parameters)

    private companion object {
        const val TAG = "PelvaraPlayback"
        // With 180 s as both minimum and maximum, loading stops on the byte budget or on reaching
        // 180 s.
        const val VOD_BUFFER_MS = 180_000 // min == max: the byte budget is the governor
        const val VOD_START_MS = 1_000
        const val VOD_RESTART_MS = 8_000
    }
}
