package scan.engine;

import scan.view.ScanFrame;

import android.view.TextureView;

import com.xt.ocr.sdk.config.ScanConfig;

public final class ScanSession {

    public ScanFrame recognizer;

    public ScanConfig config;

    public TextureView textureView;

    public boolean started = false;

    public ScanSession() {
    }
}
