/*
 * Immutable snapshot of render work still outstanding. It holds seven flags, for layout, frame
 * processing, render execution, dirty elements, text layouts, render tasks and native queued
 * tasks, plus a count of shared-data page batches. hasAnyFlag reduces the snapshot to one answer
 * on whether any work remains. equals, hashCode and toString compare and print it field by field.
 */
package io.dcloud.uniappxv;

public final class NativeRenderPendingState {
    public final boolean layoutPending;
    public final boolean frameProcessing;
    public final boolean renderExecuting;
    public final boolean dirtyElements;
    public final boolean textLayouts;
    public final boolean renderTasks;
    public final boolean nativeQueuedTasks;
    /**
     * This is a count, not a flag. Only a value above zero counts as pending, so zero or a
     * negative value reads as idle.
     */
    public final int sharedDataPageBatches;

    public NativeRenderPendingState(boolean layoutPending, boolean frameProcessing, boolean renderExecuting, boolean dirtyElements, boolean textLayouts, boolean renderTasks, boolean nativeQueuedTasks, int sharedDataPageBatches) {
        this.layoutPending = layoutPending;
        this.frameProcessing = frameProcessing;
        this.renderExecuting = renderExecuting;
        this.dirtyElements = dirtyElements;
        this.textLayouts = textLayouts;
        this.renderTasks = renderTasks;
        this.nativeQueuedTasks = nativeQueuedTasks;
        this.sharedDataPageBatches = sharedDataPageBatches;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeRenderPendingState)) {
            return false;
        }
        NativeRenderPendingState nativeRenderPendingState = (NativeRenderPendingState) other;
        // Compares all eight fields. Two states that differ only in batch count are unequal, even
        // when hasAnyFlag returns the same for both.
        return this.layoutPending == nativeRenderPendingState.layoutPending && this.frameProcessing == nativeRenderPendingState.frameProcessing && this.renderExecuting == nativeRenderPendingState.renderExecuting && this.dirtyElements == nativeRenderPendingState.dirtyElements && this.textLayouts == nativeRenderPendingState.textLayouts && this.renderTasks == nativeRenderPendingState.renderTasks && this.nativeQueuedTasks == nativeRenderPendingState.nativeQueuedTasks && this.sharedDataPageBatches == nativeRenderPendingState.sharedDataPageBatches;
    }

    /**
     * Returns true at the first set flag or when the batch count is positive. For example, all
     * flags false with sharedDataPageBatches 2 gives true, and all false with 0 gives false.
     */
    public final boolean hasAnyFlag() {
        return this.layoutPending || this.frameProcessing || this.renderExecuting || this.dirtyElements || this.textLayouts || this.renderTasks || this.nativeQueuedTasks || this.sharedDataPageBatches > 0;
    }

    @Override
    public int hashCode() {
        // Hashing follows the field order used by equals. It takes the first flag's hash times 31,
        // folds the six following flags through BooleanHashCombiner, then adds the batch count's
        // hash last.
        int hash = Boolean.hashCode(this.layoutPending) * 31;
        int hash1 = BooleanHashCombiner.combine(this.frameProcessing, hash, 31);
        int hash2 = BooleanHashCombiner.combine(this.renderExecuting, hash1, 31);
        int hash3 = BooleanHashCombiner.combine(this.dirtyElements, hash2, 31);
        int hash4 = BooleanHashCombiner.combine(this.textLayouts, hash3, 31);
        int hash5 = BooleanHashCombiner.combine(this.renderTasks, hash4, 31);
        int hash6 = BooleanHashCombiner.combine(this.nativeQueuedTasks, hash5, 31);
        return Integer.hashCode(this.sharedDataPageBatches) + hash6;
    }

    @Override
    public String toString() {
        return "NativeRenderPendingState(layoutPending=" + this.layoutPending + ", frameProcessing=" + this.frameProcessing + ", renderExecuting=" + this.renderExecuting + ", dirtyElements=" + this.dirtyElements + ", textLayouts=" + this.textLayouts + ", renderTasks=" + this.renderTasks + ", nativeQueuedTasks=" + this.nativeQueuedTasks + ", sharedDataPageBatches=" + this.sharedDataPageBatches + ')';
    }
}
