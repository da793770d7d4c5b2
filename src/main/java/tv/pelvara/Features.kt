package tv.pelvara

// Compile-time feature gates.
object Features {
    /**
     * A const false lets branches guarded by it be dropped at compile time.
     */
    const val RADIO_ENABLED = false
}
