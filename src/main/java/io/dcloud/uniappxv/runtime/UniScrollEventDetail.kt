/*
 * Scroll state whose six values all default to 0.0F until a caller sets them. toString joins them
 * on one brace-wrapped line that starts {scrollTop:0.0,scrollLeft:0.0 and ends with deltaX.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

public class UniScrollEventDetail : UTSObject() {
  public var scrollTop: Number = 0.0F

  public var scrollLeft: Number = 0.0F

  public var scrollHeight: Number = 0.0F

  public var scrollWidth: Number = 0.0F

  public var deltaY: Number = 0.0F

  public var deltaX: Number = 0.0F
  public override fun toString(): String {
    return "{scrollTop:" + this.scrollTop + ",scrollLeft:" + this.scrollLeft + ",scrollHeight:" + this.scrollHeight + ",scrollWidth:" + this.scrollWidth + ",deltaY:" + this.deltaY + ",deltaX:" + this.deltaX + "}"
  }
}
