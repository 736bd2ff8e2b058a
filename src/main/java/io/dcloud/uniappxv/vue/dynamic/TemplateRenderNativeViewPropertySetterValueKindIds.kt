package io.dcloud.uniappxv.vue.dynamic

internal object TemplateRenderNativeViewPropertySetterValueKindIds {
    /** Value kind ids used by native view property setters; currently none. */
    val IDS: IntArray = intArrayOf()
}
