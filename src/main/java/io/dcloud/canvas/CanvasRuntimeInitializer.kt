/*
 * Exposes a static preload call that loads the GCanvas native runtime.
 */
package io.dcloud.canvas

import com.taobao.gcanvas.GCanvasJNI

object CanvasRuntimeInitializer {
    @JvmStatic
    fun preload() {
        GCanvasJNI.load()
    }
}
