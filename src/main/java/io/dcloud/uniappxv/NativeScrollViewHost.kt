package io.dcloud.uniappxv

import android.view.ViewGroup

/** What a scroll container offers its content beyond scrolling: render insets and external views. */
interface NativeScrollViewHost : RenderInsetProvider, LayoutListener {
    fun updateExternalView(view: ExternalView)

    fun removeExternalView(view: ExternalView)

    fun isSameScrollContainerType(group: ViewGroup): Boolean

    fun onRecycle()
}
