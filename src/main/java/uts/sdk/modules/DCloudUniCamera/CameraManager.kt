/*
 * Keeps one camera implementation per camera view element and saves a stopped camera's zoom so it
 * can be reapplied. Both maps hold their elements weakly, so entries go once an element is
 * collected. saveConfig, then restoreConfig later, carries the zoom across, and clearConfig drops
 * both entries.
 */
package uts.sdk.modules.DCloudUniCamera

import android.app.Activity
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import java.util.WeakHashMap

/** The camera of each camera view, and what a restarted camera loses (its zoom) kept while it is stopped. */
object CameraManager {
    private val impls = WeakHashMap<UniNativeViewElement, CameraImpl>()
    private val zooms = WeakHashMap<UniNativeViewElement, Number>()

    fun getCameraImpl(activity: Activity, element: UniNativeViewElement): CameraImpl =
        impls.getOrPut(element) { CameraImpl(activity) }

    fun setCurrentCameraImpl(element: UniNativeViewElement, impl: CameraImpl) {
        impls[element] = impl
    }

    fun saveConfig(element: UniNativeViewElement) {
        impls[element]?.let { zooms[element] = it.getCurrentZoom() }
    }

    fun restoreConfig(element: UniNativeViewElement) {
        // Removing the entry makes each saved zoom apply at most once.
        val zoom = zooms.remove(element) ?: return
        impls[element]?.setZoom(zoom)
    }

    fun clearConfig(element: UniNativeViewElement) {
        zooms.remove(element)
        impls.remove(element)
    }
}
