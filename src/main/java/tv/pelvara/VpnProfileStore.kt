package tv.pelvara

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import org.json.JSONObject

class VpnProfileStore(context: Context) {
	private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
		context,
		"pelvara_vpn_profile",
		MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
		EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
		EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
	)

	/** True when an active profile is stored. */
	fun configured(): Boolean = preferences.contains(PROFILE)

	/** The active tunnel profile, parsed with the device key (generated and persisted if there is none yet). */
	fun load(): PelvaraVpnProfile? =
		preferences.getString(PROFILE, null)?.let { PelvaraVpnProfile.parse(it, getOrCreateDevicePrivateKey()) }

	fun installProvisionedProfile(
		serialized: String,
		kind: String = KIND_LEGACY,
		binding: String = "",
	) {
		// Parsing first makes a malformed document throw before anything is written, so the stored
		// profile stays untouched.
		PelvaraVpnProfile.parse(serialized, getOrCreateDevicePrivateKey())
		// commit, not apply, so a failed write is reported.
		val stored = preferences.edit()
			.putString(PROFILE, serialized)
			.putString(PROFILE_KIND, kind)
			.putString(PROFILE_BINDING, binding)
			.commit()
		check(stored) { "Unable to store the VPN profile." }
	}

	/** The active profile's kind — [KIND_DEVICE] or [KIND_LEGACY], defaulting to legacy when none is stored. */
	fun kind(): String = preferences.getString(PROFILE_KIND, null) ?: KIND_LEGACY

	/** The active profile's provisioning binding ("" when none is stored). */
	fun binding(): String = preferences.getString(PROFILE_BINDING, null).orEmpty()

	/** A snapshot of the active profile triple. */
	fun saved(): Saved = Saved(
		preferences.getString(PROFILE, null),
		kind(),
		binding(),
	)

	/** Restore a [saved] snapshot. */
	fun restore(saved: Saved) {
		val editor = preferences.edit()
		// A null snapshot removes the active profile, while kind and binding are still written
		// from the snapshot.
		if (saved.serialized == null) editor.remove(PROFILE) else editor.putString(PROFILE, saved.serialized)
		val stored = editor
			.putString(PROFILE_KIND, saved.kind)
			.putString(PROFILE_BINDING, saved.binding)
			.commit()
		check(stored) { "Unable to restore the VPN profile." }
	}

	/** Generates a setup key pair, keeps the private half for [withSetupKey] and returns the public half. */
	fun newSetupPublicKey(): String {
		val pair = KeyPair()
		// A second call overwrites the stored setup private key, so only the most recently
		// returned public key matches.
		val stored = preferences.edit().putString(SETUP_PRIVATE_KEY, pair.privateKey.toBase64()).commit()
		check(stored) { "Unable to store the VPN setup key." }
		return pair.publicKey.toBase64()
	}

	/** Supplies the locally generated setup key only for a document that arrived with no key. */
	fun withSetupKey(serialized: String): String {
		val document = JSONObject(serialized)
		// A key already present in the document wins, and the pending setup key is left unused.
		if (document.optString("clientPrivateKey").isNotBlank()) return serialized

		val key = preferences.getString(SETUP_PRIVATE_KEY, null)
			?: throw IllegalArgumentException("VPN profile has no key for this setup.")
		return document.put("clientPrivateKey", key).toString()
	}

	/**
	 * clearSetupKey, clearPending and remove ignore the commit result, unlike the store methods,
	 * which throw on failure.
	 */
	fun clearSetupKey() { preferences.edit().remove(SETUP_PRIVATE_KEY).commit() }

	/** True when [serialized] describes the same tunnel identity as the active profile. */
	fun isCurrentIdentity(serialized: String): Boolean {
		return try {
			val current = load()
			val incoming = PelvaraVpnProfile.parse(serialized, getOrCreateDevicePrivateKey())
			// A missing or unparsable profile on either side counts as a different identity.
			current != null &&
				current.privateKey == incoming.privateKey &&
				current.addresses == incoming.addresses &&
				current.serverPublicKey == incoming.serverPublicKey &&
				current.endpoint == incoming.endpoint
		} catch (_: Exception) {
			false
		}
	}

	/** Stores a profile that replaces the active one only once [promotePending] is called. */
	fun storePending(
		serialized: String,
		kind: String,
		binding: String,
	) {
		// This parse uses no device key, unlike installProvisionedProfile, so a document can be
		// stored as pending and still fail at promotion.
		PelvaraVpnProfile.parse(serialized)
		val stored = preferences.edit()
			.putString(PENDING_PROFILE, serialized)
			.putString(PENDING_PROFILE_KIND, kind)
			.putString(PENDING_PROFILE_BINDING, binding)
			.commit()
		check(stored) { "Unable to store the new VPN setup." }
	}

	/** True while a pending profile is stored. */
	fun hasPending(): Boolean = preferences.contains(PENDING_PROFILE)

	/** The pending document with its kind and binding as one unit. */
	fun pending(): Saved? {
		val serialized = preferences.getString(PENDING_PROFILE, null) ?: return null
		// Missing kind or binding fall back to legacy and "", the same defaults kind() and
		// binding() use.
		val kind = preferences.getString(PENDING_PROFILE_KIND, null) ?: KIND_LEGACY
		val binding = preferences.getString(PENDING_PROFILE_BINDING, null).orEmpty()
		return Saved(serialized, kind, binding)
	}

	fun loadPending(): PelvaraVpnProfile? {
		return try {
			pending()?.serialized?.let { PelvaraVpnProfile.parse(it) }
		} catch (_: Exception) {
			null
		}
	}

	fun promotePending() {
		val saved = pending() ?: return
		// If the install throws, clearPending is never reached and the pending profile stays for
		// another attempt.
		installProvisionedProfile(
			requireNotNull(saved.serialized),
			saved.kind,
			saved.binding,
		)
		clearPending()
	}

	fun clearPending() {
		preferences.edit()
			.remove(PENDING_PROFILE)
			.remove(PENDING_PROFILE_KIND)
			.remove(PENDING_PROFILE_BINDING)
			.commit()
	}

	/** Replaces only the active profile's kind and binding. */
	fun rebind(kind: String, binding: String) {
		val stored = preferences.edit()
			.putString(PROFILE_KIND, kind)
			.putString(PROFILE_BINDING, binding)
			.commit()
		check(stored) { "Unable to store the VPN profile binding." }
	}

	fun devicePublicKey(): String = KeyPair(Key.fromBase64(getOrCreateDevicePrivateKey())).publicKey.toBase64()

	/**
	 * Only the document is removed. Kind and binding stay, so kind() and binding() keep returning
	 * the old values.
	 */
	fun remove() { preferences.edit().remove(PROFILE).commit() }

	/**
	 * The device key is created once and reused afterwards. Every load and parse depends on it, so
	 * it is never removed here.
	 */
	private fun getOrCreateDevicePrivateKey(): String =
		preferences.getString(DEVICE_PRIVATE_KEY, null) ?: KeyPair().privateKey.toBase64().also {
			// commit, so a failed write is reported instead of silently losing the key.
			check(preferences.edit().putString(DEVICE_PRIVATE_KEY, it).commit()) { "Unable to store the VPN device key." }
		}

	/** A profile document with its kind and binding. */
	data class Saved(val serialized: String?, val kind: String, val binding: String)

	companion object {
		private const val PROFILE = "active_profile"
		private const val PROFILE_KIND = "active_profile_kind"
		private const val PROFILE_BINDING = "active_profile_binding"
		private const val PENDING_PROFILE = "pending_profile"
		private const val PENDING_PROFILE_KIND = "pending_profile_kind"
		private const val PENDING_PROFILE_BINDING = "pending_profile_binding"
		const val KIND_DEVICE = "device"
		const val KIND_LEGACY = "legacy"
		private const val SETUP_PRIVATE_KEY = "setup_private_key"
		private const val DEVICE_PRIVATE_KEY = "device_private_key"
	}
}
