/*
 * Maps a CSS transform spec onto a View's translation, scale, rotation and pivot, where the view
 * is the host itself or the one a NativeViewHost returns. The implementer stores the spec and the
 * skew matrix; setTransform writes both, and setTransformOrigin runs it again when a skew depends
 * on the new pivot.
 */
package io.dcloud.uniappxv;

import android.graphics.Matrix;
import android.view.View;

/**
 * A host that can carry a CSS transform. Views apply it through their own translation, scale, rotation and pivot;
 * a skew, which a View cannot express, is kept as a matrix for the host to concat when it draws.
 */
public interface Transformable {
    UniTransformSpec getTransformSpec();

    void setTransformSpec(UniTransformSpec spec);

    Matrix getSkewMatrix();

    void setSkewMatrix(Matrix matrix);

    default UniTransformSpec getTransform() {
        return getTransformSpec();
    }

    default void setTransform(UniTransformSpec spec) {
        // A null spec is replaced by a fresh default spec, which is stored like any other.
        if (spec == null) {
            spec = new UniTransformSpec();
        }
        setTransformSpec(spec);
        View view = transformTarget(this);
        // A host without a view keeps the spec only.
        if (view == null) {
            return;
        }
        view.setTranslationX(spec.translateX);
        view.setTranslationY(spec.translateY);
        view.setScaleX(spec.scaleX);
        view.setScaleY(spec.scaleY);
        // A non-zero rotationZ wins: with both set, rotation is ignored.
        view.setRotation(spec.rotationZ != 0f ? spec.rotationZ : spec.rotation);
        view.setRotationX(spec.rotationX);
        view.setRotationY(spec.rotationY);
        // No skew clears the matrix, so the host draws without one.
        if (spec.skewX == 0f && spec.skewY == 0f) {
            setSkewMatrix(null);
        } else {
            Matrix skew = getSkewMatrix();
            if (skew == null) {
                skew = new Matrix();
            }
            // Degrees become the tangent factors setSkew takes, about the current pivot; skewX 45
            // gives a factor of 1.
            skew.setSkew((float) Math.tan(Math.toRadians(spec.skewX)), (float) Math.tan(Math.toRadians(spec.skewY)),
                    view.getPivotX(), view.getPivotY());
            setSkewMatrix(skew);
        }
        view.invalidate();
    }

    default float[] getTransformOrigin() {
        View view = transformTarget(this);
        if (view == null) {
            // Without a view the origin reads as (0, 0).
            return new float[]{0f, 0f};
        }
        return new float[]{view.getPivotX(), view.getPivotY()};
    }

    default void setTransformOrigin(float[] origin) {
        View view = transformTarget(this);
        if (view == null || origin == null) {
            return;
        }
        // Missing entries default to 0, so an empty array moves the pivot to the top-left.
        view.setPivotX(origin.length > 0 ? origin[0] : 0f);
        view.setPivotY(origin.length > 1 ? origin[1] : 0f);
        UniTransformSpec spec = getTransformSpec();
        // The skew matrix is built around the pivot, so a skewed spec is applied again to rebuild
        // it.
        if (spec.skewX != 0f || spec.skewY != 0f) {
            setTransform(spec);
        }
    }

    static View transformTarget(Transformable host) {
        if (host instanceof View) {
            return (View) host;
        }
        if (host instanceof NativeViewHost) {
            return ((NativeViewHost) host).getAndroidView();
        }
        return null;
    }
}
