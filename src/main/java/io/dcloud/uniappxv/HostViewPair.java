/*
 * Couples one element with its native view; both are final and set only in the constructor.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

public final class HostViewPair {
    public final UniElementImpl element;
    public final UniNativeBaseView nativeView;

    public HostViewPair(UniElementImpl element, UniNativeBaseView nativeView) {
        this.element = element;
        this.nativeView = nativeView;
    }
}
