/*
 * Wraps a RenderNode for a drawing block and replays it on both hardware and software canvases.
 * record captures the block into the node and keeps the block itself. draw lets the caller
 * re-record through its callback when needed. It then draws the node on hardware canvases, or
 * re-invokes the kept block, translated by the node's position, on software ones. Call setPosition
 * before setPivot, since pivots are made relative to the stored left and top.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DisplayListHolder {
  public float alpha;
  public final RenderNode renderNode;
  public Function1<? super Canvas, Unit> recordedContent;
  public int positionX;
  public int positionY;

  public DisplayListHolder(String name) {
    this.renderNode = new RenderNode(name);
    // Clipping is off so content may draw outside the node's bounds.
    this.renderNode.setClipToBounds(false);
    this.renderNode.setClipToOutline(false);
    this.alpha = 1.0f;
  }

  public final void setAlpha(float alpha) {
    this.alpha = alpha;
    this.renderNode.setAlpha(alpha);
  }

  // Records the drawing block into the render node and keeps it for software drawing.
  public final void record(Function1<? super Canvas, Unit> function1) {
    function1.getClass();
    RenderNode renderNode = this.renderNode;
    RecordingCanvas beginRecording = renderNode.beginRecording();
    beginRecording.getClass();
    try {
      function1.invoke(beginRecording);
    } finally {
      renderNode.endRecording();
    }
    this.recordedContent = function1;
  }

  public final void setPosition(int left, int top, int right, int bottom) {
    this.positionX = left;
    this.positionY = top;
    this.renderNode.setPosition(left, top, right, bottom);
  }

  public final void setPivot(float pivotX, float pivotY) {
    // Converts a pivot given in parent coordinates to the node's own; for example, position left
    // 100 and pivot 150 give a node pivot of 50.
    this.renderNode.setPivotX(pivotX - this.positionX);
    this.renderNode.setPivotY(pivotY - this.positionY);
  }

  public final void clear() {
    this.renderNode.discardDisplayList();
    this.recordedContent = null;
  }

  public final void draw(Canvas canvas, Function0<Unit> function0) {
    function0.getClass();
    // On a software canvas with nothing recorded yet, the callback runs even if the node already
    // has a display list.
    boolean z = (canvas.isHardwareAccelerated() || this.recordedContent != null) ? false : true;
    if (!this.renderNode.hasDisplayList() || z) {
      function0.invoke();
    }
    if (canvas.isHardwareAccelerated()) {
      canvas.drawRenderNode(this.renderNode);
      return;
    }
    Function1<? super Canvas, Unit> function1 = this.recordedContent;
    if (function1 == null) {
      return;
    }
    float f = this.alpha;
    if (f <= 0.0f) {
      return;
    }
    int save = canvas.save();
    try {
      canvas.translate(this.positionX, this.positionY);
      if (f < 1.0f) {
        // Partial alpha draws through an offscreen layer; for example, 0.5 gives layer alpha 127.
        // Alpha 1 draws directly, and alpha 0 or less skips drawing earlier.
        canvas.saveLayerAlpha(null, (int) (f * 255.0f));
      }
      function1.invoke(canvas);
    } finally {
      // Restoring to the saved count also pops the optional alpha layer.
      canvas.restoreToCount(save);
    }
  }
}
