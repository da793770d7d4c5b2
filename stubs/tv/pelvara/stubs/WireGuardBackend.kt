// Stands in for WireGuard's GoBackend (libwg-go.so, an Android build that cannot load on a JVM), the
// VPN device it opens and the WireGuard peers behind it. A Robolectric shadow of GoBackend
// (registered in robolectric.properties): setState takes the tunnel up and down as GoBackend does
// (VPN permission checked, one tunnel at a time, onStateChange told), and while up a VPN network
// (TRANSPORT_VPN) is the device's active network. getStatistics reports each peer's latest
// handshake: a peer answers from the moment the tunnel is up and shakes hands again every two
// minutes, as WireGuard does, until silence(publicKey) makes it stop answering.
package tv.pelvara.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(GoBackend::class)
class WireGuardBackend {
  private lateinit var context: Context
  private var currentTunnel: Tunnel? = null
  private var currentConfig: Config? = null
  private var upAt = 0L
  private var networkBefore: NetworkInfo? = null
  private val handshakes = HashMap<Key, Long>()

  @Implementation
  fun __constructor__(context: Context) {
    this.context = context
  }

  @Implementation
  @Synchronized
  fun getState(tunnel: Tunnel): Tunnel.State = if (tunnel == currentTunnel) Tunnel.State.UP else Tunnel.State.DOWN

  @Implementation
  @Synchronized
  fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
    val original = getState(tunnel)
    val wanted = if (state == Tunnel.State.TOGGLE) Tunnel.State.of(original != Tunnel.State.UP) else state
    if (wanted == original && tunnel == currentTunnel && config == currentConfig) return original
    if (wanted == Tunnel.State.UP) {
      if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
      if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
      currentTunnel?.let { down(it) }
      currentTunnel = tunnel
      currentConfig = config
      upAt = System.currentTimeMillis()
      handshakes.clear()
      // No VpnService is started or waited for here, unlike GoBackend, which brings up its own
      // VpnService before the tunnel.
      vpnNetwork(true)
      tunnel.onStateChange(Tunnel.State.UP)
    } else if (tunnel == currentTunnel) {
      down(tunnel)
    }
    return getState(tunnel)
  }

  @Implementation
  @Synchronized
  fun getStatistics(tunnel: Tunnel): Statistics {
    val statistics = ReflectionHelpers.callConstructor(Statistics::class.java)
    val config = currentConfig
    if (tunnel != currentTunnel || config == null) return statistics
    val now = System.currentTimeMillis()
    for (peer in config.peers) {
      val key = peer.publicKey
      if (key.toBase64() !in silent) handshakes[key] = upAt + (now - upAt) / REKEY_MS * REKEY_MS
      // Received and sent bytes always read 0 here, unlike GoBackend, which reports each peer's
      // traffic.
      ReflectionHelpers.callInstanceMethod<Unit>(
        statistics, "add",
        ClassParameter.from(Key::class.java, key),
        ClassParameter.from(Long::class.javaPrimitiveType, 0L),
        ClassParameter.from(Long::class.javaPrimitiveType, 0L),
        ClassParameter.from(Long::class.javaPrimitiveType, handshakes[key] ?: 0L),
      )
    }
    return statistics
  }

  private fun down(tunnel: Tunnel) {
    currentTunnel = null
    currentConfig = null
    vpnNetwork(false)
    tunnel.onStateChange(Tunnel.State.DOWN)
  }

  /** Opens or closes the VPN device: a VPN network that is the active one while the tunnel is up. */
  private fun vpnNetwork(up: Boolean) {
    val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN)
    if (up) {
      val capabilities = ShadowNetworkCapabilities.newInstance()
      shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      connectivity.setNetworkCapabilities(network, capabilities)
      networkBefore = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
      connectivity.setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true),
      )
    } else {
      networkBefore?.let { connectivity.setActiveNetworkInfo(it) }
      connectivity.removeNetwork(network)
    }
  }

  companion object {
    /** WireGuard's REKEY_AFTER_TIME: an answering peer shakes hands again this often. */
    private const val REKEY_MS = 120_000L
    private val silent = ConcurrentHashMap.newKeySet<String>()

    /** Makes the peer with this public key (base64) stop answering handshakes. */
    fun silence(peerPublicKey: String) {
      silent += peerPublicKey
    }
  }
}
