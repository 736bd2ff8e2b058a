/*
 * Maps a page node's image attributes onto a native renderer that is picked when the native view
 * is created. handleAttribute sends "src", "mode", "lazy-load" and "fade-show" to setters that
 * cast hostRenderer to ImageNativeViewHost and forward to it, and getAnyAttribute reads the same
 * values back for queryAttributeAll. Until createNativeView has run, the setters do nothing and
 * the getters return null. A source change is queued on the page's DOM task queue unless a caller
 * passes blockThread false.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import io.dcloud.uniappxv.runtime.UniImageModeType
import io.dcloud.uniappxv.runtime.UniNativeImageView
import io.dcloud.uniappxv.utils.ValueHelper

class ImageHost(nodeId: Int, page: UniPageImpl2) :
    NativeNodeBase(nodeId, page),
    UniNativeImageView {

    /**
     * Typed Any and cast at each use, to ImageNativeViewHost for image calls and to NativeViewHost
     * for the view accessors.
     */
    private var hostRenderer: Any? = null

    override fun handleAttribute(name: String, value: Any?): Boolean {
        // Returns true for the four image attributes only; false leaves any other name to the
        // caller.
        when (name) {
            "src" -> {
                src(ValueHelper.value2String(value), true)
                return true
            }

            "mode" -> {
                mode(UniImageModeType.from(value))
                return true
            }

            "lazy-load" -> {
                // Passes true as toBoolean's second argument, while fade-show uses the
                // one-argument form.
                lazyLoad(ValueHelper.toBoolean(value, true))
                return true
            }

            "fade-show" -> {
                fadeShow(ValueHelper.toBoolean(value))
                return true
            }
        }
        return false
    }

    /**
     * Values come through getAnyAttribute, so they show the renderer's current state, not the last
     * value set; "flatten" is not reported.
     */
    override fun queryAttributeAll(collector: (name: String, value: Any?) -> Unit) {
        collector("src", getAnyAttribute("src"))
        collector("mode", getAnyAttribute("mode"))
        collector("lazy-load", getAnyAttribute("lazy-load"))
        collector("fade-show", getAnyAttribute("fade-show"))
    }

    override fun createNativeView(context: Context) {
        var renderer: Any? = null
        // Only a flattenable node on Android Q or later gets AnimatedImageView. A flattenable node
        // on an older version skips the let and leaves renderer null, and the fallback below then
        // builds a UniImageView.
        if (canFlatten()) {
            if (VersionUtils.isQOrLater()) {
                AnimatedImageView(this)
            } else {
                null
            }?.let { renderer = it }
        } else {
            renderer = UniImageView(context, this)
        }
        hostRenderer = renderer ?: UniImageView(context, this)
    }

    override fun refreshLayout() {
        super.refreshLayout()
        hostRenderer?.let { renderer -> (renderer as ImageNativeViewHost).recycle() }
    }

    override fun src(value: String) {
        src(value, true)
    }

    override fun src(value: String, blockThread: Boolean) {
        // true adds a task that applies the source when the queue runs; false applies it at once.
        // The one-argument src always takes the queued path.
        if (blockThread) {
            // Defer the source change to the page's DOM task queue
            val taskQueue = runtimeContext.domTaskQueue.value
            taskQueue.tasks.add(Task { applySrc(value) })
            taskQueue.schedule()
            return
        }

        applySrc(value)
    }

    private fun applySrc(value: String) {
        hostRenderer?.let { renderer -> (renderer as ImageNativeViewHost).setSource(value) }
    }

    override fun mode(value: Int) {
        hostRenderer?.let { renderer -> (renderer as ImageNativeViewHost).setMode(value) }
    }

    override fun lazyLoad(value: Boolean) {
        val enabled = ValueHelper.toBoolean(value, true)
        hostRenderer?.let { (it as ImageNativeViewHost).setLazyLoad(enabled) }
    }

    override fun fadeShow(value: Boolean) {
        val enabled = ValueHelper.toBoolean(value, false)
        hostRenderer?.let { (it as ImageNativeViewHost).setFadeShow(enabled) }
    }

    /**
     * mode is turned back into its name; every getter returns null while no renderer exists.
     */
    override fun getAnyAttribute(name: String): Any? {
        when (name) {
            "src" -> return (hostRenderer as ImageNativeViewHost?)?.getCurrentSrc()
            "mode" -> return UniImageModeType.toName((hostRenderer as ImageNativeViewHost?)?.getMode())
            "lazy-load" -> return (hostRenderer as ImageNativeViewHost?)?.getLazyLoad()
            "fade-show" -> return (hostRenderer as ImageNativeViewHost?)?.getFadeShow()
            "flatten" -> return flatten
        }
        return null
    }

    override fun getAndroidView(): View? =
        hostRenderer?.let { renderer -> (renderer as NativeViewHost).androidView }

    override fun getHostView(): NativeViewHost? = hostRenderer as NativeViewHost?
}
