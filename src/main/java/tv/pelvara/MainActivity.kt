package tv.pelvara

// 25 minutes.
private const val RADIO_INDEX_DEADLINE_MS = 25L * 60 * 1000
/**
 * Intent extra key for the low-effects flag.
 */
private const val EXTRA_LOW_FX = "low_fx"
