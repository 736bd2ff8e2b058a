/*
 * Translate transform whose type code follows the factory used, from 16 for Translate up to 20 for
 * Translate3d; each factory fills only its own axes.
 */
package io.dcloud.uniappxv.runtime

open class UniCSSTransformTranslate : UniCSSTransform3DBase {
    override var type: Int = 16
    override var x: UniCSSUnitValue? = null
    override var y: UniCSSUnitValue? = null
    override var z: UniCSSUnitValue? = null
    companion object {
        /**
         * Translate with one value sets only x; y and z stay null.
         */
        fun Translate(x: UniCSSUnitValue): UniCSSTransformTranslate {
            return UniCSSTransformTranslate().apply {
                this.type = 16
                this.x = x
            }
        }

        fun Translate(x: UniCSSUnitValue, y: UniCSSUnitValue): UniCSSTransformTranslate {
            return UniCSSTransformTranslate().apply {
                this.type = 16
                this.x = x
                this.y = y
            }
        }

        /**
         * Translatex, Translatey and Translatez use codes 17, 18 and 19, each setting just its own
         * axis.
         */
        fun Translatex(x: UniCSSUnitValue): UniCSSTransformTranslate {
            return UniCSSTransformTranslate().apply {
                this.type = 17
                this.x = x
            }
        }

        fun Translatey(y: UniCSSUnitValue): UniCSSTransformTranslate {
            return UniCSSTransformTranslate().apply {
                this.type = 18
                this.y = y
            }
        }

        fun Translatez(z: UniCSSUnitValue): UniCSSTransformTranslate {
            return UniCSSTransformTranslate().apply {
                this.type = 19
                this.z = z
            }
        }

        /**
         * The only factory that sets all three axes, with type 20.
         */
        fun Translate3d(x: UniCSSUnitValue, y: UniCSSUnitValue, z: UniCSSUnitValue): UniCSSTransformTranslate {
            return UniCSSTransformTranslate().apply {
                this.type = 20
                this.x = x
                this.y = y
                this.z = z
            }
        }
    }
}
