/*
 * Contract for the shared data a dynamic template reads. Only getField and getReactiveTrackTarget
 * must be implemented. Flag and flatten queries default to 0, and requireSupportedRenderer
 * defaults to doing nothing. Text-layout creation and the three host-binding resolvers throw
 * UnsupportedOperationException unless an implementer overrides them.
 */
package io.dcloud.uniappxv.vue.dynamic

interface IUniDynamicSharedData {
    fun getFlatten(): Int {
        return 0
    }

    fun getFlag(flagGroupId: Int): Int {
        return 0
    }

    fun getField(fieldId: Int): Any?

    fun requireSupportedRenderer(renderer: Int) {
    }

    /**
     * The default throws, so a caller that reaches text-layout creation on an implementation that
     * does not override it gets an exception rather than a silent no-op.
     */
    fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        throw UnsupportedOperationException(
            "IUniDynamicSharedData does not implement _createTextLayout()."
        )
    }

    fun resolveKotlinElementHostBindings(): ITemplateRenderKotlinElementHostBindings {
        throw UnsupportedOperationException(
            "IUniDynamicSharedData does not implement resolveKotlinElementHostBindings()."
        )
    }

    fun resolveNativeViewHostBindings(): ITemplateRenderNativeViewHostBindings {
        throw UnsupportedOperationException(
            "IUniDynamicSharedData does not implement resolveNativeViewHostBindings()."
        )
    }

    fun resolveTextLayoutHostBindings(): ITemplateRenderTextLayoutHostBindings {
        throw UnsupportedOperationException(
            "IUniDynamicSharedData does not implement resolveTextLayoutHostBindings()."
        )
    }

    fun getReactiveTrackTarget(): Any?
}
