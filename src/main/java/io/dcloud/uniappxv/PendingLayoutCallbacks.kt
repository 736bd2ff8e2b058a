package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.DOMRect
import io.dcloud.uniappxv.runtime.GetBoundingClientRectAsyncOptions

// getBoundingClientRectAsync requests made before the element had a native view; answered at the next layout.
class PendingLayoutCallbacks {
    val pendingOptions = ArrayList<GetBoundingClientRectAsyncOptions>()
    val pendingCallbacks = ArrayList<(DOMRect) -> Unit>()
}
