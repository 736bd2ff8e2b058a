// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree (the media modules):
// `for (value of list)` over a typed list keeps the element type.
package io.dcloud.uts

fun <T> resolveUTSValueIterator(value: Iterable<T>): Iterator<T> = value.iterator()
