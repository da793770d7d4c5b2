package tv.pelvara

import java.text.Normalizer
import org.json.JSONObject

/**
 * Comparable keys for one movie or series row. [title] is the ordering text (leading region and quality tags
 * stripped, case-folded); [year] and [added] are null when the row gave no plausible value. `added` is epoch
 * seconds.
 */
internal class SortKeys(val title: String, val year: Long?, val added: Long?)

private val TITLE_PREFIX = Regex(
	"^\\s*(?:\\|[A-Z0-9]{2,4}\\|\\s*" +
		"|[A-Z]{2,3}\\s+[-\u2013\u2014]\\s+" +
		"|(?:VOD|SRS)\\s*[-\u2013\u2014:]\\s*)"
)
private val TITLE_TAG = Regex("\\s*\\[[A-Za-z0-9]{2,4}\\]\\s*$")
private val YEAR_IN_NAME = Regex("[(\\[]((?:19|20)\\d{2})[)\\]]")

/**
 * Computes the comparable keys for one movie/series row; other datasets get null. Fields that can't be
 * derived stay null:
 * - title: the row's `name` (or `title` when `name` is blank) run through [sortTitle] — leading
 *   region/quality prefix and a trailing bracket tag stripped (e.g. "|EN| The Matrix [4K]" -> "the matrix")
 * - year: the stored `year` when its four leading digits parse and are plausible (1888–2100), else the first
 *   plausible 19xx/20xx year in `releaseDate`/`release_date`, else the first plausible bracketed year in the name
 * - added: the `added` (or `last_modified`) number when parseable and positive, millisecond values scaled to
 *   seconds
 */
internal fun sortKeysOf(dataset: String, row: JSONObject): SortKeys? {
	if (dataset != "movies" && dataset != "series") return null
	// A row with neither field gives "", which sortTitle turns into the bottom-sorting key.
	// A JSON null name reads as blank, not as the text "null".
	val name = (if (row.isNull("name")) "" else row.optString("name")).ifBlank { row.optString("title") }
	return SortKeys(
		title = sortTitle(name),
		year = sortYear(row, name),
		added = sortAdded(row),
	)
}

internal fun sortTitle(name: String): String {
	// The prefix is removed once and the trailing tag once, so a second stacked tag of either kind
	// stays and becomes part of the key.
	var title = name.replace(TITLE_PREFIX, "")
	title = title.replace(TITLE_TAG, "")
	// NFD splits accented letters so the diacritics can be dropped and "Amélie" files under A.
	val decomposed = Normalizer.normalize(title, Normalizer.Form.NFD)
	// Letters and digits compare case-folded; combining marks are dropped; any other run of characters
	// collapses into a single space between words.
	val key = StringBuilder(decomposed.length)
	var pendingSpace = false
	for (ch in decomposed) {
		when {
			// Combining marks left by NFD are skipped without setting pendingSpace, so "é" stays
			// inside its word.
			Character.getType(ch) == Character.NON_SPACING_MARK.toInt() -> {}
			Character.isLetterOrDigit(ch) -> {
				// key.isNotEmpty() keeps separators at the start from leaving a leading space. A
				// trailing run never appends one, since the space is only written before the next
				// letter.
				if (pendingSpace && key.isNotEmpty()) key.append(' ')
				pendingSpace = false
				key.append(Character.toLowerCase(ch))
			}
			else -> pendingSpace = true
		}
	}
	// An empty key (nothing title-bearing) still sorts as a title, at the bottom.
	return key.toString().ifEmpty { "\uFFFF" }
}

internal fun sortYear(row: JSONObject, name: String): Long? {
	// The range 1888 until 2101 accepts 1888 through 2100 inclusive.
	fun plausible(year: Long?): Long? = year?.takeIf { it in 1888L until 2101L }

	// Only the first four characters are parsed, so "2019-05-01" gives 2019. A value outside
	// 1888–2100 falls through to the release date.
	plausible(row.optString("year").trim().take(4).toLongOrNull())?.let { return it }
	val raw = row.optString("releaseDate").ifBlank { row.optString("release_date") }.trim()
	Regex("(?:19|20)\\d{2}").find(raw)?.value?.toLongOrNull()?.let { plausible(it)?.let { year -> return year } }
	YEAR_IN_NAME.find(name)?.groupValues?.get(1)?.toLongOrNull()?.let { plausible(it)?.let { year -> return year } }
	return null
}

internal fun sortAdded(row: JSONObject): Long? {
	val raw = row.optString("added").ifBlank { row.optString("last_modified") }.trim()
	// Values above 10,000,000,000 are taken as milliseconds, e.g. 1700000000000 -> 1700000000.
	// Zero, negatives and unparseable text give null.
	return raw.toLongOrNull()?.let { if (it > 10_000_000_000L) it / 1000 else it }?.takeIf { it > 0 }
}
