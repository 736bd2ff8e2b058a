/*
 * Composes the matrix that maps a view's local coordinates into the coordinate space of one of its
 * ancestors.
 */
package io.dcloud.uniappxv;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

public abstract class ViewMatrixUtils {

    /**
     * Recurses up to the ancestor first, then on the way back pre-applies each level's offset
     * within its parent minus the parent's scroll, plus the view's own transform. For example,
     * left 10 inside a parent scrolled by 4 adds a translation of 6. If the parent chain ends
     * before reaching ancestor, the result is false and matrix is left unchanged.
     */
    public static final boolean transformToAncestor(View view, View ancestor, Matrix matrix) {
        if (view != ancestor) {
            ViewParent parent = view.getParent();
            View parentView;
            if (parent instanceof View) {
                parentView = (View) parent;
            } else {
                parentView = null;
            }
            if (parentView == null) {
                return false;
            }
            if (!transformToAncestor(parentView, ancestor, matrix)) {
                return false;
            }
            matrix.preTranslate(view.getLeft() - parentView.getScrollX(), view.getTop() - parentView.getScrollY());
            Matrix viewMatrix = view.getMatrix();
            if (!viewMatrix.isIdentity()) {
                matrix.preConcat(viewMatrix);
            }
        }
        return true;
    }


}
