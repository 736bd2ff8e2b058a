/*
 * Holds one boolean. ENABLED and ENABLED_COPY carry the same value but are distinct objects, and
 * with no equals override they compare unequal.
 */
package io.dcloud.uniappxv;

public final class ToggleFlag {
    public static final ToggleFlag ENABLED = new ToggleFlag(true);
    public static final ToggleFlag DISABLED = new ToggleFlag(false);
    public static final ToggleFlag ENABLED_COPY = new ToggleFlag(true);

    public final boolean enabled;

    public ToggleFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
