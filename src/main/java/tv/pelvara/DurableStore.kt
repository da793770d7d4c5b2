/*
 * Keeps string entries in a private preferences file. set checks each key and value, then writes
 * them synchronously, and snapshot turns all stored String entries into one JSON text.
 */
package tv.pelvara

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

// Durable state is exposed only as a whole snapshot of its string entries.
internal class DurableStore(context: Context) {
    private val preferences = context.getSharedPreferences(
        "pelvara_durable",
        Context.MODE_PRIVATE,
    )

    fun snapshot(): String = JSONObject().apply {
        for ((key, value) in preferences.all) {
            if (value is String) put(key, value)
        }
    }.toString()

    /**
     * Returns the commit result, so false means nothing was persisted. A null value removes the
     * key instead of storing it.
     */
    fun set(key: String, value: String?): Boolean {
        if (key.isBlank() || key.length > 256)
            throw IllegalArgumentException("Invalid key.")
        if (value != null && value.length > MAX_VALUE_CHARS)
            throw IllegalArgumentException("Value is oversized.")
        return preferences.edit().apply {
            if (value == null) remove(key) else putString(key, value)
        }.commit()
    }

    private companion object {
        const val MAX_VALUE_CHARS = 4_000_000
    }
}
