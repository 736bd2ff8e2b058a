/*
 * Shares the owner context with element helper subclasses. It also lets them look up a dynamic
 * component lazily, resolving it again on every call.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicComponentSource

/**
 * 描述 element helper 共享的 owner 与组件定位行为。
 */
internal open class BaseTemplateRenderElementHelperAdapter(
    protected val owner: TemplateRenderOwnerContext,
) {
    /**
     * Defers the lookup: nothing is resolved until the returned function is invoked. Each
     * invocation runs findComponent again, so the result reflects the element at that moment.
     */
    protected fun componentSupplier(
        source: TemplateRenderDynamicComponentSource,
    ): () -> UniSharedDataComponent? {
        return {
            findComponent(source)
        }
    }

    /**
     * The getter is run through invokeRenderBlock, and the element it yields is narrowed with a
     * safe cast. A non-UniSharedDataComponent element gives null rather than an error.
     */
    private fun findComponent(source: TemplateRenderDynamicComponentSource): UniSharedDataComponent? {
        val element = requireElementComponent(invokeRenderBlock(source.getter), false)
        return element as? UniSharedDataComponent
    }
}
