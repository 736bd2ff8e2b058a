/*
 * Empty interface that declares no members, so implementing it adds no behavior.
 */
package io.dcloud.uniappxv;

public interface ViewMarker {
}
