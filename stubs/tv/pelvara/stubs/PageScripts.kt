// Stands in for the web page's JavaScript engine. Robolectric's WebView runs no script and its shadow
// keeps only the last one; this shadow (registered in robolectric.properties) records every script
// that the app evaluates, in order, and answers each script's callback as the page does once it has
// run it.
package tv.pelvara.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageScripts : ShadowWebView() {
  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    scripts += script
    // The page answers later, on the UI thread, with the script's value: the callbacks return nothing.
    callback?.let { answer -> Handler(Looper.getMainLooper()).post { answer.onReceiveValue("null") } }
  }

  companion object {
    /** Every script evaluated so far, oldest first. */
    val scripts = CopyOnWriteArrayList<String>()
  }
}
