/*
 * Wraps one nullable value of any type; equality compares that value.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderDynamicSlotVectorSource(val value: Any?)
