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
    UniPageImpl2.cancelResizeWait(uniPageImpl2);
    uniPageImpl2.pendingResize = null;
  }

  @Override
  public final void onComplete() {
    Object obj2 = this.layoutController.pendingSet.getValue();

    // Re-apply the stored style values of every pending node.
    Iterator it = CollectionsKt.toList((Set) obj2).iterator();
    while (it.hasNext()) {
      NativeNodeBase node = (NativeNodeBase) it.next();
      SparseArrayCompat rpxValues = node.rpxValues;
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
    Object obj3 =
        (Set) ((ElementStyleApplier) this.layoutController.textLayoutManager.getValue()).pendingTextLayouts.getValue();
    Iterator it2 = CollectionsKt.toList((Set) obj3).iterator();
    while (it2.hasNext()) {
      TextLayoutImpl textLayoutImpl = (TextLayoutImpl) it2.next();
      SparseArrayCompat sparseArrayCompat = textLayoutImpl.dynamicValues;
      if (sparseArrayCompat == null) {
        continue;
      }
      int size2 = sparseArrayCompat.size();
      for (int i2 = 0; i2 < size2; i2++) {
        int keyAt = sparseArrayCompat.keyAt(i2);
        UniCSSUnitValue valueAt2 = (UniCSSUnitValue) sparseArrayCompat.valueAt(i2);
        if (keyAt != UniCSSPropertyID.FontSize) {
          if (keyAt != UniCSSPropertyID.LineHeight) {
            if (keyAt == UniCSSPropertyID.LetterSpacing) {
              valueAt2.getClass();
              textLayoutImpl.setLetterSpacing(valueAt2);
            }
          } else {
            valueAt2.getClass();
            textLayoutImpl.setLineHeight(valueAt2);
          }
        } else {
          valueAt2.getClass();
          textLayoutImpl.setFontSize(valueAt2);
        }
      }
    }

    // Mark a pending resize as laid out.
    UniPageImpl2 uniPageImpl22 = this.layoutController;
    PendingResize pendingResize = uniPageImpl22.pendingResize;
    if (pendingResize == null) {
      return;
    }
    pendingResize.layoutCompleted = true;
    uniPageImpl22.maybeRemoveLayoutListener(uniPageImpl22.isLayoutReady(), false);
  }
}
