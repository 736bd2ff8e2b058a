// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree (the web-view module):
// JS String.prototype.includes.
package io.dcloud.uts

fun String.includes(searchString: String, position: Number = 0): Boolean =
    indexOf(searchString, position.toInt().coerceIn(0, length)) >= 0
