/*
 * Holds mutable scan state: the overlay frame, config, texture view, a started flag and a
 * frame-skip toggle, set directly or through two plain setters.
 */
package scan.engine;

import scan.view.ScanFrame;

import android.view.TextureView;

import com.xt.ocr.sdk.config.ScanConfig;

public final class ScanSession {

    public ScanFrame frameView;

    public ScanConfig scanConfig;

    public TextureView textureView;

    public boolean started = false;

    /** 隔帧识别：为 true 时跳过下一帧 */
    public boolean skipFrame = false;

    public ScanSession() {
    }

    public void setScanConfig(ScanConfig scanConfig) {
        this.scanConfig = scanConfig;
    }

    public void setMaskView(ScanFrame frameView) {
        this.frameView = frameView;
    }
}
