/*
 * Orders IndexedValue entries by the ZIndexComparator and, when it reports a tie, by their
 * original index. Equal entries therefore keep their list order, and no two distinct indices
 * compare equal.
 */
package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.collections.IndexedValue;
import kotlin.comparisons.ComparisonsKt;

public final class IndexedTieBreakComparator implements Comparator {
  public final ZIndexComparator baseComparator;

  public IndexedTieBreakComparator(ZIndexComparator zIndexComparator) {
    this.baseComparator = zIndexComparator;
  }

  @Override
  public final int compare(Object o1, Object o2) {
    IndexedValue a = (IndexedValue) o1;
    IndexedValue b = (IndexedValue) o2;
    int base = this.baseComparator.compare(a, b);
    if (base != 0) return base;
    return ComparisonsKt.compareValues(
        Integer.valueOf(a.getIndex()),
        Integer.valueOf(b.getIndex()));
  }
}
