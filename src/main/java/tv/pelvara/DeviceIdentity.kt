package tv.pelvara

import android.content.Context
import java.security.MessageDigest
import java.util.UUID

// The device ID is generated locally and persisted in its own preferences file,
// independently of account state. The per-login VPN binding is a SHA-256 hash of
// that ID together with the username and the server host.
object DeviceIdentity {
    private const val PREFERENCES = "pelvara_device"
    private const val DEVICE_ID = "device_id"

    @Synchronized
    fun deviceId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A stored value of any other length is treated as absent and replaced by a fresh UUID,
        // whose string form is always 36 characters.
        val existing = preferences.getString(DEVICE_ID, null)?.takeIf {
            it.length == 36
        }
        if (existing != null) return existing

        val generated = UUID.randomUUID().toString()
        // commit() writes synchronously, so a failed write throws instead of returning an ID that
        // would change on the next launch.
        check(
            preferences.edit()
                .putString(DEVICE_ID, generated)
                .commit(),
        ) { "Unable to store the device ID." }
        return generated
    }

    // Hex-encoded SHA-256 of the device ID, trimmed username and trimmed, lowercased host.
    fun vpnBinding(context: Context, username: String, serverHost: String): String {
        // The newline separator keeps distinct inputs apart; the same username and host on another
        // device yield a different binding.
        val material = listOf(deviceId(context), username.trim(), serverHost.trim().lowercase())
            .joinToString("\n")
        return MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
