/*
 * Bundles per-renderer lookups, factory lists and template id lists, each of which may be null,
 * together with a list of renderer numbers.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderFactoryIndexes(
    val lookupByRenderer: List<TemplateRenderFactoryLookup?>,
    val factoriesByRenderer: List<List<TemplateRenderFactory?>?>,
    val templateIdsByRenderer: List<List<Int>?>,
    val renderers: List<Int>
)
