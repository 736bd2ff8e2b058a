package io.dcloud.uniappxv

import android.content.Context
import android.widget.FrameLayout

/**
 * A view that a native component puts inside the page; a scroll container keeps track of where it lies
 * and tells the component when the part of it that is visible changes.
 */
open class ExternalView(context: Context) : FrameLayout(context), ViewportAwareView {
    var handle: ExternalViewHandle? = null

    /** Whether a component is bound to hear of viewport changes. */
    fun isViewportBound(): Boolean = handle != null

    fun refreshViewport() {
        val current = handle ?: return
        ExternalViewBridge.invokeMethod(current.nativeHandle, current.instance, "notifyExternalViewportChanged")
    }
}
