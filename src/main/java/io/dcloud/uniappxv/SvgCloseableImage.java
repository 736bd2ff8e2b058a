/*
 * Wraps a parsed AndroidSVG document as a Fresco closeable image that also serves as its own
 * ImageInfo. Width and height come from the document's declared size rounded up. They fall back to
 * the viewBox when the declared size is not positive, and to 0 when there is no viewBox. close
 * only sets a flag and keeps the SVG referenced.
 */
package io.dcloud.uniappxv;

import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.facebook.imagepipeline.image.BaseCloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;

public final class SvgCloseableImage extends BaseCloseableImage {
    /**
     * Set by close and read by isClosed. Nothing else changes it.
     */
    public boolean closed;
    public final SVG svg;

    public SvgCloseableImage(SVG svg) {
        this.svg = svg;
    }

    @Override
    public final ImageInfo getImageInfo() {
        return this;
    }

    @Override
    public final int getSizeInBytes() {
        return 0;
    }

    @Override
    public final int getWidth() {
        float documentWidth = this.svg.getDocumentWidth();
        double width;
        if (documentWidth > 0.0F) {
            // Example: a declared width of 99.2 gives 100.
            width = Math.ceil((double)documentWidth);
        } else {
            RectF viewBox = this.svg.getDocumentViewBox();
            float boxWidth = 0.0F;
            // A missing viewBox leaves the width at 0.
            if (viewBox != null) {
                boxWidth = viewBox.width();
            }

            width = Math.ceil((double)boxWidth);
        }

        // ceil already gives a whole number, so the casts through float and int only change its
        // type.
        return (int)(float)width;
    }

    @Override
    public final int getHeight() {
        float documentHeight = this.svg.getDocumentHeight();
        double height;
        // Same rule as getWidth, applied to the declared height and the viewBox height.
        if (documentHeight > 0.0F) {
            height = Math.ceil((double)documentHeight);
        } else {
            RectF viewBox = this.svg.getDocumentViewBox();
            float boxHeight = 0.0F;
            if (viewBox != null) {
                boxHeight = viewBox.height();
            }

            height = Math.ceil((double)boxHeight);
        }

        return (int)(float)height;
    }

    @Override
    public final boolean isClosed() {
        return this.closed;
    }

    @Override
    public final void close() {
        this.closed = true;
    }
}
