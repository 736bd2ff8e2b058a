// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: JS number operators on Kotlin's Number.
package io.dcloud.uts

private fun Number.isIntegral() = this is Int || this is Long || this is Short || this is Byte

fun numberEquals(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number -> a.toDouble() == b.toDouble()
    else -> a == b
}

fun Number.numberEquals(other: Any?): Boolean = numberEquals(this, other)

operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

private fun fold(a: Number, b: Number, long: (Long, Long) -> Long, double: (Double, Double) -> Double): Number =
    if (a.isIntegral() && b.isIntegral()) {
        val r = long(a.toLong(), b.toLong())
        if (a is Long || b is Long || r != r.toInt().toLong()) r else r.toInt()
    } else double(a.toDouble(), b.toDouble())

operator fun Number.plus(other: Number): Number = fold(this, other, Long::plus, Double::plus)
operator fun Number.minus(other: Number): Number = fold(this, other, Long::minus, Double::minus)
operator fun Number.times(other: Number): Number = fold(this, other, Long::times, Double::times)
operator fun Number.div(other: Number): Number {
    val r = this.toDouble() / other.toDouble()
    return if (this.isIntegral() && other.isIntegral() && other.toLong() != 0L && this.toLong() % other.toLong() == 0L) fold(this, other, Long::div, Double::div) else r
}
operator fun Number.inc(): Number = this + 1
operator fun Number.dec(): Number = this - 1
operator fun Number.unaryMinus(): Number = 0 - this

/** JS Number.prototype.toString(radix). */
fun Number.toString(radix: Number): String {
    val r = radix.toInt()
    if (isIntegral()) return java.lang.Long.toString(toLong(), r)
    val d = toDouble()
    if (r == 10) return if (d == Math.floor(d) && !d.isInfinite() && Math.abs(d) < 1e21) d.toLong().toString() else d.toString()
    return if (d == Math.floor(d)) java.lang.Long.toString(d.toLong(), r) else java.lang.Double.toString(d)
}
