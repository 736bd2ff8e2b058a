/*
 * Wraps a PageView as a PlaceholderMarker, adding no behaviour.
 */
package io.dcloud.uniappxv;

public final class WrappedSource implements PlaceholderMarker {
    public final PageView source;

    public WrappedSource(PageView source) {
        this.source = source;
    }
}
