/*
 * Holds one draw entry: its z-index, logical and actual indices, a phase, and an optional Android
 * View and NativeViewHost.
 */
package io.dcloud.uniappxv

import android.view.View

data class MixedChildDrawEntry(
    @JvmField val zIndex: Int,
    @JvmField val logicalIndex: Int,
    @JvmField val phase: Int,
    @JvmField val actualIndex: Int,
    val androidView: View?,
    val virtualView: NativeViewHost?
)
