/*
 * Orders MixedChildDrawEntry values with IdTieBreakComparator first. Only on a tie does it compare
 * the entries' phase, through Kotlin compareValues, which places null before any non-null value.
 */
package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ChainedComparator implements Comparator<MixedChildDrawEntry> {
    public final IdTieBreakComparator primaryComparator;

    public ChainedComparator(IdTieBreakComparator primaryComparator) {
        this.primaryComparator = primaryComparator;
    }

    @Override
    public final int compare(MixedChildDrawEntry left, MixedChildDrawEntry right) {
        int result = primaryComparator.compare(left, right);
        if (result != 0) return result;
        return ComparisonsKt.compareValues(left.phase, right.phase);
    }
}
