package tv.pelvara

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import java.util.Locale

/**
 * Resilience logic for audio-track selection, isolated from the player.
 */
internal class AudioTrackGuard {

    companion object {
        /** Audio encodings that FFmpeg decodes first. */
        val FFMPEG_FIRST_AUDIO = setOf(
            MimeTypes.AUDIO_AC3, MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_E_AC3_JOC,
            MimeTypes.AUDIO_TRUEHD,
            MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_DTS_HD, MimeTypes.AUDIO_DTS_EXPRESS,
        )

        /** Case-insensitive ISO 639 match with a few 2-letter/3-letter
         *  aliases. */
        fun sameLanguage(trackLanguage: String?, preferred: String): Boolean {
            // A blank preference never matches, so nextPlayable falls through to the default
            // track.
            if (preferred.isBlank() || trackLanguage.isNullOrBlank()) return false
            // Region subtags are dropped, so "en-US" matches "en".
            val track = trackLanguage.lowercase(Locale.ROOT).substringBefore('-')
            val want = preferred.lowercase(Locale.ROOT).substringBefore('-')
            if (track == want) return true
            val aliases = mapOf(
                "fr" to setOf("fre", "fra"),
                "en" to setOf("eng"),
            )[want] ?: emptySet()
            // Aliases go one way only: a preferred "fr" matches a "fre" track, but a preferred
            // "fre" does not match an "fr" track.
            return track in aliases
        }
    }

    /** Formats that failed to decode, so they are not picked again. */
    private val failed = mutableSetOf<String>()

    fun reset() = failed.clear()

    fun markFailed(format: Format) {
        failed.add(key(format))
    }

    fun isFailed(format: Format): Boolean = key(format) in failed

    /** Supported by the device and not marked as failed. */
    fun isPlayable(group: Tracks.Group, index: Int): Boolean =
        group.isTrackSupported(index) && !isFailed(group.getTrackFormat(index))

    /** Next playable audio track: preferred language first, then the
     *  file's default track, then anything playable at all. Returns the
     *  group + track index. */
    fun nextPlayable(tracks: Tracks, language: String): Pair<TrackGroup, Int>? {
        val candidates = buildList {
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_AUDIO) continue
                for (i in 0 until group.length) {
                    if (isPlayable(group, i)) add(group to i)
                }
            }
        }
        // Candidates keep the order of the groups and tracks, so each tier picks the earliest
        // match.
        val pick = candidates.firstOrNull {
            sameLanguage(it.first.getTrackFormat(it.second).language, language)
        } ?: candidates.firstOrNull {
            (it.first.getTrackFormat(it.second).selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0
        } ?: candidates.firstOrNull()
        return pick?.let { it.first.mediaTrackGroup to it.second }
    }

    fun selectedFormat(tracks: Tracks): Format? =
        tracks.groups.firstNotNullOfOrNull { group ->
            if (group.type != C.TRACK_TYPE_AUDIO) return@firstNotNullOfOrNull null
            (0 until group.length).firstNotNullOfOrNull { i ->
                if (group.isTrackSelected(i)) group.getTrackFormat(i) else null
            }
        }

    /**
     * Several Format fields are combined so that tracks which share an id but differ in codec,
     * language or channel count are told apart.
     */
    private fun key(format: Format): String =
        "${format.id}|${format.sampleMimeType}|${format.language}|${format.channelCount}|${format.label}"
}
