// Stand-in for DCloud's UTS runtime (io.dcloud.uts.log), written from its callers in this tree:
// the mark of an object that console logging shows by itself (UniPage); the tree calls no member of it.
package io.dcloud.uts.log

interface LogSelfV2
