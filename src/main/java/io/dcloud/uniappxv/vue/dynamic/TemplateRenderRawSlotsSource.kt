/*
 * The property is nullable, so an implementer may report that it has no raw slots.
 */
package io.dcloud.uniappxv.vue.dynamic

interface TemplateRenderRawSlotsSource {
    val rawSlots: TemplateRenderRawSlots?
}
