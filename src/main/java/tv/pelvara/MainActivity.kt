/*
 * Stacks a native player view under a transparent JavaScript WebView, exposes a bridge object to
 * the page, and sends each remote key to the page, a saved shortcut action, a media action or
 * player seeking. RemoteShortcuts keeps a key-code-to-action map in SharedPreferences, and
 * VoiceSearch runs the platform speech recognizer and reports its events by evaluating script in
 * the page. VPN consent requests come from the bridge, queue on the UI thread, and are all
 * answered when the consent screen returns through onActivityResult. onDestroy tears down voice,
 * bridge, controller and executor, then detaches and destroys the WebView.
 */
package tv.pelvara

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import java.io.InterruptedIOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

// 25 minutes.
private const val RADIO_INDEX_DEADLINE_MS = 25L * 60 * 1000
/**
 * Intent extra read once in onCreate; when true the page URL gets "?lowFx=1" appended.
 */
private const val EXTRA_LOW_FX = "low_fx"

/**
 * The launcher activity: the player view under the page's WebView in one FrameLayout, the bridge
 * added to the page, and the remote's keys routed to the page or the player.
 */
class MainActivity : Activity() {
  /**
   * Public to read, assigned only here in onCreate, so reading it before onCreate throws
   * UninitializedPropertyAccessException.
   */
  lateinit var remoteShortcuts: RemoteShortcuts
    private set
  lateinit var voiceSearch: VoiceSearch
    private set
  // Written from the page's JavaScript thread; while on, every key goes to the page.
  @Volatile var remoteKeyCapture = false

  private lateinit var webView: WebView
  private lateinit var controller: NativePlaybackController
  private lateinit var bridge: ProviderDiagnosticBridge
  /**
   * Cached pool handed to the bridge; onDestroy calls shutdownNow, which interrupts running tasks
   * and drops queued ones.
   */
  private val executor: ExecutorService = Executors.newCachedThreadPool()
  // Requests waiting on the system's VPN consent screen; one screen answers them all.
  private val pendingVpnRequests = mutableListOf<String>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    webView = WebView(this).apply {
      settings.javaScriptEnabled = true
      // Transparent, so the picture behind the page shows through in full screen.
      setBackgroundColor(Color.TRANSPARENT)
    }
    // The controller is built first because the bridge constructor takes it.
    controller = NativePlaybackController(this, webView)
    remoteShortcuts = RemoteShortcuts(this)
    voiceSearch = VoiceSearch(this, webView)
    bridge = ProviderDiagnosticBridge(this, webView, executor, controller) { requestId -> requestVpnPermission(requestId) }
    // Registered before loadUrl at the end of onCreate, because WebView shows an added interface
    // to the page only from the next page load.
    webView.addJavascriptInterface(bridge, JS_INTERFACE)
    setContentView(FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
      addView(controller.view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      // Added second, the WebView is drawn above the player view.
      addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    })
    // Focus on the WebView lets keys that dispatchKeyEvent passes to super reach the page.
    webView.requestFocus()
    // The low-effects flag is only handed on to the page.
    webView.loadUrl(if (intent.getBooleanExtra(EXTRA_LOW_FX, false)) "$PAGE_URL?lowFx=1" else PAGE_URL)
  }

  override fun onStart() {
    super.onStart()
    bridge.onHostStart()
    controller.onHostStart()
  }

  override fun onStop() {
    // Tells the bridge whether this stop is the activity ending or a configuration change rather
    // than a plain move to the background.
    bridge.onHostStop(isFinishing, isChangingConfigurations)
    controller.onHostStop()
    super.onStop()
  }

  override fun onDestroy() {
    voiceSearch.cancel()
    bridge.destroy()
    controller.release()
    executor.shutdownNow()
    (webView.parent as? ViewGroup)?.removeView(webView)
    webView.destroy()
    super.onDestroy()
  }

  // Called on the page's JavaScript thread.
  private fun requestVpnPermission(requestId: String) = runOnUiThread {
    // prepare returns null when the app already holds VPN consent, so the request is answered as
    // granted without any screen.
    val consent = VpnService.prepare(this)
    if (consent == null) {
      answerVpnPermission(requestId, true)
      return@runOnUiThread
    }
    pendingVpnRequests += requestId
    // Only the first queued request opens the consent screen; later ones wait for its answer.
    // Example: "a" and "b" arrive before the user answers, one screen opens, and both get the same
    // outcome. The list is touched only on the UI thread, here and in onActivityResult.
    if (pendingVpnRequests.size == 1) startActivityForResult(consent, REQUEST_VPN)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_VPN) return super.onActivityResult(requestCode, resultCode, data)
    // Copied and cleared before answering, so a request queued afterwards opens a new consent
    // screen instead of joining one already answered.
    val answered = pendingVpnRequests.toList()
    pendingVpnRequests.clear()
    answered.forEach { answerVpnPermission(it, resultCode == RESULT_OK) }
  }

  /**
   * The exception is swallowed so one refused answer does not stop the forEach in onActivityResult
   * from answering the remaining requests.
   */
  private fun answerVpnPermission(requestId: String, granted: Boolean) {
    // The bridge refuses to answer a request that the page has cancelled meanwhile.
    try {
      bridge.deliverVpnPermissionResult(requestId, granted)
    } catch (_: InterruptedIOException) {
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    // Only the first result is read, since VoiceSearch requests RECORD_AUDIO alone; an empty
    // result array from an interrupted request counts as denied.
    if (requestCode == REQUEST_RECORD_AUDIO) voiceSearch.onPermissionResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
  }

  /**
   * Checked in order: page capture, saved shortcut, media key, then D-pad seeking while on-demand
   * playback is full screen. Matched keys are consumed on both down and up, so the page never sees
   * half a press. Actions fire only on the first down, except seeking, which repeats: holding
   * right through repeat counts 0, 1 and 2 seeks 30 seconds.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (remoteKeyCapture) return super.dispatchKeyEvent(event)
    val first = event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
    remoteShortcuts.actionFor(event.keyCode)?.let { action ->
      if (first) controller.dispatchRemoteAction(action)
      return true
    }
    MEDIA_KEYS[event.keyCode]?.let { action ->
      if (first) controller.dispatchMediaKey(action)
      return true
    }
    if (controller.isOnDemandFullScreen()) {
      val down = event.action == KeyEvent.ACTION_DOWN
      when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> { if (down) controller.seekBy(-SEEK_STEP_MS); return true }
        KeyEvent.KEYCODE_DPAD_RIGHT -> { if (down) controller.seekBy(SEEK_STEP_MS); return true }
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { if (first) controller.togglePlayPause(); return true }
      }
    }
    return super.dispatchKeyEvent(event)
  }

  /** The remote's key-to-action map, keyed by Android key code in decimal (e.g. "183" for PROG_RED), kept in preferences. */
  class RemoteShortcuts(context: Context) {
    private val preferences = context.getSharedPreferences("pelvara_remote", Context.MODE_PRIVATE)
    /**
     * Starts as an empty object when nothing is saved. save swaps in a new object instead of
     * editing this one, and Volatile makes the swap visible to readers on other threads.
     */
    @Volatile private var map = JSONObject(preferences.getString(SHORTCUTS, null) ?: "{}")

    fun toJson(): String = map.toString()

    /** Replaces the map; text that is not a JSON object of text actions is refused and the saved map stays. */
    fun save(json: String): Boolean {
      val parsed = try { JSONObject(json) } catch (_: JSONException) { return false }
      // Every value must be text. Example: {"183":"red"} is accepted, {"183":5} is refused.
      if (parsed.keys().asSequence().any { parsed.opt(it) !is String }) return false
      // commit writes synchronously; the in-memory map changes only after the write succeeds, so
      // it never differs from what is saved.
      if (!preferences.edit().putString(SHORTCUTS, parsed.toString()).commit()) return false
      map = parsed
      return true
    }

    /**
     * optString gives empty text for an absent key, so unmapped keys, and keys mapped to empty
     * text, return null and fall through. Key code 183 is looked up as "183".
     */
    fun actionFor(keyCode: Int): String? = map.optString(keyCode.toString()).takeIf { it.isNotEmpty() }
  }

  /** Android's SpeechRecognizer for the page; events reach it as window.__pelvaraNativeVoiceSearch(state, text). */
  class VoiceSearch(private val activity: Activity, private val webView: WebView) {
    /**
     * The live recognizer; each Listener compares against it, so callbacks from a destroyed one
     * are ignored.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Language of a search waiting on the microphone permission answer.
     */
    private var pendingLanguage: String? = null

    /**
     * The service check comes first, so a device without recognition reports no-service even when
     * the permission is missing.
     */
    fun availability(): String = when {
      !SpeechRecognizer.isRecognitionAvailable(activity) -> "no-service"
      activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED -> "no-permission"
      else -> "available"
    }

    fun start(language: String) {
      // Drops any earlier recognizer and pending permission wait, so only one search is live.
      cancel()
      if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        // Started again once the microphone is granted.
        pendingLanguage = language
        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
        return
      }
      val current = SpeechRecognizer.createSpeechRecognizer(activity)
      recognizer = current
      current.setRecognitionListener(Listener(current))
      val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      // A blank language leaves the recognizer's default language.
      if (language.isNotBlank()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
      current.startListening(intent)
    }

    fun onPermissionResult(granted: Boolean) {
      // Without a pending search, because it was cancelled or never waited, the permission answer
      // is ignored.
      val language = pendingLanguage ?: return
      pendingLanguage = null
      if (granted) start(language) else deliver("error", "no-permission")
    }

    /** Stops listening; what was heard so far still arrives. */
    fun stop() {
      recognizer?.stopListening()
    }

    /** Drops the search; nothing more reaches the page. */
    fun cancel() {
      pendingLanguage = null
      recognizer?.destroy()
      recognizer = null
    }

    private fun finish(state: String, text: String) {
      // The recognizer is cleared before delivering, so the final event is the last one the page
      // gets.
      cancel()
      deliver(state, text)
    }

    private fun deliver(state: String, text: String) {
      // quote turns each value into an escaped string literal, and the optional call makes a
      // missing page function a no-op. Example: state "partial" with text `say "hi"` becomes
      // ("partial","say \"hi\"").
      val script = "window.__pelvaraNativeVoiceSearch?.(${JSONObject.quote(state)},${JSONObject.quote(text)});"
      // Posted so evaluateJavascript runs on the WebView's thread whatever thread delivers.
      webView.post { webView.evaluateJavascript(script, null) }
    }

    private inner class Listener(private val owner: SpeechRecognizer) : RecognitionListener {
      /**
       * Re-evaluated on each callback, so it turns false once cancel or a newer start replaces the
       * recognizer.
       */
      private val current get() = recognizer === owner

      override fun onReadyForSpeech(params: Bundle?) { if (current) deliver("listening", "") }
      override fun onPartialResults(partialResults: Bundle?) { if (current) deliver("partial", firstText(partialResults)) }
      override fun onResults(results: Bundle?) { if (current) finish("result", firstText(results)) }
      override fun onError(error: Int) {
        if (!current) return
        // No match and speech timeout both reach the page as "no-match"; codes not listed become
        // "failed".
        finish("error", when (error) {
          SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no-match"
          SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "no-permission"
          else -> "failed"
        })
      }
      override fun onBeginningOfSpeech() = Unit
      override fun onRmsChanged(rmsdB: Float) = Unit
      override fun onBufferReceived(buffer: ByteArray?) = Unit
      override fun onEndOfSpeech() = Unit
      override fun onEvent(eventType: Int, params: Bundle?) = Unit

      /**
       * Takes the top hypothesis; a missing bundle or list gives empty text.
       */
      private fun firstText(bundle: Bundle?) =
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
    }
  }

  internal companion object {
    const val JS_INTERFACE = "PelvaraNative"
    // Stand-in for the web UI, which is not part of this repository.
    const val PAGE_URL = "file:///android_asset/index.html"
    /**
     * Request codes that route results back to VPN consent and voice search.
     */
    const val REQUEST_VPN = 1
    const val REQUEST_RECORD_AUDIO = 2
    /**
     * One D-pad press while full screen seeks 10 seconds.
     */
    const val SEEK_STEP_MS = 10_000L
    private const val SHORTCUTS = "shortcuts"
    /**
     * Consulted after the saved shortcuts, so a shortcut set on a media key takes that key over.
     */
    private val MEDIA_KEYS = mapOf(
      KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "playPause",
      KeyEvent.KEYCODE_MEDIA_PLAY to "play",
      KeyEvent.KEYCODE_MEDIA_PAUSE to "pause",
      KeyEvent.KEYCODE_MEDIA_STOP to "stop",
      KeyEvent.KEYCODE_MEDIA_NEXT to "next",
      KeyEvent.KEYCODE_MEDIA_PREVIOUS to "previous",
      KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "fastForward",
      KeyEvent.KEYCODE_MEDIA_REWIND to "rewind",
    )
  }
}
