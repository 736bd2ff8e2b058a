// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the JS Date.
package io.dcloud.uts

open class Date {
    companion object {
        fun now(): Number = System.currentTimeMillis()
    }
}
