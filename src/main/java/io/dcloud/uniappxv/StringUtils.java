/*
 * Trims a string and upper-cases it with Locale.ROOT. For example, " ab " becomes "AB" whatever
 * the device locale is.
 */
package io.dcloud.uniappxv;

import java.util.Locale;

import kotlin.text.StringsKt;

public abstract class StringUtils {

    static public String normalizeUpper(String value) {
        return StringsKt.trim(value).toString().toUpperCase(Locale.ROOT);
    }

}
