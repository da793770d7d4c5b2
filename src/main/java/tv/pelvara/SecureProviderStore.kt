/*
 * Each value is kept in one EncryptedSharedPreferences file under a prefix plus an id, so one
 * provider id can hold credentials and a last channel without the two keys colliding. Saves commit
 * synchronously and throw IllegalStateException through check when the write fails; removes ignore
 * the commit result and always answer ok.
 */
package tv.pelvara

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

// Provider credentials, the page's serialized provider config and the last channel per provider,
// kept encrypted. Every call answers with the JSON the bridge hands to the page; a miss is a plain
// {"ok":true} without the value.
class SecureProviderStore(context: Context) {
	/**
	 * Key names are encrypted with AES256_SIV, which is deterministic, so the same id keeps
	 * finding the same stored entry; values are encrypted with AES256_GCM.
	 */
	private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
		context,
		"pelvara_provider_store",
		MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
		EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
		EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
	)

	fun save(id: String, serverUrl: String, username: String, password: String): JSONObject {
		val tuple = JSONObject().put("serverUrl", serverUrl).put("username", username).put("password", password)
		// commit, not apply, so a failed write is reported.
		check(preferences.edit().putString(PROVIDER + id, tuple.toString()).commit()) { "Unable to store the provider." }
		return ok()
	}

	fun load(id: String): JSONObject {
		// A stored value that is not valid JSON throws JSONException here.
		val tuple = preferences.getString(PROVIDER + id, null)?.let(::JSONObject) ?: return ok()
		// optString turns any missing field into an empty string.
		return ok()
			.put("serverUrl", tuple.optString("serverUrl"))
			.put("username", tuple.optString("username"))
			.put("password", tuple.optString("password"))
	}

	fun remove(id: String): JSONObject {
		// The commit result is not checked, so removing an absent id still answers ok.
		preferences.edit().remove(PROVIDER + id).commit()
		return ok()
	}

	fun saveSerialized(serialized: String): JSONObject {
		check(preferences.edit().putString(SERIALIZED, serialized).commit()) { "Unable to store the provider config." }
		return ok()
	}

	fun loadSerialized(): JSONObject {
		val serialized = preferences.getString(SERIALIZED, null) ?: return ok()
		return ok().put("serializedConfig", serialized)
	}

	fun clearSerialized(): JSONObject {
		preferences.edit().remove(SERIALIZED).commit()
		return ok()
	}

	fun savePlaybackState(providerId: String, channelNumber: String): JSONObject {
		check(preferences.edit().putString(PLAYBACK + providerId, channelNumber).commit()) { "Unable to store the playback state." }
		return ok()
	}

	fun loadPlaybackState(providerId: String): JSONObject {
		val channelNumber = preferences.getString(PLAYBACK + providerId, null) ?: return ok()
		return ok().put("channelNumber", channelNumber)
	}

	private fun ok() = JSONObject().put("ok", true)

	private companion object {
		// For example, id "p1" is stored under "provider:p1" and its channel under "playback:p1".
		const val PROVIDER = "provider:"
		const val SERIALIZED = "serialized_config"
		const val PLAYBACK = "playback:"
	}
}
