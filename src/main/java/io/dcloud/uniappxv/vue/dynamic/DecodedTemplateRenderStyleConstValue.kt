package io.dcloud.uniappxv.vue.dynamic

private data class DecodedTemplateRenderStyleConstValue(
    val valueTypeId: Int,
    val value: Any?,
)
