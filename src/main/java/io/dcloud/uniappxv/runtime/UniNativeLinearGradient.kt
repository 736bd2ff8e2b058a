/*
 * Pairs an integer gradient direction with a mutable list of color stops.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSArray

data class UniNativeLinearGradient(
    var direction: Int,
    var colorStops: UTSArray<UniNativeLinearGradientColorStop>
)
