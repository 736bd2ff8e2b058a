/*
 * Pending invalidation record for one OverflowViewGroup. The dirty flags, pending count and added
 * or removed view sets are public mutable fields, and running the task passes the owner together
 * with this record to OverflowViewGroup.flushInvalidation.
 */
package io.dcloud.uniappxv;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

import android.view.View;

import io.dcloud.uniappxv.ui.OverflowViewGroup;

/** Runnable that hands itself back to its OverflowViewGroup when run. */
public final class LayoutTask implements Runnable {
  public final OverflowViewGroup owner;
  public boolean layoutDirty;
  public boolean drawDirty;
  public int pendingCount;
  @Nullable public Set<View> addedViews;
  @Nullable public Set<View> removedViews;

  public LayoutTask(@NonNull OverflowViewGroup owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    OverflowViewGroup.flushInvalidation(owner, this);
  }
}
