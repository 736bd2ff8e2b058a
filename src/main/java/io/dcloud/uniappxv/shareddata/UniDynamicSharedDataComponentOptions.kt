/*
 * Options for a dynamic shared data component, kept as Int codes; the secondary constructor takes
 * the enums and stores their values. toSharedDataComponentOptions keeps only vueId, renderer,
 * styleIsolation and flatten, so the bundle key and class id reach only the dynamic state.
 */
package io.dcloud.uniappxv.shareddata

data class UniDynamicSharedDataComponentOptions(
    val vueId: Int,
    val renderer: Int,
    val styleIsolation: Int,
    val flatten: Int,
    val bundleKey: String = "",
    val sharedDataClassId: Int = 0
) {
    constructor(
        vueId: Int,
        renderer: UniDynamicSharedDataComponentRenderer,
        styleIsolation: UniDynamicSharedDataComponentStyleIsolation,
        flatten: UniDynamicSharedDataComponentFlatten,
        bundleKey: String = "",
        sharedDataClassId: Int = 0
    ) : this(vueId, renderer.value, styleIsolation.value, flatten.value, bundleKey, sharedDataClassId)

    internal fun toSharedDataComponentOptions(): UniSharedDataComponentOptions =
        UniSharedDataComponentOptions(vueId, renderer, styleIsolation, flatten)
}
