/*
 * Orders MixedChildDrawEntry values with a ValueComparator and breaks ties by logicalIndex, so
 * entries with equal values still get a fixed order. ChainedComparator wraps this comparator to
 * add a further tie-break on phase.
 */
package io.dcloud.uniappxv;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * 带ID打破平局的比较器
 */
public final class IdTieBreakComparator implements Comparator<MixedChildDrawEntry> {
    /**
     * 主比较器（值比较器）
     */
    public final ValueComparator primaryComparator;

    /**
     * 构造函数
     *
     * @param primaryComparator 主比较器（值比较器）
     */
    public IdTieBreakComparator(ValueComparator primaryComparator) {
        this.primaryComparator = primaryComparator;
    }

    /**
     * Example: when the value comparator ties, entries with logicalIndex 2 and 5 give a negative
     * result, so the entry with index 2 sorts first.
     */
    @Override
    public final int compare(MixedChildDrawEntry left, MixedChildDrawEntry right) {
        // 使用主比较器比较两个条目
        int result = primaryComparator.compare(left, right);
        // 如果主比较结果不为0，直接返回
        if (result != 0) return result;
        // 如果主比较结果为0，使用逻辑索引进行打破平局比较
        return ComparisonsKt.compareValues(left.logicalIndex, right.logicalIndex);
    }
}
