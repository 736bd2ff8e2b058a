// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the JS Math object.
package io.dcloud.uts

object Math {
    fun ceil(x: Number): Number = kotlin.math.ceil(x.toDouble())
    fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())
    fun abs(x: Number): Number = kotlin.math.abs(x.toDouble())
    /**
     * With a NaN among the values this answers another value; JS Math.min answers NaN.
     */
    fun min(vararg values: Number): Number = values.minByOrNull { it.toDouble() } ?: Double.POSITIVE_INFINITY
    fun max(vararg values: Number): Number = values.maxByOrNull { it.toDouble() } ?: Double.NEGATIVE_INFINITY
}
