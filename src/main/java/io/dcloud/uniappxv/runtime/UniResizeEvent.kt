/*
 * Page-level event carrying a device orientation string and a Size, both read-only after
 * construction.
 */
package io.dcloud.uniappxv.runtime

import androidx.annotation.Keep

@Keep public open class UniResizeEvent(type: String, @Keep @Suppress("WRONG_MODIFIER_TARGET") public val deviceOrientation: String, @Keep @Suppress("WRONG_MODIFIER_TARGET") public val size: Size) : UniPageEvent(type) {
}
