/*
 * Holds a text node's native view and forwards content, vertical alignment and selection settings
 * to it. The view is created as a TextLayoutNode when the node can be flattened on Android Q or
 * later, and as a TextLayoutView2 otherwise. Setters and attribute reads cast the view to
 * TextLayoutView and do nothing, or return null, while no view exists. Setters return this so that
 * calls can chain.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import io.dcloud.uniappxv.runtime.UniNativeTextView
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.utils.ValueHelper

internal class NativeTextView(nodeId: Int, page: UniPageImpl2) : NativeNodeBase(nodeId, page), UniNativeTextView {
    var nativeView: Any? = null
    override fun getHostView(): NativeViewHost?
        = nativeView as NativeViewHost?

    override fun getAndroidView(): View?
        = nativeView as? View
        
    /**
     * canFlatten alone is not enough: before Android Q the null branch falls through to
     * TextLayoutView2.
     */
    override fun createNativeView(context: Context) {
        nativeView = if (canFlatten()) {
            (if (VersionUtils.isQOrLater()) {
                TextLayoutNode()
            } else {
                null
            }) ?: TextLayoutView2(context)
        } else {
            TextLayoutView2(context)
        }
    }

    /**
     * userSelect and verticalAlign always return this, so each handled name gives true and other
     * names give false. For vertical-align, "top" is the fallback passed to value2String.
     */
    override fun handleAttribute(name: String, value:Any?):Boolean {
        when(name) {
            "selectable", "user-select" -> return userSelect(ValueHelper.toBoolean(value)) != null
            "vertical-align" -> return verticalAlign(ValueHelper.value2String(value, "top")) != null
        }
        return false
    }

    override fun getAnyAttribute(name: String): Any? {
        when(name) {
            "selectable", "user-select" -> return nativeView?.let {
                (it as TextLayoutView).getUserSelectEnabled()
            }
            "flatten" -> return flatten
            "vertical-align" -> return nativeView?.let {
                (it as TextLayoutView).verticalAlignValue
            }
        }
        return null
    }

    /**
     * Reports the same selection setting under both of its names.
     */
    override fun queryAttributeAll(callback: (String, Any?) -> Unit) {
        callback("user-select", getAnyAttribute("user-select"))
        callback("selectable", getAnyAttribute("selectable"))
        callback("vertical-align", getAnyAttribute("vertical-align"))
    }

    /**
     * Passes the layout's native form to the view; nothing is stored if the view has not been
     * created yet.
     */
    override fun content(layout: UniTextLayout): UniNativeTextView {
        val nativeLayout = layout.getNativeLayout()
        this.nativeView?.let {
            (it as TextLayoutView).setNativeLayout(nativeLayout)
        }
        return this
    }

    override fun verticalAlign(value: String): UniNativeTextView {
        this.nativeView?.let {
            (it as TextLayoutView).setVerticalAlign(value)
        }
        return this
    }

    /**
     * Alias of userSelect.
     */
    override fun selectable(enable: Boolean): UniNativeTextView
        = userSelect(enable)

    override fun userSelect(enable: Boolean): UniNativeTextView {
        this.nativeView?.let {
            (it as TextLayoutView).setUserSelect(enable)
        }
        return this
    }

}
