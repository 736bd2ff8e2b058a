/*
 * Skew transform whose type code follows the factory used: 13 for Skew, 14 for Skewx, 15 for
 * Skewy.
 */
package io.dcloud.uniappxv.runtime

open class UniCSSTransformSkew : UniCSSTransformFunction {
    override var type: Int = 13
    var x: UniCSSUnitValue? = null
    var y: UniCSSUnitValue? = null
    companion object {
        /**
         * Skew with one value leaves y null.
         */
        fun Skew(x: UniCSSUnitValue): UniCSSTransformSkew {
            return UniCSSTransformSkew().apply {
                this.type = 13
                this.x = x
            }
        }

        fun Skew(x: UniCSSUnitValue, y: UniCSSUnitValue): UniCSSTransformSkew {
            return UniCSSTransformSkew().apply {
                this.type = 13
                this.x = x
                this.y = y
            }
        }

        /**
         * Skewx leaves y null and Skewy leaves x null, so readers check the type before reading an
         * axis.
         */
        fun Skewx(x: UniCSSUnitValue): UniCSSTransformSkew {
            return UniCSSTransformSkew().apply {
                this.type = 14
                this.x = x
            }
        }

        fun Skewy(y: UniCSSUnitValue): UniCSSTransformSkew {
            return UniCSSTransformSkew().apply {
                this.type = 15
                this.y = y
            }
        }
    }
}
