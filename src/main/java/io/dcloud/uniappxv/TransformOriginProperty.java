/*
 * Write-only animation property that forwards a float[] transform origin to a node's host view
 * when that view is Transformable. get always returns null.
 */
package io.dcloud.uniappxv;

import android.util.Property;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

public final class TransformOriginProperty extends Property {
   public TransformOriginProperty() {
      super(float[].class, "86");
   }

   @Override
   public final Object get(Object node) {
      return null;
   }

   @Override
   public final void set(Object node, Object value) {
      UniNativeBaseView view = (UniNativeBaseView) node;
      float[] origin = (float[]) value;
      // A null node or a host view of any other kind makes the set a no-op.
      if ((view != null ? view.getHostView() : null) instanceof Transformable) {
         NativeViewHost hostView = view.getHostView();
         ((Transformable) hostView).setTransformOrigin(origin);
      }
   }
}
