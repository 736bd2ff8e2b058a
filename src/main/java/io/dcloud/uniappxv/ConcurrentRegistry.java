/*
 * Holder for three thread-safe hash maps and an atomic flag, created empty and false with the
 * object. It defines no behaviour of its own.
 */
package io.dcloud.uniappxv;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConcurrentRegistry {
   public final ConcurrentHashMap sessionMap = new ConcurrentHashMap<>();
   public final AtomicBoolean initialized = new AtomicBoolean(false);
   public final ConcurrentHashMap pendingMap = new ConcurrentHashMap<>();
   public final ConcurrentHashMap listenerMap = new ConcurrentHashMap<>();
}
