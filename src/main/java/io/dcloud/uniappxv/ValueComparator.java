/*
 * Orders MixedChildDrawEntry objects by ascending zIndex using Kotlin's compareValues, which sorts
 * null before any value.
 */
package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ValueComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues(((MixedChildDrawEntry) t).zIndex, ((MixedChildDrawEntry) t2).zIndex);
    }
}
