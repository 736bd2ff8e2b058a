/*
 * Holds four mutable integer insets, with equality, hashing and text form written out by hand over
 * left, right, top and bottom, in that order.
 */
package io.dcloud.uniappxv.runtime

import androidx.annotation.Keep

/**
 * <h5 x-id="1">Safe Area Insets</h5>
 */
@Keep data class UniSafeAreaInsets (
  // left
  @Keep
  @Suppress("WRONG_MODIFIER_TARGET")
  public var left: Int = 0,
  // right
  @Keep
  @Suppress("WRONG_MODIFIER_TARGET")
  public var right: Int = 0,
  // top
  @Keep
  @Suppress("WRONG_MODIFIER_TARGET")
  public var top: Int = 0,
  // bottom
  @Keep
  @Suppress("WRONG_MODIFIER_TARGET")
  public var bottom: Int = 0,
) {
  /**
   * Folds the fields with multiplier 31. For example, left=1, right=2, top=3, bottom=4 gives
   * ((1*31+2)*31+3)*31+4 = 31810.
   */
  override fun hashCode(): Int {
    var hash = left.hashCode()
    hash = (hash * 31) + right.hashCode()
    hash = (hash * 31) + top.hashCode()
    hash = (hash * 31) + bottom.hashCode()
    return hash
  }
  /**
   * Equal only to another UniSafeAreaInsets with all four fields equal. Because the fields are
   * var, changing one after using the object as a hash key changes its hash.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is UniSafeAreaInsets) {
      return false
    }
    if (this.left != other.left) {
      return false
    }
    if (this.right != other.right) {
      return false
    }
    if (this.top != other.top) {
      return false
    }
    if (this.bottom != other.bottom) {
      return false
    }
    return true
  }
  override fun toString(): String {
    // Produces text such as UniSafeAreaInsets(left=0, right=0, top=20, bottom=34).
    return buildString { append("UniSafeAreaInsets(left=").append(left).append(", ").append("right=").append(right).append(", ").append("top=").append(top).append(", ").append("bottom=").append(bottom).append(')') }
  }
}
