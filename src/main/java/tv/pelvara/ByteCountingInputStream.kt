package tv.pelvara

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Counts the bytes read through [source] and hands the running total to [onBytes] after each read.
 * An exception thrown from [onBytes] reaches the reader, which is how a caller stops a download.
 */
class ByteCountingInputStream(
    source: InputStream,
    private val onBytes: (Long) -> Unit,
) : FilterInputStream(source) {
    /**
     * Running total of bytes read so far; it only grows.
     */
    private var count = 0L

    override fun read(): Int {
        val b = super.read()
        // A result of -1 is end of stream and adds nothing.
        if (b >= 0) counted(1)
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        // A read can return 0 or -1; only a positive count moves the total.
        if (n > 0) counted(n.toLong())
        return n
    }

    private fun counted(n: Long) {
        count += n
        onBytes(count)
    }
}
