/*
 * Pairs a property id and value with a delay, duration and timing function; delay and duration
 * default to 0.
 */
package io.dcloud.uniappxv.runtime

data class TransitionPropertyValue(
    val property: Int,
    val delay: Number = 0,
    val duration: Number = 0,
    val timingFunction: UniCSSTransitionTimingFunction = UniCSSTransitionTimingFunction(0),
    val value: Any
)
