/*
 * Pairs a list of factory slots with an array of executor slots that starts out null.
 */
package io.dcloud.uniappxv.vue.dynamic

import java.util.concurrent.atomic.AtomicReferenceArray

internal class TemplateRenderFactoryLookup(
    val slots: List<TemplateRenderFactory?>
) {
    /**
     * Volatile, so an array assigned on one thread is seen by readers on other threads.
     */
    @Volatile
    internal var executorSlots: AtomicReferenceArray<TemplateRenderFactoryExecutor>? = null
}
