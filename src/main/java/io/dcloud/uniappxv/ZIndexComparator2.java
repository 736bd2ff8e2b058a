/*
 * Orders Views ascending by zIndex; both arguments are cast to View, so any other type throws
 * ClassCastException.
 */
package io.dcloud.uniappxv;

import android.view.View;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * 按 StickyHeaderView 的 zIndex 排序。
 * 非 StickyHeaderView 按 0 处理。
 */
public final class ZIndexComparator2 implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      View firstView = (View) first;
      Integer firstZIndex = firstView instanceof StickyHeaderView ? ((StickyHeaderView) firstView).getZIndex() : 0;
      View secondView = (View) second;
      // E.g. a sticky header with zIndex 2 against a plain view gives a positive result, so the
      // header sorts after it.
      return ComparisonsKt.compareValues(firstZIndex, secondView instanceof StickyHeaderView ? ((StickyHeaderView) secondView).getZIndex() : 0);
   }
}
