package io.dcloud.uniappxv

/**
 * The page animation types by their code: the eight opening ones, their eight closing counterparts,
 * then 17 for none and 18 for the default (the page's own, or slide-in-right).
 */
object AnimationTypes {
    const val NONE = 17
    const val DEFAULT = 18

    val names = listOf(
        "slide-in-right", "slide-in-left", "slide-in-top", "slide-in-bottom",
        "fade-in", "zoom-out", "zoom-fade-out", "pop-in",
        "slide-out-right", "slide-out-left", "slide-out-top", "slide-out-bottom",
        "fade-out", "zoom-in", "zoom-fade-in", "pop-out",
        "none", "auto",
    )

    /** The code of an animation type given by name or code; anything else is the default. */
    fun resolve(value: Any?): Int = when (value) {
        is Number -> value.toInt().takeIf { it in 1..DEFAULT } ?: DEFAULT
        is String -> names.indexOf(value).takeIf { it >= 0 }?.plus(1) ?: DEFAULT
        else -> DEFAULT
    }
}
