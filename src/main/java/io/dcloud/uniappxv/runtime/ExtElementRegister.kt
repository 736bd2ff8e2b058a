/*
 * Adds custom element classes to the shared ElementRegistry map, keyed by the tag name after
 * StringUtils.normalizeUpper; a blank tag is logged and dropped.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.ElementRegistry
import io.dcloud.uniappxv.StringUtils
import io.dcloud.uniappxv.UniElementImpl
import io.dcloud.uniappxv.utils.UniLog
import kotlin.reflect.KClass

object ExtElementRegister {

    @JvmStatic
    fun registerElement(tagName: String, elementCls: Class<out UniElementImpl>) {
        val elementClasses = ElementRegistry.elementClasses
        if (tagName.isBlank()){
            UniLog.e("UniElementHelper", "registerElement failed: tagName can not be blank")
            return
        }
        // The first registration wins: if the normalized key is already present, its class is kept
        // and a later call never replaces it.
        if (!elementClasses.containsKey(StringUtils.normalizeUpper(tagName))){
            elementClasses[StringUtils.normalizeUpper(tagName)] = elementCls
        }
    }

    fun registerElement(tagName: String, elementCls: KClass<out UniElementImpl>) {
        registerElement(tagName, elementCls.java)
    }
}
