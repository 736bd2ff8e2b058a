/*
 * Declares host constructors for CSS value objects. These include unit values, transform functions
 * and origins, backdrop blur, box and text shadows, linear gradients, and transition properties
 * and timing functions. Every builder returns Any?, and the composite builders take earlier
 * results as Any? arguments. A transform can therefore be assembled by creating its functions
 * first and passing them as a list to createUniCSSTransform. In the same way, gradient stops feed
 * createUniNativeLinearGradient and timing functions feed createUniCSSTransitionTimingFunctions.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * createUniCSSTransformOrigin is overloaded for one, two or three components, whereas scale uses
 * the separate names Scale1, Scale2 and Scale3D.
 */
interface ITemplateRenderStyleHostFactory {
    /**
     * Translate, rotate, scale and skew arguments are Any?, so a unit value made here can be
     * passed to them. The rotate3D axis and the matrix entries are plain Floats instead.
     */
    fun createUniCSSUnitValue(value: Float, unit: Int): Any?

    fun createUniCSSTransformTranslateX(x: Any?): Any?

    fun createUniCSSTransformTranslateY(y: Any?): Any?

    fun createUniCSSTransformTranslateZ(z: Any?): Any?


    fun createUniCSSTransformTranslate(x: Any?, y: Any?): Any?

    fun createUniCSSTransformTranslate3D(x: Any?, y: Any?, z: Any?): Any?

    fun createUniCSSTransformPerspective(distance: Any?): Any?


    fun createUniCSSTransformRotateX(angle: Any?): Any?

    fun createUniCSSTransformRotateY(angle: Any?): Any?

    fun createUniCSSTransformRotateZ(angle: Any?): Any?

    fun createUniCSSTransformRotate(angle: Any?): Any?

    fun createUniCSSTransformRotate3D(x: Float, y: Float, z: Float, angle: Any?): Any?


    fun createUniCSSTransformScaleX(x: Any?): Any?

    fun createUniCSSTransformScaleY(y: Any?): Any?

    fun createUniCSSTransformScaleZ(z: Any?): Any?


    fun createUniCSSTransformScale1(x: Any?): Any?

    fun createUniCSSTransformScale2(x: Any?, y: Any?): Any?

    fun createUniCSSTransformScale3D(x: Any?, y: Any?, z: Any?): Any?




    fun createUniCSSTransformMatrix(
        a: Float,
        b: Float,
        c: Float,
        d: Float,
        tx: Float,
        ty: Float,
    ): Any?

    fun createUniCSSTransformMatrix3D(values: FloatArray): Any?



    fun createUniCSSTransformSkewX(x: Any?): Any?

    fun createUniCSSTransformSkewY(y: Any?): Any?

    fun createUniCSSTransformSkew(x: Any?, y: Any?): Any?



    fun createUniCSSTransform(functions: List<Any?>): Any?

    fun createUniCSSTransformOrigin(v1: Any?): Any?

    fun createUniCSSTransformOrigin(v1: Any?, v2: Any?): Any?


    fun createUniCSSTransformOrigin(v1: Any?, v2: Any?, v3: Any?): Any?

    fun createUniNativeBackdropFilterBlur(radius: Any?): Any?

    fun createUniNativeBoxShadow(
        inset: Boolean,
        offsetX: Float,
        offsetY: Float,
        blurRadius: Float,
        spreadRadius: Float,
        color: Int
    ): Any?

    fun createUniNativeLinearGradientColorStop(color: Int, position: Float?): Any?

    fun createUniNativeLinearGradient(
        direction: Int,
        stops: List<Any?>,
    ): Any?

    fun createUniCSSTransitionProperty(propertyId: Int): Any?

    fun createUniCSSTransitionProperties(propertyIds: IntArray): Any?



    fun createUniCSSTransitionTimingFunctionLinear(): Any?

    fun createUniCSSTransitionTimingFunctionEase(): Any?

    fun createUniCSSTransitionTimingFunctionEaseIn(): Any?

    fun createUniCSSTransitionTimingFunctionEaseInOut(): Any?

    fun createUniCSSTransitionTimingFunctionEaseOut(): Any?

    fun createUniCSSTransitionTimingFunctionCubicBezier(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
    ): Any?

    fun createUniCSSTransitionTimingFunctions(items: List<Any?>): Any?

    fun createUniCSSTextShadow(
        offsetX: Float,
        offsetY: Float,
        blurRadius: Float,
        color: Int?,
    ): Any?
}
