// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree:
// the type of the activity callbacks registered through IUTSAndroid.registerActivityCallback.
package io.dcloud.uts

interface IUniActivityCallback
