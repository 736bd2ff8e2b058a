/*
 * Pairs a concurrent map of entries with a mutable long timestamp.
 */
package io.dcloud.uniappxv;

import java.util.concurrent.ConcurrentHashMap;

public final class TimestampedMap {
    public long timestamp;
    public final ConcurrentHashMap entries = new ConcurrentHashMap<>();
}
