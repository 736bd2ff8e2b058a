/*
 * Renders a box shadow by recording a rounded-rectangle path into a RenderNode, blurred through a
 * RenderEffect, and replaying it in draw. The recording is rebuilt when a shadow is set, when
 * bounds change, and when the drawable turns visible with nothing recorded; drawShadow discards
 * it. Only hardware-accelerated canvases draw the node, so a software canvas shows no shadow.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;

import io.dcloud.uniappxv.runtime.UniNativeBoxShadow;

public final class ShadowDrawable extends BoxShadowDrawable2 {
    public final RenderNode renderNode = new RenderNode("ShadowDrawableNode");
    public final RectF boundsF = new RectF();
    public final Path shadowPath = new Path();

    @Override
    public final void drawShadowWithRadii(UniNativeBoxShadow item, float[] radii, int width, int height) {
        this.shadow = item;
        this.cornerRadii = radii;
        this.width = width;
        this.height = height;
        paint.setColor(item.getColor());
        invalidateSelf();
        rebuildShadow();
    }

    public final void rebuildShadow() {
        // A shadow with no blur, no spread and no offset would sit exactly under the content, so
        // it is treated as absent.
        boolean noShadow = this.shadow.getBlurRadius() <= 0.0F && this.shadow.getSpreadRadius() == 0.0F && this.shadow.getOffsetX() == 0.0F && this.shadow.getOffsetY() == 0.0F;
        if (!this.getBounds().isEmpty() && !noShadow && this.width > 0 && this.height > 0) {
                final RenderNode renderNode = this.renderNode;

                renderNode.setPosition(0, 0, this.getBounds().width(), this.getBounds().height());
                if (this.shadow.getBlurRadius() > 0.0F) {
                    // The blur radius is used for both axes, with CLAMP edges.
                    RenderEffect effect = RenderEffect.createBlurEffect(this.shadow.getBlurRadius(), this.shadow.getBlurRadius(), Shader.TileMode.CLAMP);
                    renderNode.setRenderEffect(effect);
                } else {
                    renderNode.setRenderEffect((RenderEffect)null);
                }

                final RecordingCanvas canvas = renderNode.beginRecording();

                boundsF.set(this.shadow.getPaddingLeft(),
                    this.shadow.getPaddingTop(),
                    this.shadow.getPaddingLeft() + this.width,
                    this.shadow.getPaddingTop() + this.height);
                // E.g. padding 10, width 100, offset 4 and spread 2 give left 10 + 4 - 2 = 12 and
                // right 110 + 4 + 2 = 116; the negative inset grows the rect by the spread on each
                // side.
                boundsF.offset(this.shadow.getOffsetX(), this.shadow.getOffsetY());
                boundsF.inset(-this.shadow.getSpreadRadius(), -this.shadow.getSpreadRadius());
                this.shadowPath.reset();
                this.shadowPath.addRoundRect(this.boundsF, this.cornerRadii, Path.Direction.CW);
                canvas.drawPath(this.shadowPath, this.paint);
                this.renderNode.endRecording();
        } else {
            // Empty bounds, no shadow or a zero size drop the old recording, so draw paints
            // nothing.
            this.renderNode.discardDisplayList();
        }

    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas.isHardwareAccelerated() && this.renderNode.hasDisplayList()) {
            canvas.drawRenderNode(this.renderNode);
        }

    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.rebuildShadow();
    }

    @Override
    public final boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // Rebuilds only when nothing is recorded, so showing the drawable again keeps an existing
        // recording.
        if (visible && !this.renderNode.hasDisplayList()) {
            this.rebuildShadow();
        }

        return changed;
    }

    @Override
    public final void drawShadow() {
        this.renderNode.discardDisplayList();
    }
}
