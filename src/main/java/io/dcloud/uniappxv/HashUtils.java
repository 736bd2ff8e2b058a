/*
 * One hash-chain step: it adds the float's hash to the running hash, then multiplies, and int
 * overflow wraps.
 */
package io.dcloud.uniappxv;

/**
 * 哈希工具：提供 Float 类型的组合哈希。
 */
public abstract class HashUtils {
   public static int combineHash(float value, int hash, int multiplier) {
      return (Float.hashCode(value) + hash) * multiplier;
   }
}
