/*
 * Formats with Locale.US, so the output does not follow the device's locale settings.
 */
package io.dcloud.uniappxv.json_bridge.compat

import java.util.Locale

object StringUtil {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        return String.format(Locale.US, format, *args)
    }
}
