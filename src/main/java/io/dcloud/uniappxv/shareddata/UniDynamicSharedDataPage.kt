/*
 * A page whose fields, flags, rendering and text layouts are handled by a
 * UniDynamicSharedDataState built from its options, not by members of its own. The page forwards
 * reads, flag resets and render calls to that state and normalizes the render results. Writes go
 * through _setData. A write queues jobs only when the state reports a change, and the page itself
 * is the reactive target for those jobs.
 */
package io.dcloud.uniappxv.shareddata

import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementHostBindings
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderNativeViewHostBindings
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderTextLayoutHostBindings
import io.dcloud.uniappxv.vue.dynamic.IUniDynamicSharedData
import io.dcloud.uniappxv.vue.dynamic.UniDynamicSharedDataState
import io.dcloud.uniappxv.vue.dynamic_adapter.createTemplateRenderKotlinElementHostBindings
import io.dcloud.uniappxv.vue.dynamic_adapter.createTemplateRenderNativeViewHostBindings
import io.dcloud.uniappxv.vue.dynamic_adapter.createTemplateRenderTextLayoutHostBindings
import io.dcloud.uniappxv.vue.dynamic_adapter.normalizeTemplateRenderElementBlock
import io.dcloud.uniappxv.vue.dynamic_adapter.normalizeTemplateRenderNativeViewBlock

internal class UniDynamicSharedDataPage(
    pageIdOrScope: Any,
    val dynamicOptions: UniDynamicSharedDataComponentOptions
) : UniSharedDataPage(pageIdOrScope, dynamicOptions.toSharedDataComponentOptions()), IUniDynamicSharedData {
    /**
     * The state receives this page and the options. The key-chunk setup runs with the state's
     * field count during construction, so it happens before any _setData call indexes
     * uniDynamicSharedDataFieldKeyChunks.
     */
    private val dynamicState = UniDynamicSharedDataState(this, dynamicStateOptions(dynamicOptions)).also {
        ensureUniDynamicSharedDataFieldKeys(it.classDefinition.fieldCount)
    }
    /**
     * Each binding is created on its first resolve call, and later calls return that same
     * instance.
     */
    private val kotlinElementHostBindings by lazy {
        createTemplateRenderKotlinElementHostBindings()
    }
    private val nativeViewHostBindings by lazy {
        createTemplateRenderNativeViewHostBindings()
    }
    private val textLayoutHostBindings by lazy {
        createTemplateRenderTextLayoutHostBindings()
    }

    /**
     * The page itself is the tracked target, which matches the target that _queueJobs passes to
     * the reactivity queues.
     */
    override fun getReactiveTrackTarget(): Any {
        return this
    }

    override fun getField(fieldId: Int): Any? = dynamicState.getField(fieldId)

    override fun getFlag(flagGroupId: Int): Int = dynamicState.getFlag(flagGroupId)

    override fun getFlatten(): Int {
        return _flatten
    }

    override fun resolveNativeViewHostBindings(): ITemplateRenderNativeViewHostBindings {
        return nativeViewHostBindings
    }

    override fun resolveKotlinElementHostBindings(): ITemplateRenderKotlinElementHostBindings {
        return kotlinElementHostBindings
    }

    override fun resolveTextLayoutHostBindings(): ITemplateRenderTextLayoutHostBindings {
        return textLayoutHostBindings
    }

    /**
     * The inherited flags are cleared first, then the flags held by the dynamic state.
     */
    override fun _resetFlags() {
        super._resetFlags()
        dynamicState.resetFlags()
    }

    override fun _renderKotlinElement(): Any? {
        return dynamicState.renderKotlinElement().normalizeTemplateRenderElementBlock()
    }

    override fun _renderNativeView(): Any? {
        return dynamicState.renderNativeView().normalizeTemplateRenderNativeViewBlock()
    }

    /**
     * A null result means no metadata exists for these ids, and the call fails with those ids in
     * the message. A non-null result is discarded.
     */
    override fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        if (dynamicState.createTextLayout(fid, eid, nodeId) == null) {
            throw IllegalStateException(
                "Dynamic textLayout metadata not found: fid=$fid, eid=$eid, nodeId=$nodeId"
            )
        }
    }

    override external fun nativeRenderNative()

    override external fun nativeFlushJobsNative()

    /**
     * When setField returns false, nothing is queued. For example, fieldId 300 reads chunk 300
     * ushr 8 = 1 at index 300 and 0xff = 44. A missing chunk throws at the !!.
     */
    fun _setData(fieldId: Int, value: Any?) {
        if (dynamicState.setField(fieldId, value)) {
            // 字段 key 按 256 个一组分块存放
            _queueJobs(uniDynamicSharedDataFieldKeyChunks[fieldId ushr 8]!![fieldId and 0xff])
        }
    }

}
