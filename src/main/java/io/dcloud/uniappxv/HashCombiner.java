/*
 * Folds an int into a running hash by adding, then multiplying; overflow wraps.
 */
package io.dcloud.uniappxv;

/**
 * 哈希工具：提供 Int 类型的组合哈希。
 */
public abstract class HashCombiner {
   public static int combine(int value, int hash, int multiplier) {
      return (Integer.hashCode(value) + hash) * multiplier;
   }
}
