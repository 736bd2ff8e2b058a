/*
 * Contract for a view that exposes its scan frame rectangle and accepts an analyzer callback.
 */
package scan.view;

import android.graphics.Rect;

import scan.engine.AnalyzerHook;

public interface ScanFrame {
    Rect getFrameRect();
    void setScanAnalyserCallback(AnalyzerHook callback);
}
