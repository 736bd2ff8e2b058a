package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.shareddata.uniDynamicSharedDataFieldKeyChunks
import io.dcloud.uniappxv.vue.dynamic.IDynamicSharedDataFieldTracker
import io.dcloud.uniappxv.vue.dynamic.IUniDynamicSharedData
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.vueElementHandler

internal class AndroidTemplateRenderElementSharedDataFieldTracker : IDynamicSharedDataFieldTracker {
    /**
     * Read once at construction, so later changes to the handler's reactivity are not picked up.
     */
    private val reactivity: VueReactivity = vueElementHandler.reactivity

    // The high bits of the field id select the key chunk, the low byte the key inside it.
    override fun track(sharedData: IUniDynamicSharedData, fieldId: Int) {
        // Example: fieldId 0x0305 reads chunk 3, key 5. Throws if the shared data has no reactive
        // track target or the chunk is absent.
        reactivity.track(sharedData.getReactiveTrackTarget()!!, TrackOpTypes.GET, uniDynamicSharedDataFieldKeyChunks[fieldId ushr 8]!![fieldId and 0xFF])
    }
}
