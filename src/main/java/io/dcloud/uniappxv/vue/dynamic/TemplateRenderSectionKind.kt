/*
 * Integer tags that tell shared-schema, template and text-layout sections apart.
 */
package io.dcloud.uniappxv.vue.dynamic

object TemplateRenderSectionKind {
    const val SHARED_SCHEMA: Int = 1
    const val TEMPLATE: Int = 2
    const val TEXT_LAYOUT: Int = 3
}
