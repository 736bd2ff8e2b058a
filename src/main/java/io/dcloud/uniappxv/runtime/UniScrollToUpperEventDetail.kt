/*
 * Holds a direction string, printed as {direction:<value>}. The class is open so the lower-edge
 * detail can extend it.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

public open class UniScrollToUpperEventDetail(
  public var direction: String
) : UTSObject() {
  public open override fun toString(): String {
    return "{direction:" + this.direction + "}"
  }
}
