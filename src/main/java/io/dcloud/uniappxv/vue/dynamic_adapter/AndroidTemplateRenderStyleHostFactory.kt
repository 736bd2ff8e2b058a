/*
 * Maps the Dynamic SDK's style ABI calls to runtime CSS value objects. Each create method takes
 * primitives, or objects built by earlier calls on this same factory, and returns a host object
 * typed as Any. Compound values are built bottom-up: unit values from createUniCSSUnitValue feed
 * transform functions, which createUniCSSTransform gathers into a UTSArray, and color stops feed
 * createUniNativeLinearGradient. Arguments typed Any? are cast one of two ways. A lenient as? cast
 * turns a missing or mistyped value into null, while a strict as cast throws on it. The object
 * holds no fields, so calls share no state.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniCSSBackdropFilterBlur
import io.dcloud.uniappxv.runtime.UniCSSTextShadow
import io.dcloud.uniappxv.runtime.UniCSSTransformFunction
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix3D
import io.dcloud.uniappxv.runtime.UniCSSTransformOrigin
import io.dcloud.uniappxv.runtime.UniCSSTransformPerspective
import io.dcloud.uniappxv.runtime.UniCSSTransformRotate
import io.dcloud.uniappxv.runtime.UniCSSTransformRotate3D
import io.dcloud.uniappxv.runtime.UniCSSTransformScale
import io.dcloud.uniappxv.runtime.UniCSSTransformSkew
import io.dcloud.uniappxv.runtime.UniCSSTransformTranslate
import io.dcloud.uniappxv.runtime.UniCSSTransitionTimingFunction
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniNativeBoxShadow
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientColorStop
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderStyleHostFactory
import io.dcloud.uts.UTSArray

/**
 * Android 专用的 render style ABI 具体实现。  
 * 这里把 Dynamic SDK 中的 style ABI 映射到 host 使用的值对象。  
 */
internal object AndroidTemplateRenderStyleHostFactory : ITemplateRenderStyleHostFactory {
    override fun createUniCSSTextShadow(offsetX: Float, offsetY: Float, blurRadius: Float, color: Int?): Any {
        return UniCSSTextShadow(offsetX, offsetY, blurRadius, color)
    }

    /**
     * Keeps only items that are UniCSSTransformFunction, in their given order. Null or other types
     * are dropped silently, so an empty or wholly mistyped list yields an empty array rather than
     * an error.
     */
    override fun createUniCSSTransform(functions: List<Any?>): Any {
        val collection = UTSArray<UniCSSTransformFunction>()
        for (item in functions) {
            val function = item as? UniCSSTransformFunction
            if (function != null) {
                collection.add(function)
            }
        }
        return collection
    }

    override fun createUniCSSTransformMatrix(a: Float, b: Float, c: Float, d: Float, tx: Float, ty: Float): Any {
        return UniCSSTransformMatrix(a, b, c, d, tx, ty)
    }

    /**
     * Fills the 4x4 matrix row by row: index / 4 picks the row and index % 4 the column, so
     * values[6] lands in matrix[1][2]. The break ignores values beyond the sixteenth. A shorter
     * array leaves the remaining cells as the constructor set them.
     */
    override fun createUniCSSTransformMatrix3D(values: FloatArray): Any {
        return UniCSSTransformMatrix3D().apply {
            var index = 0
            for (value in values) {
                matrix[index / 4][index % 4] = value.toDouble()
                index++
                if (index >= 16) {
                    break
                }
            }
        }
    }

    /**
     * Lenient cast: a null or non-unit argument becomes a null x rather than throwing. The two-
     * and three-argument overloads further down follow the same rule for each coordinate.
     */
    override fun createUniCSSTransformOrigin(x: Any?): Any {
        return UniCSSTransformOrigin(x as? UniCSSUnitValue)
    }

    /**
     * Built with the no-argument constructor and then assigned through the same lenient cast, so a
     * missing distance is left null.
     */
    override fun createUniCSSTransformPerspective(distance: Any?): Any {
        return UniCSSTransformPerspective().apply {
            this.distance = distance as? UniCSSUnitValue
        }
    }

    override fun createUniCSSTransformRotate(angle: Any?): Any {
        // Strict cast: here a null or non-UniCSSUnitValue angle throws instead of becoming null.
        // The rotateX/Y/Z, scale, skew, translate and backdrop blur factories below all cast their
        // arguments this way.
        return UniCSSTransformRotate.Rotate(angle as UniCSSUnitValue)
    }

    /**
     * The axis components are stored as given. Only the angle uses the lenient cast, so an invalid
     * angle leaves a set to null instead of failing.
     */
    override fun createUniCSSTransformRotate3D(x: Float, y: Float, z: Float, angle: Any?): Any {
        return UniCSSTransformRotate3D().apply {
            this.x = x
            this.y = y
            this.z = z
            this.a = angle as? UniCSSUnitValue
        }
    }

    override fun createUniCSSTransformRotateX(angle: Any?): Any {
        return UniCSSTransformRotate.Rotatex(angle as UniCSSUnitValue)
    }

    override fun createUniCSSTransformRotateY(angle: Any?): Any {
        return UniCSSTransformRotate.Rotatey(angle as UniCSSUnitValue)
    }

    override fun createUniCSSTransformRotateZ(angle: Any?): Any {
        return UniCSSTransformRotate.Rotatez(angle as UniCSSUnitValue)
    }

    override fun createUniCSSTransformScale1(x: Any?): Any {
        return UniCSSTransformScale.Scale(x as UniCSSUnitValue)
    }

    override fun createUniCSSTransformScale2(x: Any?, y: Any?): Any {
        return UniCSSTransformScale.Scale(x as UniCSSUnitValue, y as UniCSSUnitValue)
    }

    override fun createUniCSSTransformScale3D(x: Any?, y: Any?, z: Any?): Any {
        return UniCSSTransformScale.Scale3d(x as UniCSSUnitValue, y as UniCSSUnitValue, z as UniCSSUnitValue)
    }

    override fun createUniCSSTransformScaleX(x: Any?): Any {
        return UniCSSTransformScale.Scalex(x as UniCSSUnitValue)
    }

    override fun createUniCSSTransformScaleY(y: Any?): Any {
        return UniCSSTransformScale.Scaley(y as UniCSSUnitValue)
    }

    override fun createUniCSSTransformScaleZ(z: Any?): Any {
        return UniCSSTransformScale.Scalez(z as UniCSSUnitValue)
    }

    override fun createUniCSSTransformSkew(x: Any?, y: Any?): Any {
        return UniCSSTransformSkew.Skew(x as UniCSSUnitValue, y as UniCSSUnitValue)
    }

    override fun createUniCSSTransformSkewX(x: Any?): Any {
        return UniCSSTransformSkew.Skewx(x as UniCSSUnitValue)
    }

    override fun createUniCSSTransformSkewY(y: Any?): Any {
        return UniCSSTransformSkew.Skewy(y as UniCSSUnitValue)
    }

    override fun createUniCSSTransformTranslate(x: Any?, y: Any?): Any {
        return UniCSSTransformTranslate.Translate(x as UniCSSUnitValue, y as UniCSSUnitValue)
    }

    override fun createUniCSSTransformTranslate3D(x: Any?, y: Any?, z: Any?): Any {
        return UniCSSTransformTranslate.Translate3d(x as UniCSSUnitValue, y as UniCSSUnitValue, z as UniCSSUnitValue)
    }

    override fun createUniCSSTransformTranslateX(x: Any?): Any {
        return UniCSSTransformTranslate.Translatex(x as UniCSSUnitValue)
    }

    override fun createUniCSSTransformTranslateY(y: Any?): Any {
        return UniCSSTransformTranslate.Translatey(y as UniCSSUnitValue)
    }

    override fun createUniCSSTransformTranslateZ(z: Any?): Any {
        return UniCSSTransformTranslate.Translatez(z as UniCSSUnitValue)
    }

    /**
     * Copies the ids, in order, into a UTSArray. An empty input gives an empty array.
     */
    override fun createUniCSSTransitionProperties(propertyIds: IntArray): Any {
        val collection = UTSArray<Int>()
        for (propertyId in propertyIds) {
            collection.add(propertyId)
        }
        return collection
    }

    /**
     * No wrapper object is built: the Int id itself is returned, boxed, as the value.
     */
    override fun createUniCSSTransitionProperty(propertyId: Int): Any {
        return propertyId
    }

    override fun createUniCSSTransitionTimingFunctionCubicBezier(
        x1: Float, y1: Float, x2: Float, y2: Float
    ): Any {
        return UniCSSTransitionTimingFunction.CubicBezier(x1, y1, x2, y2)
    }

    override fun createUniCSSTransitionTimingFunctionEase(): Any {
        return UniCSSTransitionTimingFunction.Ease()
    }

    override fun createUniCSSTransitionTimingFunctionEaseIn(): Any {
        return UniCSSTransitionTimingFunction.EaseIn()
    }

    override fun createUniCSSTransitionTimingFunctionEaseInOut(): Any {
        return UniCSSTransitionTimingFunction.EaseInOut()
    }

    override fun createUniCSSTransitionTimingFunctionEaseOut(): Any {
        return UniCSSTransitionTimingFunction.EaseOut()
    }

    override fun createUniCSSTransitionTimingFunctionLinear(): Any {
        return UniCSSTransitionTimingFunction.Linear()
    }

    /**
     * Filters like createUniCSSTransform: entries that are not UniCSSTransitionTimingFunction,
     * null included, are dropped, and the rest keep their order.
     */
    override fun createUniCSSTransitionTimingFunctions(items: List<Any?>): Any {
        val collection = UTSArray<UniCSSTransitionTimingFunction>()
        for (item in items) {
            val function = item as? UniCSSTransitionTimingFunction
            if (function != null) {
                collection.add(function)
            }
        }
        return collection
    }

    override fun createUniCSSUnitValue(value: Float, unit: Int): Any {
        return UniCSSUnitValue(value, unit)
    }

    override fun createUniNativeBackdropFilterBlur(radius: Any?): Any {
        return UniCSSBackdropFilterBlur(radius as UniCSSUnitValue)
    }

    override fun createUniNativeBoxShadow(
        inset: Boolean, offsetX: Float, offsetY: Float, blurRadius: Float, spreadRadius: Float, color: Int
    ): Any {
        return UniNativeBoxShadow(inset, offsetX, offsetY, blurRadius, spreadRadius, color)
    }

    /**
     * Stops that are not UniNativeLinearGradientColorStop are dropped before the gradient is
     * built. The gradient can therefore hold fewer stops than were passed, or none. The direction
     * is forwarded unchanged.
     */
    override fun createUniNativeLinearGradient(direction: Int, stops: List<Any?>): Any {
        val array = UTSArray<UniNativeLinearGradientColorStop>()
        for (item in stops) {
            val stop = item as? UniNativeLinearGradientColorStop
            if (stop != null) {
                array.add(stop)
            }
        }
        return UniNativeLinearGradient(direction, array)
    }

    override fun createUniNativeLinearGradientColorStop(color: Int, position: Float?): Any {
        // A missing position is passed on as -1f instead of null. A given position is forwarded
        // unchanged.
        return UniNativeLinearGradientColorStop(color, position ?: -1f)
    }

    /**
     * Two-coordinate origin. As in the one- and three-argument overloads, each coordinate that is
     * null or not a UniCSSUnitValue becomes null independently.
     */
    override fun createUniCSSTransformOrigin(x: Any?, y: Any?): Any {
        return UniCSSTransformOrigin(x as? UniCSSUnitValue, y as? UniCSSUnitValue)
    }

    override fun createUniCSSTransformOrigin(x: Any?, y: Any?, z: Any?): Any {
        return UniCSSTransformOrigin(
            x as? UniCSSUnitValue,
            y as? UniCSSUnitValue,
            z as? UniCSSUnitValue,
        )
    }
}
