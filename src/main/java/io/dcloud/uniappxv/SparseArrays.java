/*
 * Looks up key in a SparseIntArray and, when key is absent, falls back to the value stored under
 * key 8, which is 0 if that is absent too; significantDefault is returned only for a null array.
 */
package io.dcloud.uniappxv;

import android.util.SparseIntArray;

public abstract class SparseArrays {

    public static int getIntOrDefault(SparseIntArray array, int key, int significantDefault) {
        if (array != null) {
            BorderSide side = BorderSide.LEFT;
            return array.get(key, array.get(8));
        }
        return significantDefault;
    }

}
