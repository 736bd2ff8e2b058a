// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: JS string methods and RegExp.
package io.dcloud.uts

import java.util.regex.Pattern

open class UTSRegExp(val source: String, val flags: String = "") {
    val pattern: Pattern = Pattern.compile(source,
        (if ('i' in flags) Pattern.CASE_INSENSITIVE else 0) or
        (if ('m' in flags) Pattern.MULTILINE else 0) or
        (if ('s' in flags) Pattern.DOTALL else 0))

    open fun test(text: String): Boolean = pattern.matcher(text).find()
}

fun String.split(separator: String): UTSArray<String> =
    UTSArray(if (separator.isEmpty()) map { it.toString() } else split(separator, ignoreCase = false))

fun String.split(separator: UTSRegExp): UTSArray<String> = UTSArray(separator.pattern.split(this, -1).toList())
