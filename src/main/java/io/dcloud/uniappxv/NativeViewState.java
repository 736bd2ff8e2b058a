/*
 * Mutable record of one owner's native view, its delivery mode and a pending flag. reset restores
 * the constructor's mode and clears the view and flag, but keeps the owner.
 */
package io.dcloud.uniappxv;

import android.view.View;

public final class NativeViewState {

    public NativeDeliveryMode mode;

    public final NativeViewOwner owner;
    public boolean pending;

    public View view;

    public NativeViewState(NativeViewOwner owner) {
        this.owner = owner;
        this.mode = NativeDeliveryMode.Hierarchy;
    }

    public final void reset() {
        this.view = null;
        this.mode = NativeDeliveryMode.Hierarchy;
        this.pending = false;
    }
}
