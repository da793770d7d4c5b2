// Stands in for Android's activity manager running the app's own services. Robolectric records
// startService/startForegroundService but runs no service; this shadow of ContextImpl (registered
// in robolectric.properties) also hands each start of a service declared in the manifest to that
// service on the main thread, as the system does: created on its first start, then onStartCommand
// for each start; one that stopped itself is destroyed and created anew by the next start.
package tv.pelvara.stubs

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = ShadowContextImpl.CLASS_NAME)
class ServiceHost : ShadowContextImpl() {
  /** Robolectric's startForegroundService comes here too. */
  @Implementation
  override fun startService(service: Intent?): ComponentName? = super.startService(service).also { run(service) }

  private fun run(intent: Intent?) {
    val application = RuntimeEnvironment.getApplication()
    val declared = intent?.let { application.packageManager.resolveService(it, 0) }?.serviceInfo ?: return
    val start = Intent(intent)
    Handler(Looper.getMainLooper()).post {
      // Services of an earlier test's application are gone with it.
      running.values.removeIf { it.get().application !== application }
      var controller = running[declared.name]
      // A self-stopped service gets onDestroy only at its next start here, while Android destroys
      // it as soon as it stops.
      if (controller != null && shadowOf(controller.get()).isStoppedBySelf) {
        controller.destroy()
        controller = null
      }
      if (controller == null) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(declared.name) as Class<Service>
        controller = Robolectric.buildService(type, start).create()
        running[declared.name] = controller
      }
      controller!!.withIntent(start).startCommand(0, ++startId)
    }
  }

  companion object {
    private val running = HashMap<String, ServiceController<Service>>()
    private var startId = 0
  }
}
