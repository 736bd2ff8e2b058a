/*
 * Registers a reactive GET dependency for one shared-data field by turning its numeric id into a
 * key and passing that key, with the data's track target, to the Vue reactivity instance.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.shareddata.uniDynamicSharedDataFieldKeyChunks
import io.dcloud.uniappxv.vue.dynamic.IDynamicSharedDataFieldTracker
import io.dcloud.uniappxv.vue.dynamic.IUniDynamicSharedData
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.vueNativeViewHandler

internal class AndroidTemplateRenderNativeViewSharedDataFieldTracker : IDynamicSharedDataFieldTracker {
    /**
     * The instance is read from vueNativeViewHandler once, at construction, and kept for every
     * later track call.
     */
    @JvmField
    val reactivity: VueReactivity = vueNativeViewHandler.reactivity

    override fun track(sharedData: IUniDynamicSharedData, fieldId: Int) {
        // The !! throws if there is no track target. It does the same when the id's chunk is
        // missing from uniDynamicSharedDataFieldKeyChunks.
        val target = sharedData.getReactiveTrackTarget()!!
        // High bits select the key chunk, the low byte selects the key within it.
        val fieldKeys = uniDynamicSharedDataFieldKeyChunks[fieldId ushr 8]!!
        // Example: fieldId 515 (0x203) selects chunk 515 ushr 8 = 2 and key index 515 and 0xff =
        // 3.
        reactivity.track(target, TrackOpTypes.GET, fieldKeys[fieldId and 0xff])
    }
}
