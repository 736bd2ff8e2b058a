/*
 * Rotation transform function that stores one angle as a unit value. Its factories set the type
 * code: 3 for rotate, 4 for rotateX, 5 for rotateY and 6 for rotateZ. Each factory comes in two
 * forms, taking either a ready UniCSSUnitValue or a number plus a unit code, with the number
 * converted to Float. The class is open, so UniCSSTransformRotate3D reuses the angle field while
 * overriding the type.
 */
package io.dcloud.uniappxv.runtime

open class UniCSSTransformRotate : UniCSSTransformFunction {
    override var type: Int = 3
    var a: UniCSSUnitValue? = null
    companion object {
        fun Rotate(a: UniCSSUnitValue): UniCSSTransformRotate {
            return UniCSSTransformRotate().apply {
                this.type = 3
                this.a = a
            }
        }

        fun Rotatex(a: UniCSSUnitValue): UniCSSTransformRotate {
            return UniCSSTransformRotate().apply {
                this.type = 4
                this.a = a
            }
        }

        fun Rotatey(a: UniCSSUnitValue): UniCSSTransformRotate {
            return UniCSSTransformRotate().apply {
                this.type = 5
                this.a = a
            }
        }

        fun Rotatez(a: UniCSSUnitValue): UniCSSTransformRotate {
            return UniCSSTransformRotate().apply {
                this.type = 6
                this.a = a
            }
        }

        /**
         * Numeric overload. The value is narrowed with toFloat, so a Double such as 0.1 may lose
         * precision. For example, Rotate(90, u) yields type 3 with an angle of 90f in unit u.
         */
        fun Rotate(value: Number, unit: Int): UniCSSTransformRotate {
            return UniCSSTransformRotate().apply {
                this.type = 3
                this.a = UniCSSUnitValue(value.toFloat(), unit)
            }
        }

        fun Rotatex(value: Number, unit: Int): UniCSSTransformRotate {
            return UniCSSTransformRotate().apply {
                this.type = 4
                this.a = UniCSSUnitValue(value.toFloat(), unit)
            }
        }

        fun Rotatey(value: Number, unit: Int): UniCSSTransformRotate {
            return UniCSSTransformRotate().apply {
                this.type = 5
                this.a = UniCSSUnitValue(value.toFloat(), unit)
            }
        }

        fun Rotatez(value: Number, unit: Int): UniCSSTransformRotate {
            return UniCSSTransformRotate().apply {
                this.type = 6
                this.a = UniCSSUnitValue(value.toFloat(), unit)
            }
        }
    }
}
