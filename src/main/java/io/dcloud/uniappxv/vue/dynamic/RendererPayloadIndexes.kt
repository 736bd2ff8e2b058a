package io.dcloud.uniappxv.vue.dynamic

private data class RendererPayloadIndexes(
    val slots: List<RendererPayload?>,
    val renderers: List<Int>
)
