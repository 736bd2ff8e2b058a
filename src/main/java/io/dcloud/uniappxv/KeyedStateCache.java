/*
 * Process-wide map from string keys to TimestampedMap state objects that is shared across threads.
 * getOrCreateState returns one shared instance per key even when threads race on the first call.
 * clear removes a key, so the next call creates a fresh instance.
 */
package io.dcloud.uniappxv;

import java.util.concurrent.ConcurrentHashMap;

public abstract class KeyedStateCache {
    public static long counter;
    public static final ConcurrentHashMap<String, TimestampedMap> states = new ConcurrentHashMap<>();

    public static TimestampedMap getOrCreateState(String key) {
        ConcurrentHashMap<String, TimestampedMap> map = states;
        // Fast path: an existing entry is returned without allocating.
        TimestampedMap value = map.get(key);
        if (value != null) {
            return value;
        }
        // If another thread wins putIfAbsent, this new instance is discarded unused.
        value = new TimestampedMap();

        // 原子插入，如果存在返回旧值
        TimestampedMap existing = map.putIfAbsent(key, value);
        if (existing == null) {
            // 自己是第一个插入的，返回自己的对象
            return value;
        }
        // 别人已经先插入了，返回别人的对象
        return existing;
    }

    public static void clear(String key) {
        states.remove(key);
    }
}
