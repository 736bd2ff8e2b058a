/*
 * Immutable wrapper carrying a single int index set at construction.
 */
package io.dcloud.uniappxv;

public final class IndexHolder {
    public final int index;

    public IndexHolder(int index) {
        this.index = index;
    }
}
