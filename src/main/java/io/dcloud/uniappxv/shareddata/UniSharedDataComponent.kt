/*
 * Base class for component shared data that copies its ids and render settings from the options
 * and joins its scope page when it is built. Inherited attributes are reactive. Reads track the
 * "_inheritAttrs" key, and writes queue jobs under that same key, so effects that read the
 * attributes are rerun.
 */
package io.dcloud.uniappxv.shareddata

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.vue.reactivity.TriggerOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uts.Map

const val TEXT_LAYOUT_PAGE_VUE_ID: Int = -1

const val TEXT_LAYOUT_EMPTY_ID: Int = -1

const val TEXT_LAYOUT_FIELD_COUNT: Int = 4


abstract class UniSharedDataComponent(
    override var _scope: UniSharedDataPage?,
    val options: UniSharedDataComponentOptions
) : UniSharedData(_scope) {

    var _ctx: UniSharedDataComponent? = null

    var _inheritAttrs: Map<String, Any?> = Map()

    val _vueId: Int = options.vueId

    val _renderer: Int = options.renderer

    val _styleIsolation: Int = options.styleIsolation

    @JvmField
    val _flatten: Int = options.flatten

    open fun get_flatten(): Int = _flatten

    /** The page that this shared data renders into: its scope's page. */
    @get:JvmName("page")
    @set:JvmName("page")
    lateinit var _page: UniPage

    /**
     * When the scope is null or the scope is this object itself, _page is not set here and no
     * registration happens. Reading _page before it is assigned throws.
     */
    init {
        if (_scope != null && this != _scope) {
            _page = _scope!!._page
            _scope!!._registerComponent(this)
        }
    }

    open fun get_page(): UniPage {
        return _page
    }

    /**
     * The key tracked here must match the one passed to _queueJobs in setInheritAttrs.
     */
    open fun getInheritAttrs(reactivity: VueReactivity): Map<String, Any?> {
        reactivity.track(this, TriggerOpTypes.SET, "_inheritAttrs")
        return _inheritAttrs
    }

    open fun setInheritAttrs(value: Map<String, Any?>) {
        _inheritAttrs = value
        _queueJobs("_inheritAttrs")
    }

    abstract fun _renderKotlinElement(): Any?

    abstract fun _renderNativeView(): Any?

    open fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        // No-op by default; subclasses override this method.
    }

}
