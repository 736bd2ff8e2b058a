/*
 * Flattened text layout op: a code plus object, int and float slots, with unused slots left at
 * their defaults.
 */
package io.dcloud.uniappxv.vue.dynamic

class TemplateRenderTextLayoutCompiledOp(
    val code: Int,
    val objectValue: Any? = null,
    val intValue: Int = 0,
    val floatValue: Float = 0f,
)
