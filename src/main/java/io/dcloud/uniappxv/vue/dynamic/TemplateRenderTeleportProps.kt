/*
 * Holds optional block handles for a teleport's to, disabled and defer props, each null by
 * default.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderTeleportProps(
    val to: TemplateRenderBlockHandle? = null,
    val disabled: TemplateRenderBlockHandle? = null,
    val defer: TemplateRenderBlockHandle? = null,
)
