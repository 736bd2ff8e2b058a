/*
 * Immutable pair of an Android View and a boolean flag, kept together as one value.
 */
package io.dcloud.uniappxv;

import android.view.View;

public final class ViewWithFlag {
    public final boolean flag;
    public final View view;


    public ViewWithFlag(View view, boolean flag) {
        this.flag = flag;
        this.view = view;
    }

}
