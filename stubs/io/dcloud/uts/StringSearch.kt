// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree (the hot-update worker):
// JS string search, substring and RegExp replace with Number positions, and the global parseInt.
package io.dcloud.uts

fun String.indexOf(searchString: String, position: Number = 0): Number =
    indexOf(searchString, position.toInt().coerceIn(0, length), ignoreCase = false)

fun String.lastIndexOf(searchString: String, position: Number = length): Number =
    lastIndexOf(searchString, position.toInt().coerceIn(0, length), ignoreCase = false)

/** JS substring: both ends clamped to the string, swapped when start is after end. */
fun String.substring(start: Number, end: Number = length): String {
    val s = start.toInt().coerceIn(0, length)
    val e = end.toInt().coerceIn(0, length)
    // the platform's substring: an Int call here would resolve to this extension itself
    return if (s <= e) substring(s until e) else substring(e until s)
}

/** JS replace with a RegExp: every match with the g flag, else the first. */
fun String.replace(pattern: UTSRegExp, replacement: String): String {
    val matcher = pattern.pattern.matcher(this)
    // Java replacement syntax applies: $& throws and a backslash escapes, unlike JS.
    return if ('g' in pattern.flags) matcher.replaceAll(replacement) else matcher.replaceFirst(replacement)
}

/** JS parseInt: the integer at the start of [text] (after blanks and a sign), or NaN. */
fun parseInt(text: String, radix: Number = 10): Number {
    val match = Regex("^\\s*([+-]?)([0-9a-zA-Z]+)").find(text) ?: return Double.NaN
    val digits = match.groupValues[2].takeWhile { Character.digit(it, radix.toInt()) >= 0 }
    if (digits.isEmpty()) return Double.NaN
    val value = digits.toBigInteger(radix.toInt()).let { if (match.groupValues[1] == "-") it.negate() else it }
    return if (value.bitLength() < 32) value.toInt() else value.toDouble()
}
