// Stands in for the device's disk: Robolectric's StatFs reports no space at all, so the recorder
// would find every volume full. This gives the file system a 16 GB disk with 8 GB free.
package tv.pelvara.stubs

import org.robolectric.shadows.ShadowStatFs

object DeviceStorage {
  fun install() = ShadowStatFs.registerStats("/", 4_000_000, 2_000_000, 2_000_000)
}
