/*
 * Declares a single host hook that finalizes a native-view factory block, given whether that block
 * is the root.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderNativeViewFactoryResultHostAdapter {
    fun finalizeNativeViewFactoryResult(
        block: Any?,
        root: Boolean,
    ): Any?
}
