/*
 * Holds BackdropBlurDrawer entries in insertion order. markDirty flags each drawer that is not
 * released and has a positive blur radius as having a scroll pending, and leaves the rest
 * untouched.
 */
package io.dcloud.uniappxv;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class DirtyNodeSet {
  public final LinkedHashSet items = new LinkedHashSet();

  public final void markDirty() {
    Iterator it = this.items.iterator();
    while (it.hasNext()) {
      BackdropBlurDrawer backdropBlurDrawer = (BackdropBlurDrawer) it.next();
      if (!backdropBlurDrawer.getReleased() && backdropBlurDrawer.getBlurRadius() > 0.0f) {
        backdropBlurDrawer.setScrollPending(true);
      }
    }
  }
}
