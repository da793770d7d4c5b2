// Stands in for the TV's launcher: installs the device stand-ins (keystore, decoders, disk), then opens
// the app the way the home screen does (its LEANBACK_LAUNCHER activity from the manifest), created,
// started and resumed under Robolectric, and prints what the screen holds.
// Run (the start command):
//   mvn -B -q -o test -Dtest=TvLauncher
package tv.pelvara.stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import tv.pelvara.AppNetworkGuard

@RunWith(RobolectricTestRunner::class)
class TvLauncher {
  @Test
  fun launch() {
    SoftwareKeyStore.install()
    DeviceDecoders.install()
    DeviceStorage.install()
    // A run reaches only this machine: the network probes go to loopback.
    AppNetworkGuard.probeTargets = listOf("127.0.0.1" to 443)
    val context = RuntimeEnvironment.getApplication()
    val intent = checkNotNull(context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)) { "no TV launcher activity" }
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
    println("launched ${intent.component!!.flattenToShortString()}")
    print(activity.findViewById<ViewGroup>(android.R.id.content), "")
  }

  private fun print(view: View, indent: String) {
    val shown = if (view.visibility == View.VISIBLE) "visible" else if (view.visibility == View.GONE) "gone" else "invisible"
    println("$indent${view.javaClass.simpleName} $shown")
    if (view is WebView) {
      val shadow = shadowOf(view)
      println("$indent  page: ${shadow.lastLoadedUrl}")
      val interfaces = ReflectionHelpers.getField<Map<String, Any>>(shadow, "javascriptInterfaces")
      interfaces.forEach { (name, bridge) -> println("$indent  bridge: window.$name (${bridge.javaClass.simpleName})") }
      return
    }
    if (view is ViewGroup && view.javaClass.name.startsWith("android.")) {
      for (index in 0 until view.childCount) print(view.getChildAt(index), "$indent  ")
    }
  }
}
