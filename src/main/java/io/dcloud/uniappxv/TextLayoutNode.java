/*
 * View node that draws an Android text Layout. Setting a new layout schedules an update.
 * updateContent then records a draw of that layout into the content node, or clears the node when
 * there is no layout. pushLayer clips the canvas to the node's layout size. The node also keeps
 * its parent containers, a vertical alignment that defaults to "top" and a user-selection flag.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.text.Layout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TextLayoutNode extends AbstractViewNode implements TextLayoutView {

    @Override
    public void drawContentNode(Canvas canvas) {
        // Skips the content draw until a layout has been set.
        if (this.nativeLayout == null) {
            return;
        }
        super.drawContentNode(canvas);
    }

    @Override
    public ViewContainer getParentView() {
        return this.parentView;
    }

    @Override
    public boolean getUserSelectEnabled() {
        return this.userSelectEnabled;
    }

    @Override
    public String getVerticalAlignValue() {
        return this.verticalAlign;
    }

    @Override
    public int pushLayer(Canvas canvas) {
        UniNativeLayout uniNativeLayout = this.layoutSize;
        if (uniNativeLayout != null) {
            // Returns the save count so the caller can restore to it. A return of -1 means nothing
            // was saved and no clip applies.
            int iSave = canvas.save();
            // The clip starts at 0,0 in local coordinates, so the layout size's left and top do
            // not shift it.
            canvas.clipRect(0, 0, uniNativeLayout.width, uniNativeLayout.height);
            return iSave;
        }
        return -1;
    }

    @Override
    public void setNativeLayout(Layout arg) {
        // The same-instance check avoids scheduling a redundant update.
        if (this.nativeLayout == arg) {
            return;
        }
        this.nativeLayout = arg;
        // Without a layout size yet every node has to be refreshed, otherwise only the content
        scheduleUpdate(this.layoutSize == null ? DirtyFlag.ALL_NODES : DirtyFlag.CONTENT);
    }

    @Override
    public void setParentView(ViewContainer viewContainer) {
        this.parentView = viewContainer;
    }

    @Override
    public void setUserSelect(boolean flag) {
        this.userSelectEnabled = flag;
    }

    @Override
    public void setVerticalAlign(String value) {
        value.getClass();
        this.verticalAlign = value;
    }

    public Layout nativeLayout;
    public ViewContainer parentView;
    public String verticalAlign = "top";
    public android.view.ViewGroup realParentView;

    @Override
    public android.view.ViewGroup getRealParentView() {
        return realParentView;
    }

    @Override
    public void setRealParentView(android.view.ViewGroup parentView) {
        realParentView = parentView;
    }
    public boolean userSelectEnabled;

    @Override
    public void updateContent() {
        // Copied into a final local, so the recorded lambda keeps drawing this layout even if
        // nativeLayout is later replaced.
        final Layout layout = this.nativeLayout;
        if (layout == null) {
            getContentNode().clear();
        } else {
            getContentNode().record(new Function1() {
                @Override
                public final Object invoke(Object obj) {
                    return TextLayoutNode.drawLayout(layout, (Canvas) obj);
                }
            });
        }
    }

    public static final Unit drawLayout(Layout layout, Canvas canvas) {
        // A null canvas throws NullPointerException before drawing.
        canvas.getClass();
        layout.draw(canvas);
        return Unit.INSTANCE;
    }
}
