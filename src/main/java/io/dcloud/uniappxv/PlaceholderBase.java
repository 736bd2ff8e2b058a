/*
 * Abstract class with no members; subclasses inherit only what Object provides.
 */
package io.dcloud.uniappxv;

public abstract class PlaceholderBase {
}
