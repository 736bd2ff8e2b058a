/*
 * Declares no methods. Implementers share only this common type.
 */
package io.dcloud.uniappxv;

public interface Marker {
}
