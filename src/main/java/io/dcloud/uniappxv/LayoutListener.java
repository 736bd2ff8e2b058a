/*
 * Receives new layout edges; onFinished defaults to a no-op, so an implementer only has to write
 * onLayoutChanged.
 */
package io.dcloud.uniappxv;

public interface LayoutListener {
   void onLayoutChanged(int left, int top, int right, int bottom);

   default void onFinished() {
   }
}
