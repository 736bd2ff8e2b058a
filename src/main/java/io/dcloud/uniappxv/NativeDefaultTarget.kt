/*
 * Pairs a view with its delivery mode, which defaults to Hierarchy.
 */
package io.dcloud.uniappxv

import android.view.View

internal data class NativeDefaultTarget(
    val view: View,
    val delivery: NativeDeliveryMode = NativeDeliveryMode.Hierarchy
)
