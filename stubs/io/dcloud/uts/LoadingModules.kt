// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: UTSAndroid's colour
// conversion, which the host runtime does (IUTSAndroid.convertToNativeColor).
package io.dcloud.uts

/** A CSS colour as an Android colour int; [defaultColor] when it is none. */
fun UTSAndroid.convertToNativeColor(color: String, defaultColor: Int): Int = utsAndroid.convertToNativeColor(color, defaultColor)
