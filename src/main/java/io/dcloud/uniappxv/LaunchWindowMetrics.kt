/*
 * Holds safe-area insets together with the status bar height in dp.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniSafeAreaInsets

data class LaunchWindowMetrics(
    val safeAreaInsets: UniSafeAreaInsets,
    val statusBarHeightDp: Int,
)
