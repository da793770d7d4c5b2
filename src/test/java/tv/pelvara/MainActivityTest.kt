/*
 * Drives MainActivity through AppHarness, calling the bridge the way the page does. Answers are
 * read either with app.result, which runs the looper until a __pelvaraNativeResult call carries
 * the request id, or from the WebView's last evaluated script. setUp builds a fresh harness for
 * each test.
 */
package tv.pelvara

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.View
import androidx.media3.ui.PlayerView
import com.wireguard.crypto.KeyPair
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private lateinit var app: AppHarness
  private val activity get() = app.activity
  private val webView get() = app.webView
  private val page get() = app.page

  @Before
  fun setUp() {
    app = AppHarness()
  }

  @Test
  fun startsWithThePageLoadedAndTheBridgeAdded() {
    // The player view stays hidden until something plays.
    val player = app.find(PlayerView::class.java)!!
    assertEquals(View.GONE, player.visibility)
    assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
    assertTrue(shadowOf(webView).getJavascriptInterface("PelvaraNative") is ProviderDiagnosticBridge)

    // The low_fx extra becomes a lowFx=1 query on the page's address.
    val lowFx = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("low_fx", true)
    app = AppHarness(lowFx)
    assertEquals("file:///android_asset/index.html?lowFx=1", shadowOf(webView).lastLoadedUrl)
  }

  @Test
  fun providerCredentialsAreKeptAcrossARestart() {
    page.saveProviderProfile("p1", "http://127.0.0.1:1", "user", "secret", "save")
    assertEquals(true, app.result("save").getBoolean("ok"))
    // Replacing started makes app.activity and page point at the new activity.
    app.started = app.started.recreate()
    // The old activity's bridge is gone with it: only the new one listens for VPN changes.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { it.intentFilter.hasAction("tv.pelvara.vpn.STATUS") })
    // Read from the recreated activity's bridge, so the value must have come from storage.
    page.loadProviderProfile("p1", "load")
    val loaded = app.result("load")
    assertEquals("user", loaded.getString("username"))
    assertEquals("secret", loaded.getString("password"))
  }

  @Test
  fun remoteShortcutsAreKeptAndRouteTheirKeys() {
    // Keys are key codes written as strings, mapped to action names.
    val map = """{"${KeyEvent.KEYCODE_PROG_RED}":"guide"}"""
    assertTrue(page.setRemoteShortcuts(map))
    app.started = app.started.recreate()
    idle()
    assertEquals(JSONObject(map).toString(), page.getRemoteShortcuts())

    // press returns true only when the activity took the key.
    assertTrue(press(KeyEvent.KEYCODE_PROG_RED))
    assertEquals("window.__pelvaraNativeRemoteAction?.(\"guide\");", shadowOf(webView).lastEvaluatedJavascript)
    assertTrue(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
    assertEquals("window.__pelvaraNativeMediaKey?.(\"playPause\");", shadowOf(webView).lastEvaluatedJavascript)
    // Outside on-demand full screen the arrows are the page's.
    assertFalse(press(KeyEvent.KEYCODE_DPAD_LEFT))

    // With key capture on, the key is left to the page's view (it is not taken here) and no action is sent.
    page.setRemoteKeyCapture(true)
    // A marker script shows whether any script was evaluated after it.
    webView.evaluateJavascript("marker", null)
    assertFalse(press(KeyEvent.KEYCODE_PROG_RED))
    assertEquals("marker", shadowOf(webView).lastEvaluatedJavascript)

    // An array, and a map whose value is not a string, are both refused, and the stored map is
    // left as it was.
    assertFalse(page.setRemoteShortcuts("[\"guide\"]"))
    assertFalse(page.setRemoteShortcuts("""{"${KeyEvent.KEYCODE_PROG_RED}":{"action":"guide"}}"""))
    assertEquals(JSONObject(map).toString(), page.getRemoteShortcuts())
  }

  @Test
  fun voiceSearchDeliversTheRecognisedTextUnlessCancelled() {
    // No recognition service resolves yet.
    assertEquals("no-service", page.voiceSearchAvailability())
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
      Intent(RecognitionService.SERVICE_INTERFACE),
      ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.Service" } },
    )
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Availability needs both a resolvable service and the record-audio permission.
    assertEquals("available", page.voiceSearchAvailability())

    assertTrue(page.startVoiceSearch("en-US"))
    idle()
    recognise("weather")
    assertEquals("window.__pelvaraNativeVoiceSearch?.(\"result\",\"weather\");", shadowOf(webView).lastEvaluatedJavascript)

    page.startVoiceSearch("en-US")
    page.cancelVoiceSearch()
    idle()
    // After cancelling, a late result must not reach the page, so the last script is still the
    // first answer.
    recognise("news")
    assertEquals("window.__pelvaraNativeVoiceSearch?.(\"result\",\"weather\");", shadowOf(webView).lastEvaluatedJavascript)
  }

  @Test
  fun vpnPermissionIsAnsweredAfterConsentOrAtOnce() {
    // Fresh keys and a loopback endpoint; only the profile's form matters here.
    val profile = JSONObject()
      .put("clientPrivateKey", KeyPair().privateKey.toBase64())
      .put("clientAddresses", JSONArray().put("10.8.0.2/32"))
      .put("serverPublicKey", KeyPair().publicKey.toBase64())
      .put("endpoint", "127.0.0.1:51820")
      .put("allowedIps", JSONArray().put("0.0.0.0/0"))
    page.installVpnProfile(profile.toString(), "install")
    assertEquals(true, app.result("install").getBoolean("ok"))

    // A non-null prepare intent means the system asks the user for consent.
    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
    page.requestVpnPermission("consent")
    idle()
    val consent = shadowOf(activity).nextStartedActivityForResult
    assertEquals("android.net.vpn.CONSENT", consent.intent.action)
    // No answer reaches the page while consent is pending.
    assertFalse(shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("consent"))
    // Cleared before the result comes back, so prepare then reports the permission as held.
    ShadowVpnService.setPrepareResult(null)
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
    assertEquals(true, app.result("consent").getBoolean("permissionGranted"))

    // With permission held, the request is answered without a consent screen.
    page.requestVpnPermission("granted")
    assertEquals(true, app.result("granted").getBoolean("permissionGranted"))
  }

  private fun recognise(text: String) {
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
    idle()
  }

  // True when the activity took the key itself.
  private fun press(keyCode: Int): Boolean {
    // Down and up are both sent, but only the down's result is returned.
    val taken = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    idle()
    return taken
  }

  private fun idle() = app.idle()
}
