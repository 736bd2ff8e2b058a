/*
 * Holds two lists, created empty, whose contents stay mutable.
 */
package io.dcloud.uniappxv;

import java.util.ArrayList;

public final class TwoListHolder {
   public final ArrayList primaryList = new ArrayList<>();
   public final ArrayList secondaryList = new ArrayList<>();
}
