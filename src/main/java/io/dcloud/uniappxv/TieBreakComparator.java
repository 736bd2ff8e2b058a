package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Falls back to the entries' index when the base comparator finds them equal.
public final class TieBreakComparator implements Comparator {
  public final Comparator baseComparator;

  public TieBreakComparator(Comparator comparator) {
    this.baseComparator = comparator;
  }

  @Override
  public int compare(Object t1, Object t2) {
    int compare = this.baseComparator.compare(t1, t2);
    if (compare != 0) {
      return compare;
    }
    return ComparisonsKt.compareValues(
        Integer.valueOf(((MixedChildDrawEntry) t1).actualIndex),
        Integer.valueOf(((MixedChildDrawEntry) t2).actualIndex));
  }
}
