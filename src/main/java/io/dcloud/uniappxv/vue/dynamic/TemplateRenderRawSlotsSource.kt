package io.dcloud.uniappxv.vue.dynamic

internal interface TemplateRenderRawSlotsSource {
    val rawSlots: TemplateRenderRawSlots?
}
