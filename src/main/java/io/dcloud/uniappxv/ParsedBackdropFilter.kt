/*
 * Pairs a backdrop filter's CSS text with an optional parsed radius value.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniCSSUnitValue

internal data class ParsedBackdropFilter(
    val cssText: String,
    val radius: UniCSSUnitValue?
)
