/*
 * Style access for one UniElementImpl. Writes go through applyStyleProperty, and reads return
 * style strings, except opacity, which get returns as a number.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.UniElementImpl

class CSSStyleDeclaration(val elementImpl: UniElementImpl) {
    fun set(key: String, value: String) {
        this.setProperty(key, value)
    }

    /**
     * Without a native value, opacity parses the stored string, so "0.5" gives 0.5f and unparsable
     * or missing text gives null.
     */
    fun get(key: String): Any? {
        val propertyId = UniCSSPropertyID.fromPropertyName(key)
        // Opacity is numeric: read it from the native view, else parse the style string
        if (propertyId != null && propertyId == UniCSSPropertyID.Opacity) {
            val z = elementImpl.nativeView?.getStyleAny(propertyId)
            if (z != null) {
                return z
            }
            return elementImpl.getStyleString(propertyId)?.toFloatOrNull()
        }
        return getPropertyValue(key)
    }

    fun setProperty(propertyName: String, value: String) {
        elementImpl.applyStyleProperty(propertyName, value)
    }

    /**
     * A missing property reads as an empty string, never null.
     */
    fun getPropertyValue(property: String): String {
        return elementImpl.getStyleString(property) ?: ""
    }

}
