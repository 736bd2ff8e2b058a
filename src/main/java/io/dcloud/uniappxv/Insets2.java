/*
 * Mutable holder of four integer margins, all starting at zero.
 */
package io.dcloud.uniappxv;

public final class Insets2 {
   public int marginLeft = 0;
   public int marginTop = 0;
   public int marginRight = 0;
   public int marginBottom = 0;
}
