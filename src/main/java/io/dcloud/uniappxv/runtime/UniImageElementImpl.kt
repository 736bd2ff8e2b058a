/*
 * Forwards image attributes to the native image view. setAttrProp wraps each of mode, src,
 * lazy-load and fade-show in setPropTaskToRender, and the matching companion applier runs inside
 * that task against the element's nativeView. Each applier returns without effect when the view is
 * not a UniNativeImageView or the value has the wrong type. Any other attribute falls through to
 * the superclass.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.UniElementImpl

class UniImageElementImpl : UniElementImpl(), UniImageElement {
    
    override fun queryIdAttribute(function: (String, Any?) -> Unit) {
        function("id", id)
        function("flatten", getAnyAttribute("flatten"))
    }

    override fun getAnyAttribute(key: String): Any? {
        when(key) {
            "flatten" -> {
                val impl = this.nativeView
                if (impl == null) {
                    return false
                }
                return impl.isFlatten()
            }
        }
        return super.getAnyAttribute(key)
    }

    override fun setAttrProp(key: String, value: Any?): Boolean {
        when (key) {
            "mode" -> {
                setPropTaskToRender {
                    applyMode(this, value)
                }
                return true
            }
            "src" -> {
                setPropTaskToRender {
                    applySrc(this, value)
                }
                return true
            }
            "lazy-load" -> {
                setPropTaskToRender {
                    applyLazyLoad(this, value)
                }
                return true
            }
            "fade-show" -> {
                setPropTaskToRender {
                    applyFadeShow(this, value)
                }
                return true
            }
        }
        return super.setAttrProp(key, value)
    }

    companion object {
        private fun applyMode(element: UniImageElementImpl, value: Any?) {
            val impl = element.nativeView as? UniNativeImageView
            if (impl == null) {
                return
            }
            // UniImageModeType.from converts the raw value, so any type is accepted here.
            impl.mode(UniImageModeType.from(value))
        }
        private fun applySrc(element: UniImageElementImpl, value: Any?) {
            val impl = element.nativeView as? UniNativeImageView
            if (impl == null) {
                return
            }
            // A non-string src is dropped, and the view's current src is left untouched.
            if (value !is String) {
                return
            }
            impl.src(value)
        }
        private fun applyLazyLoad(element: UniImageElementImpl, value: Any?) {
            val impl = element.nativeView as? UniNativeImageView
            if (impl == null) {
                return
            }
            // Only real Booleans apply, so a string such as "true" is ignored.
            if (value !is Boolean) {
                return
            }
            impl.lazyLoad(value)
        }
        private fun applyFadeShow(element: UniImageElementImpl, value: Any?) {
            val impl = element.nativeView as? UniNativeImageView
            if (impl == null) {
                return
            }
            if (value !is Boolean) {
                return
            }
            impl.fadeShow(value)
        }
    }
}
