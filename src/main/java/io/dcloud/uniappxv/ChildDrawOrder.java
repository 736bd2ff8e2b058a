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
    public final Lazy<Map<View, Integer>> viewIndexMap = LazyKt.lazy(() -> {
        return new LinkedHashMap();
    });
    public List<View> sortedChildren = CollectionsKt.emptyList();
    public int[] childOrder = new int[0];
    public long[] sortKeys = new long[0];

    public ChildDrawOrder(OverflowViewGroup parentGroup, OverflowViewGroup orderListener) {
        this.parentGroup = parentGroup;
        this.orderListener = orderListener;
    }

    public final void updateDrawOrder() {
        this.dirty = false;
        int childCount = this.parentGroup.getChildCount();
        if (childCount == 0) {
            List list = this.sortedChildren;
            ArrayList arrayList = list instanceof ArrayList ? (ArrayList) list : null;
            if (arrayList != null) {
                arrayList.clear();
            } else {
                return;
            }
        } else if (((Map) this.viewIndexMap.getValue()).isEmpty()) {
            List list2 = this.sortedChildren;
            ArrayList arrayList2 = list2 instanceof ArrayList ? (ArrayList) list2 : null;
            if (arrayList2 == null) {
                arrayList2 = new ArrayList(childCount);
                this.sortedChildren = arrayList2;
            }
            arrayList2.clear();
            arrayList2.ensureCapacity(childCount);
            for (int i = 0; i < childCount; i++) {
                arrayList2.add(this.parentGroup.getChildAt(i));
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
            long[] jArr = this.sortKeys;
            for (int i2 = 0; i2 < childCount; i2++) {
                View childAt = this.parentGroup.getChildAt(i2);
                Integer num = (Integer) ((Map) this.viewIndexMap.getValue()).get(childAt);
                // high 32 bits: z-order, low 32 bits: original child index
                jArr[i2] = (i2 & 4294967295L) | ((long) (num != null ? num.intValue() : 0) << 32);
            }
            Arrays.sort(jArr, 0, childCount);
            if (this.childOrder.length < childCount) {
                this.childOrder = new int[childCount];
            }
            List list3 = this.sortedChildren;
            ArrayList arrayList3 = list3 instanceof ArrayList ? (ArrayList) list3 : null;
            if (arrayList3 == null) {
                arrayList3 = new ArrayList(childCount);
                this.sortedChildren = arrayList3;
            }
            arrayList3.clear();
            arrayList3.ensureCapacity(childCount);
            for (int i3 = 0; i3 < childCount; i3++) {
                int i4 = (int) jArr[i3];
                this.childOrder[i3] = i4;
                arrayList3.add(this.parentGroup.getChildAt(i4));
            }
        }
    }

}
