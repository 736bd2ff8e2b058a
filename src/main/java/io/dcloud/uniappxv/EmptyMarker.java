/*
 * An interface with no members, so implementing it adds only a type.
 */
package io.dcloud.uniappxv;

public interface EmptyMarker {}
