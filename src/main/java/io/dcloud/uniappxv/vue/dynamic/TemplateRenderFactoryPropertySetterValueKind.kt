/*
 * Integer codes for the value types a property setter can accept, zero meaning unsupported.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * 属性 setter 的值类型。
 */
internal object TemplateRenderFactoryPropertySetterValueKind {
    const val UNSUPPORTED = 0
    const val STRING = 1
    const val BOOLEAN = 2
    const val NUMBER = 3
    const val ENUM = 4
    const val COLOR = 5
}
