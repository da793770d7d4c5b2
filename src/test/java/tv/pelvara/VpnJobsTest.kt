/*
 * Drives the app's WireGuard VPN through the page bridge: setup keys, installing and switching
 * profiles, connecting, how the tunnel reacts when the app is hidden and shown, network health and
 * device binding. Each test first resets process-wide static state, then sends numbered requests
 * through call and waits on the page's VPN state callbacks with awaitState. State callbacks pile
 * up, so a test counts them with stateCalls before an action and passes that count on. An earlier
 * "connected" or "disconnected" is then not mistaken for the new one.
 */
package tv.pelvara

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import tv.pelvara.stubs.WireGuardBackend

@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
  private lateinit var app: AppHarness
  /**
   * Counter behind call's ids r1, r2 and so on; it starts at zero each test, since JUnit makes a
   * new instance per test.
   */
  private var requests = 0

  @Before
  fun freshProcess() {
    // Each test is a new app process: the VPN's process-wide state starts over.
    VpnRuntimeState.update(RuntimeEnvironment.getApplication(), VpnRuntimeState.Value.DISCONNECTED, "Direct connection")
    // Resets these static fields by reflection so that values left by an earlier test do not carry
    // over.
    ReflectionHelpers.setStaticField(NativeVpnManager::class.java, "stoppedByUser", false)
    ReflectionHelpers.setStaticField(NativeVpnManager::class.java, "lastEnsureAt", 0L)
    ReflectionHelpers.setStaticField(WireGuardTunnelController::class.java, "backend", null)
    ReflectionHelpers.getStaticField<AtomicInteger>(ProviderDiagnosticBridge::class.java, "visibleHosts").set(0)
    // The user granted the app the VPN permission earlier (MainActivityTest asks for it).
    ShadowVpnService.setPrepareResult(null)
    app = AppHarness()
  }

  @Test
  fun setsUpConnectsAndDisconnects() {
    val key = call { app.page.newVpnSetupKey(it) }.getString("publicKey")
    // A WireGuard public key is 32 bytes, which is 44 characters in base64.
    assertEquals(44, key.length)
    val installed = call { app.page.installVpnProfileFor(profile(), "device", "bind-1", it) }
    // Installing does not connect: the state stays disconnected and carries the given identity and
    // binding.
    assertEquals(listOf(true, "disconnected", "device", "bind-1"), listOf(installed["configured"], installed["state"], installed["identity"], installed["binding"]))

    assertEquals("connecting", call { app.page.connectVpn(it) }.getString("state"))
    awaitState("connected")
    assertEquals("connected", call { app.page.getVpnStatus(it) }.getString("state"))
    // Counting first makes awaitState skip every state call made before the disconnect.
    val seen = stateCalls()
    call { app.page.disconnectVpn(it) }
    awaitState("disconnected", seen)
    assertEquals("disconnected", call { app.page.getVpnStatus(it) }.getString("state"))
  }

  @Test
  fun refusesBadProfilesAndSwitchesOnlyOnAHandshake() {
    // A JSON null DNS list means no DNS line, like a missing one.
    install("a", profile(extra = ""","dns":null"""))
    // Each profile breaks one rule, and the refusal's detail must name it: an endpoint with no
    // port, nine client addresses, an MTU of 1600.
    val bad = mapOf("port" to profile(endpoint = "vpn-without-port"), "list" to profile(addresses = 9), "MTU" to profile(extra = ""","mtu":1600"""))
    for ((reason, profile) in bad) {
      call { app.page.newVpnSetupKey(it) }
      val refused = call { app.page.installVpnProfileFor(profile, "device", "b", it) }
      assertEquals(listOf(false, true), listOf(refused["ok"], reason in refused.getString("detail")))
    }
    // The refusals left profile "a" installed.
    assertEquals("a", call { app.page.getVpnStatus(it) }.getString("binding"))

    call { app.page.connectVpn(it) }
    awaitState("connected")
    // While connected, a switch is only staged: binding stays "a" and pending is true until the
    // restart connects with "b".
    val staged = switch(profile(), "b")
    assertEquals(listOf("pending", "a", true), listOf(staged["switched"], staged["binding"], staged["pending"]))
    assertEquals("b", restart().getString("binding"))

    // A fresh server key is passed to WireGuardBackend.silence. The staged profile "c" that uses
    // it is not kept: the restart comes up on "b" with nothing pending.
    val silent = KeyPair().publicKey.toBase64()
    WireGuardBackend.silence(silent)
    switch(profile(server = silent), "c")
    val back = restart()
    assertEquals(listOf("b", false), listOf(back["binding"], back["pending"]))
  }

  @Test
  fun autoConnectDecidesWhetherTheAppsReturnStartsTheTunnel() {
    install("a")
    call { app.page.connectVpn(it) }
    awaitState("connected")
    // After 15 s hidden the tunnel is down, and showing the app again without auto-connect leaves
    // it down.
    hide()
    idleFor(15)
    awaitState("disconnected")
    show()
    // Gives any reconnect 300 ms to begin before the looper is idled and the state read.
    Thread.sleep(300)
    app.idle()
    assertEquals("disconnected", call { app.page.getVpnStatus(it) }.getString("state"))

    // With auto-connect on, the next return to the app brings the tunnel up.
    call { app.page.setVpnAutoConnect(true, it) }
    hide()
    val seen = stateCalls()
    show()
    awaitState("connected", seen)
  }

  @Test
  fun hidingTheAppDropsTheTunnelAfterTheGraceUnlessItComesBack() {
    install("a")
    call { app.page.connectVpn(it) }
    awaitState("connected")
    hide()
    // After 14 s hidden, showing the app keeps the tunnel up even 15 s later. After 15 s hidden in
    // one stretch it drops, so the grace ends between 14 and 15 s.
    idleFor(14)
    show()
    idleFor(15)
    assertEquals("connected", call { app.page.getVpnStatus(it) }.getString("state"))
    val seen = stateCalls()
    hide()
    idleFor(15)
    awaitState("disconnected", seen)
  }

  @Test
  fun networkHealthTellsOkOfflineAndBlocked() {
    val target = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    AppNetworkGuard.probeTargets = listOf("127.0.0.1" to target.localPort)
    // The probe port is listening, but the active network lacks INTERNET and VALIDATED, so health
    // reads offline.
    assertEquals("offline", call { app.page.getAppNetworkHealth(it) }.getString("health"))

    val connectivity = app.activity.getSystemService(ConnectivityManager::class.java)
    val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)!!
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    assertEquals("ok", call { app.page.getAppNetworkHealth(it) }.getString("health"))

    // With the socket closed the probe fails while the network still reports validated, which
    // reads as blocked.
    target.close()
    assertEquals("blocked", call { app.page.getAppNetworkHealth(it) }.getString("health"))
  }

  @Test
  fun provisioningConfigAndBindingBelongToThisDevice() {
    val config = call { app.page.getVpnProvisioningConfig(it) }
    assertEquals(false, config.getBoolean("ok"))
    assertEquals(DeviceIdentity.deviceId(app.activity), config.getString("deviceId"))
    // A binding ignores spaces around the user and letter case in the host, but changes with the
    // user.
    assertEquals(app.page.vpnBinding("anna", "tv.example"), app.page.vpnBinding(" anna ", "TV.example"))
    assertNotEquals(app.page.vpnBinding("anna", "tv.example"), app.page.vpnBinding("bert", "tv.example"))
  }

  private fun profile(server: String = KeyPair().publicKey.toBase64(), endpoint: String = "127.0.0.1:51820", addresses: Int = 1, extra: String = "") =
    """{"clientAddresses":[${(1..addresses).joinToString(",") { "\"10.8.0.$it/32\"" }}],"serverPublicKey":"$server",""" +
      """"endpoint":"$endpoint","allowedIps":["0.0.0.0/0"]$extra}"""

  /**
   * Every install uses a new setup key and must answer ok.
   */
  private fun install(binding: String, profile: String = profile()) {
    call { app.page.newVpnSetupKey(it) }
    assertTrue(call { app.page.installVpnProfileFor(profile, "device", binding, it) }.getBoolean("ok"))
  }

  /** Stages [profile], made by the server for a new setup key. */
  private fun switch(profile: String, binding: String): JSONObject {
    call { app.page.newVpnSetupKey(it) }
    return call { app.page.switchVpnProfile(profile, "device", binding, it) }
  }

  /** Takes the tunnel down and up again, as the next start that tries a staged profile; returns the status once up. */
  private fun restart(): JSONObject {
    var seen = stateCalls()
    call { app.page.disconnectVpn(it) }
    awaitState("disconnected", seen)
    seen = stateCalls()
    call { app.page.connectVpn(it) }
    // Allows 40 s for connected, longer than the default 20 s, because the start may try a staged
    // profile first.
    return awaitState("connected", seen, 40_000)
  }

  /**
   * Sends the request with the next id "r<n>" and returns the result posted under it.
   */
  private fun call(request: (String) -> Unit): JSONObject = "r${++requests}".let { id -> request(id); app.result(id) }

  /**
   * Pauses and stops the started activity, then idles so the page hears of it.
   */
  private fun hide() = app.started.pause().stop().also { app.idle() }

  /**
   * Restarts and resumes the activity, then idles.
   */
  private fun show() = app.started.restart().resume().also { app.idle() }

  /**
   * Moves the main looper's clock forward, running the timers due within that many seconds.
   */
  private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  private fun stateCalls() = app.calls(STATE).size

  /** Waits for the page to be told [state] by a state change after the first [after] ones. */
  private fun awaitState(state: String, after: Int = 0, timeoutMs: Long = 20_000): JSONObject {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
      app.idle()
      // Idles each pass so posted callbacks reach the page, then returns the first matching state
      // after the skipped ones.
      app.calls(STATE).drop(after).map { it[0] as JSONObject }.firstOrNull { it.getString("state") == state }?.let { return it }
      // Fails once the deadline passes, listing every state call seen.
      assertFalse("page never told $state: ${app.calls(STATE)}", System.currentTimeMillis() > deadline)
      Thread.sleep(10)
    }
  }

  private companion object {
    const val STATE = "__pelvaraNativeVpnState"
  }
}
