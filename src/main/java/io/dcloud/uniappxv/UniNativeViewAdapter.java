/*
 * Native container node that creates its backing object in createNativeView and then uses that one
 * object in three roles: Android view, host view and child container. Until createNativeView runs,
 * all three accessors return null.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.view.View;

import io.dcloud.uniappxv.runtime.UniNativeView;
import io.dcloud.uniappxv.ui.OverflowViewGroup;

public final class UniNativeViewAdapter extends NativeContainerView implements UniNativeView {
   public Object nativeView;

   public UniNativeViewAdapter(int nodeId, UniPageImpl2 host) {
      super(nodeId, host);
   }

   @Override
   public final void createNativeView(Context ctx) {
      Object view;
      // A ContainerNode is used only on Android Q or later and when prefersContainerNode holds.
      // Every other case gets an OverflowViewGroup.
      if (this.prefersContainerNode() && VersionUtils.isQOrLater()) {
         if (!VersionUtils.isQOrLater()) {
            view = null;
         } else {
            view = new ContainerNode();
         }
         if (view == null) {
            view = new OverflowViewGroup(ctx);
         }
      } else {
         view = new OverflowViewGroup(ctx);
      }

      this.nativeView = view;
   }

   @Override
   public final View getAndroidView() {
      Object current = this.nativeView;
      View androidView;
      if (current != null) {
         // The cast requires the stored object to be a ViewContainer. getHostView and
         // getChildContainer cast the same object.
         androidView = ((ViewContainer)current).getAndroidView();
      } else {
         androidView = null;
      }

      return androidView;
   }

   @Override
   public final NativeViewHost getHostView() {
      return (NativeViewHost)this.nativeView;
   }

   @Override
   public final ViewContainer getChildContainer() {
      return (ViewContainer)this.nativeView;
   }
}
