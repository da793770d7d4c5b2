package tv.pelvara

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tv.pelvara.stubs.DeviceDecoders
import tv.pelvara.stubs.PageScripts
import tv.pelvara.stubs.SoftwareKeyStore

/**
 * Starts the app as Robolectric hosts it, with the device stand-ins, and reads what reaches the page:
 * each `window.__pelvaraNative…` call the app evaluates, with its arguments.
 */
class AppHarness(intent: Intent? = null) {
  var started: ActivityController<MainActivity>
  val activity: MainActivity get() = started.get()
  val webView: WebView get() = find(WebView::class.java)!!
  /** The bridge as the page calls it: the interface added to the WebView. */
  internal val page: ProviderDiagnosticBridge get() = shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE) as ProviderDiagnosticBridge

  init {
    // Installed before the activity is built, so it starts with these; the script list is cleared
    // so calls from an earlier test do not show.
    SoftwareKeyStore.install()
    DeviceDecoders.install()
    PageScripts.scripts.clear()
    // Tests reach only this machine: the network probes go to loopback unless a test points them elsewhere.
    AppNetworkGuard.probeTargets = listOf("127.0.0.1" to 9)
    started = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The arguments of every call of `window.<callback>` so far. */
  fun calls(callback: String): List<List<Any?>> =
    PageScripts.scripts.filter { it.startsWith("window.$callback?.(") || it.startsWith("window.$callback(") }.map { arguments(it) }

  /** Waits (running the main looper) for a call of [callback] whose arguments match, and returns them. */
  fun await(callback: String, timeoutMs: Long = 10_000, match: (List<Any?>) -> Boolean = { true }): List<Any?> {
    // Wall clock, not Robolectric's: the app's background threads run in real time.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
      idle()
      calls(callback).firstOrNull(match)?.let { return it }
      if (System.currentTimeMillis() > deadline) throw AssertionError("no $callback call matched; page saw ${calls(callback)}")
      Thread.sleep(10)
    }
  }

  /** The JSON that the bridge hands the page for [requestId] through `__pelvaraNativeResult`. */
  fun result(requestId: String, timeoutMs: Long = 10_000): JSONObject =
    await("__pelvaraNativeResult", timeoutMs) { it[0] == requestId }[1] as JSONObject

  private fun arguments(script: String): List<Any?> {
    // Example: window.__pelvaraNativeResult?.("save",JSON.parse("{\"ok\":true}")); gives the text
    // between the first bracket after the name and the last ')'.
    val text = script.substring(script.indexOf('(', script.indexOf("__pelvaraNative")) + 1, script.lastIndexOf(')'))
    // Split at the top level commas, outside strings and brackets.
    val parts = ArrayList<String>()
    var depth = 0
    var quoted = false
    var from = 0
    var i = 0
    while (i < text.length) {
      val c = text[i]
      if (quoted) {
        // A backslash skips the next character, so an escaped quote does not end the string.
        if (c == '\\') i++ else if (c == '"') quoted = false
      } else when (c) {
        '"' -> quoted = true
        '(', '[', '{' -> depth++
        ')', ']', '}' -> depth--
        ',' -> if (depth == 0) { parts += text.substring(from, i); from = i + 1 }
      }
      i++
    }
    // No arguments gives an empty list, not one empty part.
    if (text.isNotBlank()) parts += text.substring(from)
    // JSON.parse("…") arguments are handed on parsed, as the page sees them.
    return parts.map { it.trim() }.map { part ->
      if (part.startsWith("JSON.parse(")) JSONTokener(JSONTokener(part.removePrefix("JSON.parse(").removeSuffix(")")).nextValue() as String).nextValue()
      else JSONTokener(part).nextValue()
    }
  }

  /** The first view of [type] on the screen, depth first. */
  fun <T : View> find(type: Class<T>, view: View = activity.window.decorView): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view !is ViewGroup) return null
    return (0 until view.childCount).firstNotNullOfOrNull { find(type, view.getChildAt(it)) }
  }

  /** The JSON that the bridge hands the page for [requestId] in `__pelvaraNativeChunk` pieces, put together. */
  fun chunked(requestId: String, timeoutMs: Long = 10_000): JSONObject {
    val first = await("__pelvaraNativeChunk", timeoutMs) { it[0] == requestId }
    // Chunk arguments are id, index, count, data; this waits for the last index, count - 1.
    await("__pelvaraNativeChunk", timeoutMs) { it[0] == requestId && it[1] == first[2] as Int - 1 }
    // Chunks may arrive in any order: they are sorted by index before the Base64 text is decoded.
    val text = calls("__pelvaraNativeChunk").filter { it[0] == requestId }.sortedBy { it[1] as Int }.joinToString("") { it[3] as String }
    return JSONObject(String(android.util.Base64.decode(text, android.util.Base64.DEFAULT)))
  }
}
