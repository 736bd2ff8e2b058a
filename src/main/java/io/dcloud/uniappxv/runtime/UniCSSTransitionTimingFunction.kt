/*
 * Timing function of a transition: an Int kind from 0 to 5 plus Bezier control points. Each
 * factory builds a new instance.
 */
package io.dcloud.uniappxv.runtime

class UniCSSTransitionTimingFunction(
    type: Int,
    cubicBezier: UniCSSCubicBezier? = null
) {
    // 0 ease, 1 ease-in, 2 ease-out, 3 ease-in-out, 4 linear, 5 cubic-bezier
    var type: Int = type
    /**
     * Only the CubicBezier factory, kind 5, sets this; the named curves leave it null.
     */
    var cubicBezier: UniCSSCubicBezier? = cubicBezier

    companion object {
        fun Ease(): UniCSSTransitionTimingFunction {
            return UniCSSTransitionTimingFunction(0)
        }

        fun EaseIn(): UniCSSTransitionTimingFunction {
            return UniCSSTransitionTimingFunction(1)
        }

        fun EaseOut(): UniCSSTransitionTimingFunction {
            return UniCSSTransitionTimingFunction(2)
        }

        fun EaseInOut(): UniCSSTransitionTimingFunction {
            return UniCSSTransitionTimingFunction(3)
        }

        fun Linear(): UniCSSTransitionTimingFunction {
            return UniCSSTransitionTimingFunction(4)
        }

        /**
         * Control points are stored as given, with no range check.
         */
        fun CubicBezier(x1: Number, y1: Number, x2: Number, y2: Number): UniCSSTransitionTimingFunction {
            return UniCSSTransitionTimingFunction(5, UniCSSCubicBezier(x1, y1, x2, y2))
        }
    }
}
