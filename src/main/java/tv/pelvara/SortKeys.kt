package tv.pelvara

/**
 * Comparable keys for one movie or series row. [title] is the ordering text (leading region and quality tags
 * stripped, case-folded); [year] and [added] are null when the row gave no plausible value. `added` is epoch
 * seconds.
 */
internal class SortKeys(val title: String, val year: Long?, val added: Long?)
