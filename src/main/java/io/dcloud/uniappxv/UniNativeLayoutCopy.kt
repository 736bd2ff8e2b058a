@file:JvmName("UniNativeLayoutCopy")

package io.dcloud.uniappxv

/** A copy of the layout with some of its fields replaced, as `UniNativeLayout.copy$default` does for Java. */
fun UniNativeLayout.copy(
    left: Int = this.left,
    top: Int = this.top,
    width: Int = this.width,
    height: Int = this.height
): UniNativeLayout = UniNativeLayout(left, top, width, height)
