/*
 * Empty marker interface with no methods.
 */
package io.dcloud.uniappxv;

public interface PlaceholderMarker {
}
