package io.dcloud.uniappxv.vue.dynamic

/**
 * Finalizes the result returned by a Kotlin element factory.
 */
internal interface ITemplateRenderKotlinElementFactoryResultHostAdapter {
    /**
     * Finalizes the factory result for the given block.
     */
    fun finalizeElementFactoryResult(block: Any?, root: Boolean): Any?
}
