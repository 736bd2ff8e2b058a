/*
 * At each repeat of the spinner's animator, finishes the turn, makes the trim and rotation it
 * reached the base of the next turn and steps to the next colour. While the drawable's restarting
 * flag is set, the repeat instead restarts the animator at 1332 ms and turns the arrow off;
 * otherwise the drawable's base rotation goes up by one.
 */
package io.dcloud.uniappxv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Moves the spinner on at the end of each turn: keeps the trim it reached and takes the next colour. */
public final class SpinnerAnimatorListener extends AnimatorListenerAdapter {
    private final CircularProgressDrawable drawable;
    private final SpinnerRingState ring;

    public SpinnerAnimatorListener(CircularProgressDrawable drawable, SpinnerRingState ring) {
        this.drawable = drawable;
        this.ring = ring;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        drawable.baseRotation = 0f;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // Runs the update at progress 1 before the bases below are read from trimStart, trimEnd
        // and rotationOffset.
        drawable.updateAnimation(1f, ring, true);
        ring.trimStartBase = ring.trimStart;
        ring.trimEndBase = ring.trimEnd;
        ring.rotationBase = ring.rotationOffset;
        // Wraps around: with three colours, index 2 goes back to 0.
        ring.colorIndex = (ring.colorIndex + 1) % ring.colors.length;
        ring.currentColor = ring.colors[ring.colorIndex];
        if (drawable.restarting) {
            drawable.restarting = false;
            animation.cancel();
            animation.setDuration(1332);
            animation.start();
            ring.arrowEnabled = false;
        } else {
            drawable.baseRotation = drawable.baseRotation + 1f;
        }
    }
}
