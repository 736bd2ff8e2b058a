/*
 * Registry of a page's native views keyed by integer id. Every view goes into an id map, and ids
 * of zero or more are also mirrored in a list indexed by id for direct lookup. getView tries the
 * list first and falls back to the map, and destroyView removes a view from both before destroying
 * it. Registration and destruction are checked to run on the UI thread.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;
import io.dcloud.uniappxv.utils.ThreadManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class NativeViewManager {
   public final UniPageImpl2 host;
   public final LinkedHashMap viewsById;
   public final ArrayList viewsByIndex;

   public NativeViewManager(UniPageImpl2 host) {
      this.host = host;
      this.viewsById = new LinkedHashMap<>();
      this.viewsByIndex = new ArrayList<>();
   }

   public final void registerView(int nID, NativeNodeBase nativeNode) {
      ThreadManager.INSTANCE.checkUIThread("NativeViewManager.registerNativeView must be called on UI thread");
      this.viewsById.put(nID, nativeNode);
      // Negative ids cannot index the list, so they live only in the map.
      if (nID < 0) {
         return;
      }

      // grow the index list until the id fits
      while (this.viewsByIndex.size() <= nID) {
         this.viewsByIndex.add(null);
      }

      // Example: registering id 3 in an empty list appends four nulls and then fills slot 3; gaps
      // stay null, and registering an id again overwrites both entries.
      this.viewsByIndex.set(nID, nativeNode);
   }

   public final UniNativeBaseView getView(int nID) {
      if (nID >= 0 && nID < this.viewsByIndex.size()) {
         UniNativeBaseView view = (UniNativeBaseView) this.viewsByIndex.get(nID);
         if (view != null) {
            return view;
         }
      }

      // Covers negative ids and list slots that are still null.
      return (UniNativeBaseView) this.viewsById.get(nID);
   }

   public final boolean destroyView(int nID, UniNativeBaseView nativeView) {
      ThreadManager.INSTANCE.checkUIThread("NativeViewManager.destroyNativeView must be called on UI thread");
      UniNativeBaseView registered = (UniNativeBaseView) this.viewsById.get(nID);
      if (registered == null) {
         return false;
      }

      // A null nativeView removes whatever is registered. A non-null one must be the same
      // instance, so a view that replaced it under that id is left alone.
      if (nativeView != null && registered != nativeView) {
         return false;
      }

      this.viewsById.remove(Integer.valueOf(nID));
      // The list slot is cleared only if it still holds the same object.
      if (nID >= 0 && nID < this.viewsByIndex.size() && this.viewsByIndex.get(nID) == registered) {
         this.viewsByIndex.set(nID, null);
      }

      registered.destroy();
      return true;
   }
}
