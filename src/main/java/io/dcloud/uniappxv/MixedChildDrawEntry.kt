package io.dcloud.uniappxv

import android.view.View

data class MixedChildDrawEntry(
    val zIndex: Int,
    val logicalIndex: Int,
    val phase: Int,
    val actualIndex: Int,
    val androidView: View?,
    val virtualView: NativeViewHost?
)
