/*
 * Immutable value grouping the bundle key, class id, byte loader and style host factory for
 * dynamic shared-data state.
 */
package io.dcloud.uniappxv.vue.dynamic

data class UniDynamicSharedDataStateOptions(
    val bundleKey: String,
    val sharedDataClassId: Int,
    val loadBundleBytes: (String) -> ByteArray,
    val styleHostFactory: ITemplateRenderStyleHostFactory,
)
