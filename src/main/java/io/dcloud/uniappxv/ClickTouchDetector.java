/*
 * Turns a raw touch sequence into a click on a given view. ACTION_DOWN records whether the press
 * landed inside the view's on-screen rectangle and where it landed. ACTION_UP performs a click if
 * the finger stayed within the system touch slop, and ACTION_CANCEL clears the press. The return
 * value tells the caller whether the event was consumed.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class ClickTouchDetector {
  public final int touchSlop;
  public float downX;
  public float downY;
  public boolean pressedInside;

  public ClickTouchDetector(Context context) {
    this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public final boolean handleTouch(MotionEvent motionEvent, View view) {
    // A null target resets the state and lets the event pass.
    if (view == null) {
      this.pressedInside = false;
      return false;
    }
    int actionMasked = motionEvent.getActionMasked();
    if (actionMasked != MotionEvent.ACTION_DOWN) {
      if (actionMasked != MotionEvent.ACTION_UP) {
        if (actionMasked == MotionEvent.ACTION_CANCEL) {
          boolean wasPressed = this.pressedInside;
          this.pressedInside = false;
          return wasPressed;
        }
      } else if (this.pressedInside) {
        // Compares raw screen coordinates with the down point. For example, with a slop of 16,
        // moves of 10 px and 20 px give no click because 20 > 16, but the event is still consumed.
        boolean withinSlop = Math.abs(motionEvent.getRawX() - this.downX) <= this.touchSlop && Math.abs(motionEvent.getRawY() - this.downY) <= this.touchSlop;
        this.pressedInside = false;
        if (withinSlop) {
          view.performClick();
        }
        return true;
      }
    } else {
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      // Screen coordinates let the hit test work whichever view receives the events. Invisible or
      // gone views never capture the press.
      this.pressedInside = view.getVisibility() == View.VISIBLE && new Rect(location[0], location[1], view.getWidth() + location[0], view.getHeight() + location[1]).contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
      this.downX = motionEvent.getRawX();
      this.downY = motionEvent.getRawY();
    }
    // MOVE and other actions return the current press state, so a sequence captured at DOWN stays
    // consumed until UP or CANCEL.
    return this.pressedInside;
  }
}
