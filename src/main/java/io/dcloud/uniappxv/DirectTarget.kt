/*
 * Dispatch target for one view, carrying its delivery mode and the ancestor that intercepts, if
 * any.
 */
package io.dcloud.uniappxv

import android.view.View
import android.view.ViewGroup

internal data class DirectTarget(
    val target: View,
    val delivery: NativeDeliveryMode,
    val interceptingAncestor: ViewGroup?,
) : DispatchTarget {
    override fun toString(): String =
        "Direct(target=$target, delivery=$delivery, interceptingAncestor=$interceptingAncestor)"
}
