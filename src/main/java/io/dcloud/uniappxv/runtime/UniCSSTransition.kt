package io.dcloud.uniappxv.runtime

class UniCSSTransition(
    duration: Number,
    delay: Number,
    property: Int,
    timingFunction: UniCSSTransitionTimingFunction
) {
    // duration and delay in seconds; property is a UniCSSPropertyID (All for every property)
    var duration: Number = duration
    var delay: Number = delay
    var property: Int = property
    var timingFunction: UniCSSTransitionTimingFunction = timingFunction
}
