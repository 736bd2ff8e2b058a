/*
 * Stores a component's vue id and its renderer, style isolation and flatten settings as ints. The
 * second constructor stores each enum's value.
 */
package io.dcloud.uniappxv.shareddata

data class UniSharedDataComponentOptions(
    val vueId: Int,
    val renderer: Int,
    val styleIsolation: Int,
    val flatten: Int
) {
    constructor(
        vueId: Int,
        renderer: UniSharedDataComponentRenderer,
        styleIsolation: UniSharedDataComponentStyleIsolation,
        flatten: UniSharedDataComponentFlatten
    ) : this(vueId, renderer.value, styleIsolation.value, flatten.value)
}
