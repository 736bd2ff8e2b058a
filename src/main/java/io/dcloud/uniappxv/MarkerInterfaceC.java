/*
 * Declares no members, so it serves only as a type tag.
 */
package io.dcloud.uniappxv;

public interface MarkerInterfaceC {
}
