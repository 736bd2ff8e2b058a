/*
 * Wraps a native GCanvas context for one app, page, element and canvas view, and exposes its
 * handle through JSAble's nativeHandle. The parameterized constructor creates the native context
 * at once. The handle getter recreates it whenever the handle is zero, until release destroys it
 * and marks the object released for good.
 */
package io.dcloud.canvas

import com.taobao.gcanvas.GCanvasJNI
import io.dcloud.uniappxv.js_invoke.JSAble

class UniCanvasContext() : JSAble {

    private var appId: Int = -1

    private var pageId: Int = -1

    private var elementId: Int = -1

    private var canvasViewId: String = ""

    private var released: Boolean = false

    constructor(appId: Int, pageId: Int, elementId: Int, canvasViewId: String) : this() {
        this.appId = appId
        this.pageId = pageId
        this.elementId = elementId
        this.canvasViewId = canvasViewId
        GCanvasJNI.load()
        nativeHandle = nativeCreate(appId, pageId, elementId, canvasViewId)
    }

    fun getAppId(): Int {
        return appId
    }

    fun getAppid(): Int {
        return appId
    }

    fun getPageId(): Int {
        return pageId
    }

    fun getElementId(): Int {
        return elementId
    }

    fun getCanvasViewId(): String {
        return canvasViewId
    }

    // Lazily recreates the native context while it has not been released.
    override var nativeHandle: Long = 0
        get() {
            // The no-argument constructor leaves appId at -1 and the view id empty, so its handle
            // stays 0.
            if (field == 0L && !released && appId >= 0 && canvasViewId.isNotEmpty()) {
                GCanvasJNI.load()
                field = nativeCreate(appId, pageId, elementId, canvasViewId)
            }
            return field
        }

    fun release() {
        val handle = nativeHandle
        if (handle == 0L) {
            released = true
            return
        }
        // Setting released before the handle is cleared keeps later getter reads from creating a
        // new native context.
        released = true
        nativeHandle = 0
        nativeDestroy(handle)
    }

    private external fun nativeCreate(
        appId: Int,
        pageId: Int,
        elementId: Int,
        canvasViewId: String
    ): Long

    private external fun nativeDestroy(nativeHandle: Long)
}
