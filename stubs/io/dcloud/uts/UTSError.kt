// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the JS Error.
package io.dcloud.uts

open class UTSError(override val message: String = "") : Exception(message)
