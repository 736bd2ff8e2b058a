// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: JS string methods and RegExp.
package io.dcloud.uts

import java.util.regex.Pattern

open class UTSRegExp(val source: String, val flags: String = "") {
    val pattern: Pattern = Pattern.compile(source,
        (if ('i' in flags) Pattern.CASE_INSENSITIVE else 0) or
        (if ('m' in flags) Pattern.MULTILINE else 0) or
        (if ('s' in flags) Pattern.DOTALL else 0))

    /**
     * Each call searches from the start; the g flag does not carry lastIndex between calls as it
     * does in JS.
     */
    open fun test(text: String): Boolean = pattern.matcher(text).find()
}

fun String.split(separator: String): UTSArray<String> =
    UTSArray(if (separator.isEmpty()) map { it.toString() } else split(separator, ignoreCase = false))

fun String.split(separator: UTSRegExp): UTSArray<String> = UTSArray(separator.pattern.split(this, -1).toList())

fun String.charAt(index: Number): String = getOrNull(index.toInt())?.toString() ?: ""
fun String.toLowerCase(): String = lowercase()
fun String.slice(start: Number, end: Number = length): String {
    fun at(i: Int) = if (i < 0) maxOf(length + i, 0) else minOf(i, length)
    val s = at(start.toInt())
    val e = at(end.toInt())
    return if (s < e) substring(s, e) else ""
}
