package io.dcloud.uniappxv.vue.dynamic

/** A named slot a component receives from its parent's template: the slot name and the block that renders it. */
data class TemplateRenderNamedSlotSource(
    val slotName: String,
    val renderBlock: TemplateRenderBlockHandle,
)
