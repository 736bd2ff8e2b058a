/*
 * Works out the order in which a parent group's children are drawn. updateDrawOrder reads every
 * child of parentGroup and looks up its z value in viewIndexMap. It then fills sortedChildren and
 * childOrder so that draw position i names the child drawn i-th. When the map is empty, the
 * children keep their natural order and orderListener gets setDrawingOrderEnabled(0). Otherwise
 * the children are ordered by packed sort keys. The list and arrays are reused and grown only when
 * too small, so they can be longer than the current child count.
 */
package io.dcloud.uniappxv;

import android.view.View;

import io.dcloud.uniappxv.ui.OverflowViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

public final class ChildDrawOrder {
    public boolean dirty;
    public final OverflowViewGroup parentGroup;
    public final OverflowViewGroup orderListener;
    /**
     * Created on first use. Children missing from this map are treated as z value 0.
     */
    public final Lazy<Map<View, Integer>> viewIndexMap = LazyKt.lazy(() -> {
        return new LinkedHashMap();
    });
    public List<View> sortedChildren = CollectionsKt.emptyList();
    /**
     * Maps each draw position to a child index. Only the first childCount entries are meaningful
     * after an update.
     */
    public int[] childOrder = new int[0];
    public long[] sortKeys = new long[0];

    public ChildDrawOrder(OverflowViewGroup parentGroup, OverflowViewGroup orderListener) {
        this.parentGroup = parentGroup;
        this.orderListener = orderListener;
    }

    public final void updateDrawOrder() {
        this.dirty = false;
        int childCount = this.parentGroup.getChildCount();
        // With no children, an ArrayList left from an earlier update is emptied. The initial empty
        // list is not an ArrayList, so the method just returns, and childOrder is left as it was.
        if (childCount == 0) {
            List current = this.sortedChildren;
            ArrayList sorted = current instanceof ArrayList ? (ArrayList) current : null;
            if (sorted != null) {
                sorted.clear();
            } else {
                return;
            }
        } else if (((Map) this.viewIndexMap.getValue()).isEmpty()) {
            List current = this.sortedChildren;
            ArrayList sorted = current instanceof ArrayList ? (ArrayList) current : null;
            if (sorted == null) {
                sorted = new ArrayList(childCount);
                this.sortedChildren = sorted;
            }
            sorted.clear();
            sorted.ensureCapacity(childCount);
            for (int i = 0; i < childCount; i++) {
                sorted.add(this.parentGroup.getChildAt(i));
            }
            if (this.childOrder.length < childCount) {
                this.childOrder = new int[childCount];
            }
            for (int index = 0; index < childCount; index++) {
                this.childOrder[index] = index;
            }
            this.orderListener.setDrawingOrderEnabled(0);
        } else {
            if (this.sortKeys.length < childCount) {
                this.sortKeys = new long[childCount];
            }
            long[] keys = this.sortKeys;
            for (int i = 0; i < childCount; i++) {
                View childAt = this.parentGroup.getChildAt(i);
                Integer num = (Integer) ((Map) this.viewIndexMap.getValue()).get(childAt);
                // high 32 bits: z-order, low 32 bits: original child index
                keys[i] = (i & 4294967295L) | ((long) (num != null ? num.intValue() : 0) << 32);
            }
            // Sorting the packed keys orders children by z first and, for equal z, by original
            // index, so ties keep child order. Negative z sorts first because the sign lives in
            // the high bits. Example: z values [1,0,0] sort to child order 1, 2, 0.
            Arrays.sort(keys, 0, childCount);
            if (this.childOrder.length < childCount) {
                this.childOrder = new int[childCount];
            }
            List current = this.sortedChildren;
            ArrayList sorted = current instanceof ArrayList ? (ArrayList) current : null;
            if (sorted == null) {
                sorted = new ArrayList(childCount);
                this.sortedChildren = sorted;
            }
            sorted.clear();
            sorted.ensureCapacity(childCount);
            for (int i = 0; i < childCount; i++) {
                // Casting to int keeps only the low 32 bits, which recovers the original child
                // index from the key.
                int childIndex = (int) keys[i];
                this.childOrder[i] = childIndex;
                sorted.add(this.parentGroup.getChildAt(childIndex));
            }
        }
    }

}
