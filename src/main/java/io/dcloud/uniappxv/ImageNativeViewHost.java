/*
 * Image-specific contract layered on NativeViewHost. It adds accessors for source, display mode
 * and loading behaviour, plus recycle.
 */
package io.dcloud.uniappxv;

public interface ImageNativeViewHost extends NativeViewHost {
    String getCurrentSrc();
    boolean getFadeShow();
    boolean getLazyLoad();
    int getMode();
    void setFadeShow(boolean show);
    void setLazyLoad(boolean lazy);
    void setMode(int value);
    void setSource(String path);
    void recycle();
}
