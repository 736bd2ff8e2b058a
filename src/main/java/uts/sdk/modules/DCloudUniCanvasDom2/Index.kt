package uts.sdk.modules.DCloudUniCanvasDom2

import android.view.View
import io.dcloud.canvas.UniCanvasContext
import io.dcloud.canvas.UniCanvasView
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniElementImpl
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.js_invoke.JSAble
import io.dcloud.uniappxv.runtime.ExtElementRegister
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import java.util.WeakHashMap

// The <canvas> element: a canvas element (tag "canvas") holding a native-view element whose view is GCanvas's texture
// view (UniCanvasView); createCanvasContextAsync answers the engine's 2D context (UniCanvasContext) of a canvas found
// by id, once its view is ready.

/** The native canvases, by the native-view element that holds each one's view. */
private val nativeCanvases = WeakHashMap<UniNativeViewElement, UniNativeCanvas>()

/** The texture view of a canvas, bound into its native-view element. */
open class UniNativeCanvas(val element: UniNativeViewElement) {
    val view = UniCanvasView(element as UniNativeViewElementImpl)

    init {
        element.bindAndroidView(view)
        nativeCanvases[element] = this
    }

    fun destroy() {
        nativeCanvases.remove(element)
        view.destroy()
    }

    fun updateBackground(color: String) {
        view.updateBackground(color)
    }
}

/** The canvas element: binds the native canvas among its children and tells who waits when its view is ready. */
open class UniCanvasElement : UniElementImpl() {
    private var nativeCanvas: UniNativeCanvas? = null
    private var viewReady = false
    private val readyCallbacks = mutableListOf<() -> Unit>()

    override var nodeName: String
        get() = tagName
        set(value) {
            tagName = value
        }

    fun onViewReady(callback: () -> Unit) {
        if (viewReady) callback() else readyCallbacks.add(callback)
    }

    fun notifyViewReady() {
        viewReady = true
        val callbacks = readyCallbacks.toList()
        readyCallbacks.clear()
        callbacks.forEach { it() }
    }

    fun bindView() {
        nativeCanvas = children.firstNotNullOfOrNull { nativeCanvases[it as? UniNativeViewElement] }
    }

    fun getRenderView(): View? = nativeCanvas?.view

    fun uni_destroy() {
        readyCallbacks.clear()
        viewReady = false
        nativeCanvas?.destroy()
        nativeCanvas = null
    }

    companion object {
        /** Registers the element class for the "canvas" tag (the app's BuildConfig names it under UTSComponents). */
        @JvmStatic
        fun registerComponent() {
            ExtElementRegister.registerElement("canvas", UniCanvasElement::class.java)
        }
    }
}

open class CreateCanvasContextAsyncOptions(
    open var id: String,
    open var component: ComponentPublicInstance? = null,
    open var success: ((context: JSAble) -> Unit)? = null,
    open var fail: ((error: UniError) -> Unit)? = null,
    open var complete: (() -> Unit)? = null,
)

/** No canvas element of that id on the page. */
const val CANVAS_NOT_FOUND_CODE = 1

val createCanvasContextAsync: (options: CreateCanvasContextAsyncOptions) -> Unit = { options ->
    val page = (options.component?.`$page` ?: HostEngine.currentApp?.pageManager?.topPage()) as? UniPageImpl2
    val canvas = page?.elementRegistry?.value?.elementsById?.value?.get(options.id) as? UniCanvasElement
    if (page == null || canvas == null) {
        options.fail?.invoke(UniError("uni-createCanvasContextAsync", CANVAS_NOT_FOUND_CODE, "canvas of id ${options.id} not found"))
        options.complete?.invoke()
    } else {
        canvas.onViewReady {
            val view = canvas.getRenderView() as UniCanvasView?
            if (view == null) {
                options.fail?.invoke(UniError("uni-createCanvasContextAsync", CANVAS_NOT_FOUND_CODE, "canvas of id ${options.id} has no view"))
            } else {
                options.success?.invoke(UniCanvasContext(page.app.id, page.pageId, canvas.nodeId, view.canvasId))
            }
            options.complete?.invoke()
        }
    }
}
