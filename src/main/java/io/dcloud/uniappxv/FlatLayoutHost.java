package io.dcloud.uniappxv;

/** A container that keeps the unflattened layout of a flattened element, to place its native children by. */
public interface FlatLayoutHost {
}
