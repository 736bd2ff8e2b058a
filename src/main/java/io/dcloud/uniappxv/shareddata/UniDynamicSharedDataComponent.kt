/*
 * Component form of dynamic shared data. The state is built eagerly from the options' bundle key
 * and class id, so unlike UniDynamicSharedData it is never null and no method needs a
 * configuration guard. The base component gets the same options without the bundle key and class
 * id. Field writes queue jobs under the field's decimal key. Rendering passes the state's output
 * through the adapter's normalize functions. The three host binding objects are created lazily on
 * first lookup and then reused.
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
import java.nio.charset.CharacterCodingException

open class UniDynamicSharedDataComponent @Throws(CharacterCodingException::class) constructor(
    _scope: UniSharedDataPage,
    val dynamicOptions: UniDynamicSharedDataComponentOptions
) : UniSharedDataComponent(_scope, dynamicOptions.toSharedDataComponentOptions()), IUniDynamicSharedData {
    /**
     * Must stay above the init block, because Kotlin runs property initializers and init blocks in
     * declaration order and the init block reads its classDefinition.
     */
    private val dynamicState = UniDynamicSharedDataState(
        this,
        dynamicStateOptions(dynamicOptions)
    )
    /**
     * Created on the first resolveKotlinElementHostBindings call and returned by every later call.
     * The two bindings below follow the same rule.
     */
    private val kotlinElementHostBindings: ITemplateRenderKotlinElementHostBindings by lazy {
        createTemplateRenderKotlinElementHostBindings(this)
    }
    private val nativeViewHostBindings: ITemplateRenderNativeViewHostBindings by lazy {
        createTemplateRenderNativeViewHostBindings(this)
    }
    private val textLayoutHostBindings: ITemplateRenderTextLayoutHostBindings by lazy {
        createTemplateRenderTextLayoutHostBindings(this)
    }

    init {
        ensureUniDynamicSharedDataFieldKeys(dynamicState.classDefinition.fieldCount)
    }

    override fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        // A null result means no text layout metadata matches these ids. The exception names all
        // three ids so the entry can be located.
        dynamicState.createTextLayout(fid, eid, nodeId)
            ?: throw IllegalStateException(
                "Dynamic textLayout metadata not found: fid=$fid, eid=$eid, nodeId=$nodeId"
            )
    }

    override fun _renderKotlinElement(): Any? = normalizeTemplateRenderElementBlock(dynamicState.renderKotlinElement())

    override fun _renderNativeView(): Any? = normalizeTemplateRenderNativeViewBlock(dynamicState.renderNativeView())

    override fun _resetFlags() {
        super._resetFlags()
        dynamicState.resetFlags()
    }

    open fun _setData(
        fieldId: Int,
        value: Any?
    ) {
        // Jobs are queued only when setField returns true. The key lookup relies on the init block
        // having filled the table for ids below the field count.
        if (dynamicState.setField(fieldId, value)) {
            _queueJobs(getUniDynamicSharedDataFieldKey(fieldId))
        }
    }

    override fun getField(fieldId: Int): Any? = dynamicState.getField(fieldId)

    /**
     * No fallback is needed here, since the state always exists.
     */
    override fun getFlag(flagGroupId: Int): Int = dynamicState.getFlag(flagGroupId)

    override fun getFlatten(): Int {
        return get_flatten()
    }

    // 沿用 IUniDynamicSharedData 的默认实现。
    override fun requireSupportedRenderer(renderer: Int) {
        super<IUniDynamicSharedData>.requireSupportedRenderer(renderer)
    }

    override fun resolveKotlinElementHostBindings(): ITemplateRenderKotlinElementHostBindings {
        return kotlinElementHostBindings
    }

    override fun resolveNativeViewHostBindings(): ITemplateRenderNativeViewHostBindings {
        return nativeViewHostBindings
    }

    override fun resolveTextLayoutHostBindings(): ITemplateRenderTextLayoutHostBindings {
        return textLayoutHostBindings
    }

    /**
     * Tracking uses the component itself.
     */
    override fun getReactiveTrackTarget(): Any? {
        return this
    }
}
