/*
 * Declares camera screen actions: open the album, switch the torch, focus at a point.
 */
package scan.callback;

public interface ScanProbe {
    void openAlbum();

    void turnOnTorch();

    void turnOffTorch();

    void startFocusAt(int x, int y, boolean longPress, boolean longPressFb);
}
