/*
 * Builds a view's outline from a RoundedBorderDrawable, once the drawable has computed its radii
 * for its current bounds. When all corners share one radius, the outline is a rounded rectangle.
 * Otherwise, on API 30 and later, it is the drawable's inner clip path, rebuilt when missing or
 * out of size. On earlier levels it is a plain rectangle.
 */
package io.dcloud.uniappxv;

import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundedOutlineProvider extends ViewOutlineProvider {

    public final RoundedBorderDrawable owner;

    public RoundedOutlineProvider(RoundedBorderDrawable owner) {
        this.owner = owner;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        int i;
        view.getClass();
        outline.getClass();
        // Radii are computed from the current bounds before any branch reads them.
        this.owner.computeScaledRadii(new RectF(this.owner.getBounds()));
        if (this.owner.uniformRadii && this.owner.cornerRadii != null) {
            Rect bounds = this.owner.getBounds();
            CornerValues cornerValues = this.owner.cornerRadii;
            cornerValues.getClass();
            CornerPosition cornerPosition = CornerPosition.TOP_LEFT;
            cornerValues.getClass();
            // With uniform radii, the top-left entry stands for every corner. A missing entry
            // falls back to 0, which gives square corners.
            Float f = (Float) cornerValues.cornerRadii.get(cornerPosition);
            outline.setRoundRect(bounds, f != null ? f.floatValue() : 0.0f);
            return;
        }
        // Outline.setPath accepts arbitrary paths only from API 30, so below that, corners with
        // differing radii cannot be expressed.
        if (Build.VERSION.SDK_INT >= 30) {
            // Rebuild the path only when it is empty or the bounds differ from the view size by more than 2px
            if ((Math.abs(this.owner.boundsRect.width() - ((float) view.getWidth())) > 2.0f) || (Math.abs(this.owner.boundsRect.height() - ((float) view.getHeight())) > 2.0f)) {
                // For example, a path 100.0 wide on a 103px view differs by 3, so it is rebuilt.
                // On a 101px view the existing path is kept.
                i = 1;
            } else {
                i = 0;
            }
            if (this.owner.innerClipPath.isEmpty() || i != 0) {
                // Sets dirty before calling updatePaths. The innerClipPath it leaves behind is
                // what the outline uses next.
                this.owner.dirty = true;
                this.owner.updatePaths();
            }
            outline.setPath(this.owner.innerClipPath);
            return;
        }
        if (this.owner.uniformRadii && this.owner.cornerRadii != null) {
            Rect bounds2 = this.owner.getBounds();
            CornerValues cornerValues2 = this.owner.cornerRadii;
            cornerValues2.getClass();
            CornerPosition cornerPosition2 = CornerPosition.TOP_LEFT;
            cornerValues2.getClass();
            Float f2 = (Float) cornerValues2.cornerRadii.get(cornerPosition2);
            outline.setRoundRect(bounds2, f2 != null ? f2.floatValue() : 0.0f);
            return;
        }
        // Below API 30, with differing radii, the outline covers the full bounds with square
        // corners.
        outline.setRoundRect(this.owner.getBounds(), 0.0f);
    }
}
