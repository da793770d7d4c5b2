package tv.pelvara

/**
 * Streaming count of a plain m3u body's entry lines (lines not starting with
 * `#`), skipping movie and series entries: lines containing `/movie/` or
 * `/series/`, case-insensitive. Works chunk by chunk, so a line may straddle
 * a read boundary.
 */
class PlaylistEntryCounter {
    var count = 0
        private set

    private var lineStarted = false
    private var isEntry = false
    private var vod = false
    private var movieMatched = 0
    private var seriesMatched = 0

    /** Feeds the first `length` bytes; leading whitespace on a line is skipped
     *  before the `#` check. */
    fun feed(bytes: ByteArray, length: Int) {
        var i = 0
        while (i < length) {
            // Masking to 0..255 keeps bytes ≥ 0x80 from matching as negative values; multibyte
            // UTF-8 never equals the ASCII pattern characters.
            val c = bytes[i].toInt() and 0xFF
            i++
            if (c == '\n'.code || c == '\r'.code) {
                // CRLF ends the line twice; the second call finds lineStarted false and counts
                // nothing.
                endLine()
                continue
            }
            if (!lineStarted) {
                // A whitespace-only line never starts, so it is not counted.
                if (c == ' '.code || c == '\t'.code || c == 0x0B || c == 0x0C) continue
                lineStarted = true
                // The first non-whitespace character is also fed to the matcher below when it is
                // not '#'.
                isEntry = c != '#'.code
            }
            // Once a line is known to be a comment or already matched, its remaining bytes are
            // skipped.
            if (!isEntry || vod) continue
            val l = if (c in 'A'.code..'Z'.code) c + ('a'.code - 'A'.code) else c
            movieMatched = advance(MOVIE, movieMatched, l)
            seriesMatched = advance(SERIES, seriesMatched, l)
            if (movieMatched == MOVIE.length || seriesMatched == SERIES.length) {
                vod = true
            }
        }
    }

    /** A final line counts even if the stream ends without a newline. */
    fun finish() = endLine()

    private fun endLine() {
        // Resetting all match state here is what lets a pattern carry across feed() calls but not
        // across lines.
        if (lineStarted && isEntry && !vod) count++
        lineStarted = false
        isEntry = false
        vod = false
        movieMatched = 0
        seriesMatched = 0
    }

    // On a mismatch, a slash restarts the match just after it; anything else
    // starts over.
    private fun advance(pattern: String, matched: Int, c: Int): Int = when {
        c == pattern[matched].code -> matched + 1
        // Restarting at 1 is right only because both patterns begin with '/' and repeat it nowhere
        // before their end; "//movie/" still matches.
        c == '/'.code -> 1
        else -> 0
    }

    private companion object {
        const val MOVIE = "/movie/"
        const val SERIES = "/series/"
    }
}
