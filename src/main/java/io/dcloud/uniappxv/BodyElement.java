/*
 * Element that reports itself as permanently connected and ignores any attempt to change that
 * flag.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniBodyElement;

public final class BodyElement extends UniElementImpl implements UniBodyElement {
   @Override
   public final boolean isConnected() {
      return true;
   }

   @Override
   public final void setConnected(boolean connected) {
   }
}
