// Stand-in for DCloud's UTS runtime (io.dcloud.uts.log), written from its callers in this tree:
// an object that gives console logging the fields to show for it.
package io.dcloud.uts.log

interface ILogParent {
    fun toLogMap(): MutableMap<String, Any?>
}
