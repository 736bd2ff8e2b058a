// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree (the third-party plugins):
// JS parseFloat and isNaN, the text of a value that may be a number, and String.toUpperCase.
package io.dcloud.uts

/** JS parseFloat: the decimal number at the start of [text] (after blanks), or NaN. */
fun parseFloat(text: String): Number {
    val match = Regex("^\\s*([+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?))").find(text) ?: return Double.NaN
    val s = match.groupValues[1]
    return when {
        s.endsWith("Infinity") -> if (s.startsWith("-")) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
        else -> s.toDouble()
    }
}

fun isNaN(value: Number): Boolean = value.toDouble().isNaN()

/** A value's text as JS prints it: a number in [radix], null as "null", anything else as it prints. */
fun Any?.toString_number_nullable(radix: Number = 10): String = when (this) {
    null -> "null"
    is Number -> this.toString(radix)
    else -> this.toString()
}

/** JS toUpperCase. */
fun String.toUpperCase(): String = uppercase()

/** JS toString(radix) on any value: a number in [radix], anything else as it prints. */
fun Any.toString(radix: Number): String = if (this is Number) this.toString(radix) else this.toString()
