/*
 * Clears global template caches by clearing the shared-data state bundle cache, its only step.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * 清理所有模板渲染全局缓存。
 */
internal fun clearTemplateRenderGlobalCaches() {
    clearUniDynamicSharedDataStateBundleCache()
}
