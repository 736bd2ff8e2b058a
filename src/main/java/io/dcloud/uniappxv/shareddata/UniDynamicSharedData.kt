/*
 * Shared data object whose fields live in a UniDynamicSharedDataState built from a bundle key and
 * a shared data class id, not in Kotlin properties. The state is optional: the no-argument and
 * scope-only constructors leave it unset until configureDynamicState runs, while the options
 * constructor configures it at once. Writes go through _setData, which stores the value in the
 * state and queues jobs under the field's decimal key from the shared key table. Text layout,
 * flatten, renderer checks and host binding lookups keep the IUniDynamicSharedData defaults.
 */
package io.dcloud.uniappxv.shareddata

import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementHostBindings
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderNativeViewHostBindings
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderTextLayoutHostBindings
import io.dcloud.uniappxv.vue.dynamic.IUniDynamicSharedData
import io.dcloud.uniappxv.vue.dynamic.UniDynamicSharedDataState
import io.dcloud.uniappxv.vue.dynamic.UniDynamicSharedDataStateOptions
import io.dcloud.uniappxv.vue.dynamic_adapter.requireUniDynamicSharedDataLoadBundleBytes
import io.dcloud.uniappxv.vue.dynamic_adapter.requireUniDynamicSharedDataStyleHostFactory
import java.nio.charset.CharacterCodingException

open class UniDynamicSharedData(
    _scope: UniSharedDataPage?
) : UniSharedData(_scope), IUniDynamicSharedData {
    /**
     * Null until configureDynamicState runs. While it is null, getField and _setData throw, but
     * getFlag and _resetFlags still work.
     */
    private var dynamicState: UniDynamicSharedDataState? = null

    constructor() : this(null)

    @Throws(CharacterCodingException::class)
    constructor(scope: UniSharedDataPage?, dynamicOptions: UniDynamicSharedDataComponentOptions) : this(scope) {
        configureDynamicState(dynamicOptions.bundleKey, dynamicOptions.sharedDataClassId)
    }

    @Throws(CharacterCodingException::class)
    fun configureDynamicState(bundleKey: String, sharedDataClassId: Int) {
        val state = UniDynamicSharedDataState(
            this,
            UniDynamicSharedDataStateOptions(
                bundleKey,
                sharedDataClassId,
                requireUniDynamicSharedDataLoadBundleBytes(),
                requireUniDynamicSharedDataStyleHostFactory()
            )
        )
        dynamicState = state
        // Fills the key table up to the class's field count, capped at 65536, so that _setData can
        // look up a key for every field id below that count.
        ensureUniDynamicSharedDataFieldKeys(state.classDefinition.fieldCount)
    }

    // 沿用 IUniDynamicSharedData 的默认实现。
    override fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        super<IUniDynamicSharedData>._createTextLayout(fid, eid, nodeId)
    }

    // dynamic 状态可能尚未配置。
    override fun _resetFlags() {
        super._resetFlags()
        dynamicState?.resetFlags()
    }

    open fun _setData(
        fieldId: Int,
        value: Any?
    ) {
        // Jobs are queued only when setField returns true. The key is the field id as a decimal
        // string, so field 7 queues under "7".
        if (requireDynamicState().setField(fieldId, value)) {
            _queueJobs(getUniDynamicSharedDataFieldKey(fieldId))
        }
    }

    override fun getField(fieldId: Int): Any? = requireDynamicState().getField(fieldId)

    /**
     * Returns 0 for every flag group while no state is configured, rather than throwing the way
     * getField does.
     */
    override fun getFlag(flagGroupId: Int): Int = dynamicState?.getFlag(flagGroupId) ?: 0

    // 沿用 IUniDynamicSharedData 的默认实现。
    override fun getFlatten(): Int {
        return super<IUniDynamicSharedData>.getFlatten()
    }

    fun requireDynamicState(): UniDynamicSharedDataState {
        return dynamicState ?: throw IllegalStateException("UniDynamicSharedData state is not configured.")
    }

    // 沿用 IUniDynamicSharedData 的默认实现。
    override fun requireSupportedRenderer(renderer: Int) {
        super<IUniDynamicSharedData>.requireSupportedRenderer(renderer)
    }

    // 沿用 IUniDynamicSharedData 的默认实现。
    override fun resolveKotlinElementHostBindings(): ITemplateRenderKotlinElementHostBindings {
        return super<IUniDynamicSharedData>.resolveKotlinElementHostBindings()
    }

    // 沿用 IUniDynamicSharedData 的默认实现。
    override fun resolveNativeViewHostBindings(): ITemplateRenderNativeViewHostBindings {
        return super<IUniDynamicSharedData>.resolveNativeViewHostBindings()
    }

    // 沿用 IUniDynamicSharedData 的默认实现。
    override fun resolveTextLayoutHostBindings(): ITemplateRenderTextLayoutHostBindings {
        return super<IUniDynamicSharedData>.resolveTextLayoutHostBindings()
    }

    /**
     * The object itself is the target for reactive tracking.
     */
    override fun getReactiveTrackTarget(): Any? {
        return this
    }
}
