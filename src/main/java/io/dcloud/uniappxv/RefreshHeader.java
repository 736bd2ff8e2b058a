package io.dcloud.uniappxv;

import android.view.View;

/** The view a pull-to-refresh layout shows above its content, in the layout's theme colour. */
public interface RefreshHeader {
    View getView();

    void setPrimaryColor(int color);
}
