/*
 * Scale transform function holding per-axis unit values, built through factories that set the type
 * code: 8 scale, 9 scaleX, 10 scaleY, 11 scaleZ and 12 scale3d. Each factory fills only the axes
 * its function names, and the rest stay null. The numeric overloads wrap a number and a unit code
 * into a UniCSSUnitValue, converting the number to Float.
 */
package io.dcloud.uniappxv.runtime

open class UniCSSTransformScale : UniCSSTransform3DBase {
    override var type: Int = 8
    override var x: UniCSSUnitValue? = null
    override var y: UniCSSUnitValue? = null
    override var z: UniCSSUnitValue? = null
    companion object {
        /**
         * Single-value scale assigns the same UniCSSUnitValue instance to both x and y, and z
         * stays null. For example, Scale(v) gives type 8 with x === y === v.
         */
        fun Scale(x: UniCSSUnitValue): UniCSSTransformScale {
            return UniCSSTransformScale().apply {
                this.type = 8
                this.x = x
                this.y = x
            }
        }

        fun Scale3d(x: UniCSSUnitValue, y: UniCSSUnitValue, z: UniCSSUnitValue): UniCSSTransformScale {
            return UniCSSTransformScale().apply {
                this.type = 12
                this.x = x
                this.y = y
                this.z = z
            }
        }

        fun Scalex(x: UniCSSUnitValue): UniCSSTransformScale {
            return UniCSSTransformScale().apply {
                this.type = 9
                this.x = x
            }
        }

        fun Scaley(y: UniCSSUnitValue): UniCSSTransformScale {
            return UniCSSTransformScale().apply {
                this.type = 10
                this.y = y
            }
        }

        fun Scalez(z: UniCSSUnitValue): UniCSSTransformScale {
            return UniCSSTransformScale().apply {
                this.type = 11
                this.z = z
            }
        }

        fun Scalex(value: Number, unit: Int): UniCSSTransformScale {
            return UniCSSTransformScale().apply {
                this.type = 9
                this.x = UniCSSUnitValue(value.toFloat(), unit)
            }
        }

        fun Scaley(value: Number, unit: Int): UniCSSTransformScale {
            return UniCSSTransformScale().apply {
                this.type = 10
                this.y = UniCSSUnitValue(value.toFloat(), unit)
            }
        }

        fun Scalez(value: Number, unit: Int): UniCSSTransformScale {
            return UniCSSTransformScale().apply {
                this.type = 11
                this.z = UniCSSUnitValue(value.toFloat(), unit)
            }
        }

        /**
         * Delegates to the one-argument Scale, so the single converted value also lands on both x
         * and y.
         */
        fun Scale(value: Number, unit: Int): UniCSSTransformScale {
            return Scale(UniCSSUnitValue(value.toFloat(), unit))
        }

        fun Scale(x: UniCSSUnitValue, y: UniCSSUnitValue): UniCSSTransformScale {
            return UniCSSTransformScale().apply {
                this.type = 8
                this.x = x
                this.y = y
            }
        }

        /**
         * Builds a separate unit value for each axis and delegates to the two-argument Scale,
         * giving type 8 with z left null. For example, (1.5, u, 2, u) gives x as 1.5f and y as 2f.
         */
        fun Scale(valueX: Number, unitX: Int, valueY: Number, unitY: Int): UniCSSTransformScale {
            return Scale(
                UniCSSUnitValue(valueX.toFloat(), unitX),
                UniCSSUnitValue(valueY.toFloat(), unitY)
            )
        }
    }
}
