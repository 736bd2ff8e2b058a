/*
 * Sorts indexed native view hosts by ascending z-index. Equal z-indexes compare as 0, so a stable
 * sort keeps their original order.
 */
package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.collections.IndexedValue;
import kotlin.comparisons.ComparisonsKt;

public final class ZIndexComparator implements Comparator<IndexedValue<? extends NativeViewHost>> {
    @Override
    public final int compare(IndexedValue<? extends NativeViewHost> a, IndexedValue<? extends NativeViewHost> b) {
        return ComparisonsKt.compareValues(Integer.valueOf(a.getValue().getZIndex()), Integer.valueOf(b.getValue().getZIndex()));
    }
}
