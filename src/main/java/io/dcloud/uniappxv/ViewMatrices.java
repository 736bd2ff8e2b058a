/*
 * Composes one Matrix for a virtual view from the layout offsets and transforms of that view and
 * its non-native ancestors, up to the first real native view. applyTransform builds each host's
 * transform from its UniTransformSpec around an origin point.
 */
package io.dcloud.uniappxv;

import android.graphics.Camera;
import android.graphics.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import io.dcloud.uniappxv.ui.OverflowViewGroup;

import kotlin.collections.CollectionsKt;

public abstract class ViewMatrices {

    @NonNull
    public static Matrix buildViewMatrix(@Nullable NativeViewHost view) {
        ArrayList<NativeViewHost> chain = new ArrayList<>();
        NativeViewHost it = view;

        // Stops at the first real native view without adding it; a null view or a real native view
        // leaves the chain empty and returns an identity matrix.
        while (it != null && !it.isRealNativeView()) {
            chain.add(it);
            it = it.getParentView();
        }

        // Reversed so the outermost host comes first; with preConcat, the innermost host's matrix
        // is then applied to points first.
        CollectionsKt.reverse(chain);
        Matrix result = new Matrix();
        UniNativeLayout lastLayout = new UniNativeLayout(0, 0, 0, 0);
        int index = 0;

        for (NativeViewHost container : chain) {
            UniNativeLayout current = container.getLayoutSize();
            if (current != null) {
                // Only the first chain entry is shifted by the parent's child render offset, and
                // index also counts entries with no layout, so a null layout on the first entry
                // skips the shift.
                if (index == 0) {
                    ViewContainer parentView = container.getParentView();
                    RenderOffsetContainer offsetParent;
                    if (parentView instanceof RenderOffsetContainer) {
                        offsetParent = (RenderOffsetContainer) parentView;
                    } else {
                        offsetParent = null;
                    }

                    if (offsetParent != null) {
                        OverflowViewGroup group = (OverflowViewGroup) offsetParent;
                        lastLayout =
                            new UniNativeLayout(
                                -group.getChildRenderOffsetLeft(),
                                -group.getChildRenderOffsetTop(),
                                0,
                                0);
                    }
                }

                // Each delta is measured from the previous laid-out host: a render offset left of
                // 5 starts from -5, so a first host at left 10 moves 15, and a child at left 30
                // then moves 20.
                float deltaX = current.left - lastLayout.left;
                float deltaY = current.top - lastLayout.top;
                Matrix layoutMatrix = new Matrix();
                layoutMatrix.preTranslate(deltaX, deltaY);
                if (container instanceof Transformable) {
                    Transformable transformable = (Transformable) container;
                    applyTransform(layoutMatrix,
                        transformable.getTransformSpec(),
                        transformable.getTransformOrigin());
                }

                result.preConcat(layoutMatrix);
                lastLayout = current;
            }

            index++;
        }

        return result;
    }

    /**
     * Because every step pre-multiplies, points see them in reverse call order: skew, then the x/y
     * camera rotation, z rotation, scale, and translation last.
     */
    public static void applyTransform(@NonNull Matrix result, @NonNull UniTransformSpec spec, @NonNull float[] origin) {
        float ox = 0.0F;
        float oy = 0.0F;
        // Missing origin entries default to 0, so an empty array pivots every step around (0, 0).
        if (0 < origin.length) {
            ox = origin[0];
        }

        if (1 < origin.length) {
            oy = origin[1];
        }

        result.preTranslate(spec.translateX, spec.translateY);
        if (!(spec.scaleX == 1.0F) || !(spec.scaleY == 1.0F)) {
            result.preScale(spec.scaleX, spec.scaleY, ox, oy);
        }

        float effectiveRotationZ = spec.rotationZ;
        // A non-zero rotationZ wins; rotation is used only when rotationZ is exactly 0.
        if (effectiveRotationZ == 0.0F) {
            effectiveRotationZ = spec.rotation;
        }

        if (effectiveRotationZ != 0.0F) {
            result.preRotate(effectiveRotationZ, ox, oy);
        }

        float effectiveRotationX = spec.rotationX;
        float effectiveRotationY = spec.rotationY;
        if (effectiveRotationX != 0.0F || spec.rotationY != 0.0F) {
            Matrix m3dTransform = new Matrix();
            Camera camera = new Camera();
            camera.save();
            camera.setLocation(0.0F, 0.0F, -2.1474836E09F);
            camera.rotateX(effectiveRotationX);
            camera.rotateY(effectiveRotationY);
            camera.getMatrix(m3dTransform);
            camera.restore();
            // Translating by the origin before and after makes the camera rotation pivot around
            // (ox, oy) rather than (0, 0).
            m3dTransform.preTranslate(-ox, -oy);
            m3dTransform.postTranslate(ox, oy);
            result.preConcat(m3dTransform);
        }

        float skewX = spec.skewX;
        float skewY = spec.skewY;
        if (!(skewX == 0.0F) || !(skewY == 0.0F)) {
            // Skew angles are in degrees and become tangents: skewX 45 gives a factor of about
            // 1.0.
            float tanX =
                       (float) Math.tan(Math.toRadians((double) skewX));
            float tanY =
                       (float) Math.tan(Math.toRadians((double) skewY));
            result.preSkew(tanX, tanY, ox, oy);
        }
    }
}
