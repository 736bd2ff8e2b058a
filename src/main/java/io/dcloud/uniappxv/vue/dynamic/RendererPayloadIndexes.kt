/*
 * Pairs payload slots, any of which may be null, with a list of renderer ids.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class RendererPayloadIndexes(
    val slots: List<RendererPayload?>,
    val renderers: List<Int>
)
