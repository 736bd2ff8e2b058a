package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderDynamicSlotVectorSource(val value: Any?)
