/*
 * Labeled rectangle with selected and visible flags, both false until set.
 */
package scan.view;

import android.graphics.Rect;

public final class ScanRegion {
    public String label;
    public Rect bounds;
    public boolean selected=false;
    public boolean visible=false;
}
