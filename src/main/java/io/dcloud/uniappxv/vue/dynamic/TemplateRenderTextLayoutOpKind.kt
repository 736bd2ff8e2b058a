/*
 * The two kinds of text-layout operation: a property setter or a style property.
 */
package io.dcloud.uniappxv.vue.dynamic

enum class TemplateRenderTextLayoutOpKind {
    PROPERTY_SETTER,
    SET_STYLE_PROPERTY
}
