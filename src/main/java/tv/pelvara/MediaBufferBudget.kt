package tv.pelvara

import android.app.ActivityManager
import android.content.Context

/**
 * Sizes the player's media-buffer budget from the app heap limit and the
 * device's total RAM.
 */
object MediaBufferBudget {

    fun bytes(context: Context): Int {
        val heapMax = Runtime.getRuntime().maxMemory()
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.getMemoryInfo(memoryInfo)
        // Falls back to Long.MAX_VALUE if the service or memory info is unavailable, so only the
        // heap share and the 256 MiB ceiling apply.
        val systemTotal = memoryInfo.totalMem.takeIf { it > 0 } ?: Long.MAX_VALUE

        // Example: 512 MiB heap and 4 GiB RAM give min(204.8 MiB, 256 MiB) = 204.8 MiB; a 16 MiB
        // floor applies on small devices.
        val budget = minOf(
            heapMax * 2 / 5, // ~40 % of the app heap
            minOf(systemTotal / 16, MAX_BYTES), // ~6 % of system RAM, hard ceiling
        ).coerceAtLeast(MIN_BYTES)

        // Fits in an Int because the value never exceeds 256 MiB.
        return budget.toInt()
    }

    private const val MIN_BYTES = 16L * 1024 * 1024
    private const val MAX_BYTES = 256L * 1024 * 1024
}
