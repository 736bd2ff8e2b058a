/*
 * Element that binds an Android View, exposes its Context, can be marked dirty, and is measured
 * through a callback.
 */
package io.dcloud.uniappxv.runtime

import android.content.Context
import android.view.View

interface UniNativeViewElement : UniElement {
    fun bindAndroidView(view: View)

    fun getNativeContext(): Context

    fun setDirty()

    fun setMeasureCallback(callback: (spec: UniNativeMeasureSpecification) -> UniLayoutSize)
}
