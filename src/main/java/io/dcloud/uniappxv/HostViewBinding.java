/*
 * Groups a parent native view, the element and native-view pairs under it, and a child element,
 * plus a released flag that starts false. The list is kept by reference, so changes made to it
 * elsewhere show here.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HostViewBinding {
    public final UniNativeBaseView parentView;
    public final ArrayList<HostViewPair> entries;
    public final UniElementImpl childElement;
    public final AtomicBoolean released;

    public HostViewBinding(UniNativeBaseView parentView, ArrayList<HostViewPair> entries, UniElementImpl childElement) {
        this.parentView = parentView;
        this.entries = entries;
        this.childElement = childElement;
        this.released = new AtomicBoolean(false);
    }
}
