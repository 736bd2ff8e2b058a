/*
 * Receives layout outcomes for a UniPageImpl2 page. On cancel it stops the resize wait and drops
 * the pending resize. On completion it re-applies the stored style values of each pending native
 * node, then font size, line height and letter spacing of each pending text layout. Finally it
 * marks the pending resize as laid out and lets the page reconsider its layout listener.
 */
package io.dcloud.uniappxv;

import androidx.collection.SparseArrayCompat;

import io.dcloud.uniappxv.runtime.LayoutCallback;
import io.dcloud.uniappxv.runtime.UniCSSPropertyID;
import io.dcloud.uniappxv.runtime.UniCSSUnitValue;

import java.util.Iterator;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class LayoutCallbackAdapter implements LayoutCallback {
  public final UniPageImpl2 layoutController;

  public LayoutCallbackAdapter(UniPageImpl2 uniPageImpl2) {
    this.layoutController = uniPageImpl2;
  }

  @Override
  public final void onCancel() {
    UniPageImpl2 uniPageImpl2 = this.layoutController;
    // Cancels the resize wait before clearing pendingResize.
    UniPageImpl2.cancelResizeWait(uniPageImpl2);
    uniPageImpl2.pendingResize = null;
  }

  @Override
  public final void onComplete() {
    Set pendingNodes = this.layoutController.pendingSet.getValue();

    // Re-apply the stored style values of every pending node.
    Iterator it = CollectionsKt.toList(pendingNodes).iterator();
    // The set was copied to a list first, so changes to it during setStyleAny do not disturb this
    // loop.
    while (it.hasNext()) {
      NativeNodeBase node = (NativeNodeBase) it.next();
      SparseArrayCompat rpxValues = node.rpxValues;
      // Nodes without stored values are skipped.
      if (rpxValues == null) {
        continue;
      }
      int size = rpxValues.size();
      for (int i = 0; i < size; i++) {
        Object valueAt = rpxValues.valueAt(i);
        node.setStyleAny(rpxValues.keyAt(i), valueAt);
      }
    }

    // Re-apply font size, line height and letter spacing to pending text layouts.
    Set pendingTextLayouts =
        this.layoutController.textLayoutManager.getValue().pendingTextLayouts.getValue();
    Iterator it2 = CollectionsKt.toList(pendingTextLayouts).iterator();
    while (it2.hasNext()) {
      TextLayoutImpl textLayoutImpl = (TextLayoutImpl) it2.next();
      SparseArrayCompat sparseArrayCompat = textLayoutImpl.dynamicValues;
      if (sparseArrayCompat == null) {
        continue;
      }
      int size2 = sparseArrayCompat.size();
      for (int i2 = 0; i2 < size2; i2++) {
        int keyAt = sparseArrayCompat.keyAt(i2);
        UniCSSUnitValue unitValue = (UniCSSUnitValue) sparseArrayCompat.valueAt(i2);
        // Only the three text properties are re-applied; any other key in dynamicValues is
        // ignored.
        if (keyAt != UniCSSPropertyID.FontSize) {
          if (keyAt != UniCSSPropertyID.LineHeight) {
            if (keyAt == UniCSSPropertyID.LetterSpacing) {
              unitValue.getClass();
              textLayoutImpl.setLetterSpacing(unitValue);
            }
          } else {
            unitValue.getClass();
            textLayoutImpl.setLineHeight(unitValue);
          }
        } else {
          unitValue.getClass();
          textLayoutImpl.setFontSize(unitValue);
        }
      }
    }

    // Mark a pending resize as laid out.
    UniPageImpl2 page = this.layoutController;
    PendingResize pendingResize = page.pendingResize;
    // Without a pending resize there is nothing to mark and the listener is left alone.
    if (pendingResize == null) {
      return;
    }
    pendingResize.layoutCompleted = true;
    // layoutCompleted is set before this call, so the page's isLayoutReady result is read after
    // the flag change.
    page.maybeRemoveLayoutListener(page.isLayoutReady(), false);
  }
}
