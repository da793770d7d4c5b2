/*
 * Holds a WireGuard client profile received as JSON and renders it into WireGuard's text config,
 * which the WireGuard library's Config.parse turns into a Config. parse checks the payload size,
 * then each field against length, count and line-break limits, builds the profile and renders it
 * once, so a profile the library rejects fails while parsing rather than when the tunnel starts.
 * toWireGuardConfig can also limit the tunnel to one application.
 */
package tv.pelvara

import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONObject

/** WireGuard profile delivered by the server, and its config assembly. */
data class PelvaraVpnProfile(
    val privateKey: String,
    val addresses: List<String>,
    val serverPublicKey: String,
    val endpoint: String,
    val allowedIps: List<String>,
    val dns: List<String>,
    val persistentKeepalive: Int?,
    val mtu: Int? = null,
) {
    /**
     * Builds one line per setting; optional settings with no value get no line. Config.parse
     * throws if the library rejects the result.
     */
    fun toWireGuardConfig(includedApplication: String? = null): Config {
        val lines = mutableListOf<String>()
        lines += "[Interface]"
        lines += "PrivateKey = $privateKey"
        lines += "Address = ${addresses.joinToString(", ")}"
        if (dns.isNotEmpty()) lines += "DNS = ${dns.joinToString(", ")}"
        if (mtu != null) lines += "MTU = $mtu"
        // Route only the given app through the tunnel; other apps stay direct.
        if (includedApplication != null) lines += "IncludedApplications = $includedApplication"
        // The blank line separates the interface section from the peer section.
        lines += ""
        lines += "[Peer]"
        lines += "PublicKey = $serverPublicKey"
        lines += "Endpoint = $endpoint"
        lines += "AllowedIPs = ${allowedIps.joinToString(", ")}"
        if (persistentKeepalive != null) lines += "PersistentKeepalive = $persistentKeepalive"
        return Config.parse(BufferedReader(StringReader(lines.joinToString("\n"))))
    }

    companion object {
        private const val MAX_PROFILE_BYTES = 16 * 1024

        /**
         * Parse a profile. The private key comes from the body field `clientPrivateKey`;
         * an absent field falls back to this device's own key.
         *
         * `persistentKeepalive` and `mtu` are optional.
         */
        fun parse(serialized: String, devicePrivateKey: String? = null): PelvaraVpnProfile {
            // Counted in UTF-8 bytes, not characters. Example: 6,000 three-byte characters make
            // 18,000 bytes and are refused.
            require(serialized.toByteArray(Charsets.UTF_8).size <= MAX_PROFILE_BYTES) {
                "VPN profile is oversized."
            }
            val json = JSONObject(serialized)
            // A missing field gives empty text, so an absent or blank key becomes null and falls
            // back to the device key.
            val profilePrivateKey = json.optString("clientPrivateKey").trim().takeIf { it.isNotEmpty() }
            // Line breaks are refused here and in the helpers because each value becomes one line
            // of the config text; a break would start another config line.
            require(
                profilePrivateKey == null ||
                    (profilePrivateKey.length <= 512 &&
                        !profilePrivateKey.contains('\n') && !profilePrivateKey.contains('\r'))
            ) { "VPN private key is invalid." }
            val privateKey = profilePrivateKey ?: requireNotNull(devicePrivateKey) { "VPN profile has no device key." }
            val addresses = parseList(json, "clientAddresses", 8)
            val publicKey = parseSafe(json, "serverPublicKey")
            val endpoint = parseSafe(json, "endpoint", maxLength = 1024)
            val allowed = parseList(json, "allowedIps", 32)
            // An absent or empty DNS list keeps the device's own resolver; any other
            // value is validated by parseList.
            val server = json.optJSONArray("dns")
            // isNull is true for an absent field or JSON null. A non-array value reaches
            // parseList, which reads it as an empty array and refuses it.
            val dns = if ((server != null && server.length() == 0) || json.isNull("dns")) {
                emptyList()
            } else {
                parseList(json, "dns", 8)
            }
            // Absent or negative values mean no keepalive. Example: 25 is kept, -5 is treated as
            // absent, 70000 is refused.
            val keepalive = json.optInt("persistentKeepalive", -1).takeIf { it >= 0 }
            if (keepalive != null) {
                require(keepalive in 0..65535) { "VPN keepalive is invalid." }
            }
            // Absent, zero or negative means no MTU line. Example: 1420 is kept, 9000 is refused.
            val profileMtu = json.optInt("mtu", -1).takeIf { it > 0 }
            if (profileMtu != null) {
                require(profileMtu in 1280..1500) { "VPN MTU is invalid." }
            }
            val profile = PelvaraVpnProfile(
                privateKey = privateKey,
                addresses = addresses,
                serverPublicKey = publicKey,
                endpoint = endpoint,
                allowedIps = allowed,
                dns = dns,
                persistentKeepalive = keepalive,
                mtu = profileMtu,
            )
            // The assembled interface/peer block must parse before it reaches the tunnel.
            profile.toWireGuardConfig()
            return profile
        }

        /**
         * Required single value, trimmed; empty or too long text throws IllegalArgumentException.
         */
        private fun parseSafe(obj: JSONObject, key: String, maxLength: Int = 512): String {
            val value = obj.optString(key).trim()
            require(value.isNotEmpty() && value.length <= maxLength && "\n" !in value && "\r" !in value) {
                "VPN profile field is invalid."
            }
            return value
        }

        private fun parseList(obj: JSONObject, key: String, maxCount: Int): List<String> {
            // A missing or non-array field becomes an empty array and fails the count check, so
            // each list needs 1 to maxCount entries.
            val array = obj.optJSONArray(key) ?: JSONArray()
            require(array.length() in 1..maxCount) { "VPN profile list is invalid." }
            return List(array.length()) { index ->
                array.optString(index).trim().also {
                    require(it.isNotEmpty() && it.length <= 256 && "\n" !in it && "\r" !in it) {
                        "VPN profile value is invalid."
                    }
                }
            }
        }
    }
}
