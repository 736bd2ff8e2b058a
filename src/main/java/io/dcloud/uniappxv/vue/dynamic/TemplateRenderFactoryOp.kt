package io.dcloud.uniappxv.vue.dynamic

/**
 * 一条渲染工厂操作。
 *
 * 字段含义由 kind 决定（只有相应字段有效；其它置 null）。
 */
internal data class TemplateRenderFactoryOp(
    val kind: TemplateRenderFactoryOpKind,
    val nodeId: Int? = null,
    val parentNodeId: Int? = null,
    val childNodeId: Int? = null,
    val flattenId: Int? = null,
    val setterId: Int? = null,
    val propertyId: Int? = null,
    val customPropertyName: String? = null,
    val valueTypeId: Int? = null,
    val fieldId: Int? = null,
    val elementId: Int? = null,
    val direction: Int? = null,
    val refresherEnabled: Boolean? = null,
    val value: Any? = null,
    val count: Int? = null,
)
