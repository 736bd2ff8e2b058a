/*
 * Wraps one mutable boolean so callers can share it and update it by reference.
 */
package io.dcloud.uniappxv;

public final class BooleanHolder {

    public boolean value;
}
