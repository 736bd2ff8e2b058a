// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer, not served): a small working PDF view that
// hands on to pdfbox-android (com.tom_roush.pdfbox) for the page count, the page sizes and the rendering of pages.
// Pages are stacked vertically, fitted to the view's width, scrolled by dragging; a double tap zooms in and out.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import java.io.File;

public class PDFView extends View {
    public static final float DEFAULT_MIN_SCALE = 1f;
    /**
     * The largest zoom here is 5, while AndroidPdfViewer's default maximum scale is 3.
     */
    public static final float DEFAULT_MAX_SCALE = 5f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final LruCache<String, Bitmap> bitmaps = new LruCache<>(6);
    private final GestureDetector gestures;
    private Configurator config;
    private PDDocument document;
    private PDFRenderer renderer;
    private float[] pageWidths = new float[0];
    private float[] pageHeights = new float[0];
    private int currentPage;
    private float zoom = 1f;
    private float offsetX;
    private float offsetY;
    private boolean recycled = true;
    private boolean initiallyRendered;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        PDFBoxResourceLoader.init(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (config == null || !config.swipe) return false;
                moveTo(offsetX + dx, offsetY + dy, true);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (config == null || !config.doubletap) return false;
                // A double tap here toggles between 1 and 2, whereas AndroidPdfViewer steps
                // through its minimum, middle and maximum scales.
                zoomTo(zoom > DEFAULT_MIN_SCALE ? DEFAULT_MIN_SCALE : 2f);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) { return new Configurator(file); }

    /**
     * This stub opens and measures the document on the calling thread, whereas AndroidPdfViewer
     * decodes it in a background task; only the callbacks here are posted to the main thread.
     */
    private void load(Configurator c) {
        recycle();
        config = c;
        try {
            document = PDDocument.load(c.file);
            renderer = new PDFRenderer(document);
            if (!c.annotations) renderer.setAnnotationsFilter(annotation -> false);
            int n = document.getNumberOfPages();
            pageWidths = new float[n];
            pageHeights = new float[n];
            for (int i = 0; i < n; i++) {
                PDPage page = document.getPage(i);
                PDRectangle box = page.getCropBox();
                boolean turned = page.getRotation() % 180 != 0;
                pageWidths[i] = turned ? box.getHeight() : box.getWidth();
                pageHeights[i] = turned ? box.getWidth() : box.getHeight();
            }
            recycled = false;
        } catch (Throwable t) {
            recycle();
            // When no onError listener is set, the load error is dropped silently here, while
            // AndroidPdfViewer logs it.
            if (c.onError != null) handler.post(() -> c.onError.onError(t));
            return;
        }
        zoom = 1f;
        offsetX = 0;
        offsetY = 0;
        initiallyRendered = false;
        final int n = pageWidths.length;
        handler.post(() -> {
            if (config != c || recycled) return;
            if (c.onLoad != null) c.onLoad.loadComplete(n);
            jumpTo(Math.max(0, Math.min(c.defaultPage, n - 1)));
            invalidate();
            if (!initiallyRendered) {
                initiallyRendered = true;
                if (c.onRender != null) c.onRender.onInitiallyRendered(n);
            }
        });
    }

    public int getPageCount() { return pageWidths.length; }

    public int getCurrentPage() { return currentPage; }

    public float getZoom() { return zoom; }

    public boolean isRecycled() { return recycled; }

    private float spacingPx() { return config == null ? 0 : config.spacing * getResources().getDisplayMetrics().density; }

    private float pageWidthPx() { return getWidth() * zoom; }

    private float pageHeightPx(int i) { return pageWidthPx() * pageHeights[i] / pageWidths[i]; }

    private float pageTop(int page) {
        float top = 0;
        for (int i = 0; i < page; i++) top += pageHeightPx(i) + spacingPx();
        return top;
    }

    private float documentLength() {
        int n = pageWidths.length;
        return n == 0 ? 0 : pageTop(n - 1) + pageHeightPx(n - 1);
    }

    private float maxOffsetY() { return Math.max(0, documentLength() - getHeight()); }

    /** 0 at the start of the document, 1 at its end. */
    public float getPositionOffset() {
        float max = maxOffsetY();
        return max <= 0 ? 0 : offsetY / max;
    }

    public void setPositionOffset(float progress) { setPositionOffset(progress, true); }

    /**
     * moveHandle is ignored, since this stub has no scroll handle.
     */
    public void setPositionOffset(float progress, boolean moveHandle) {
        moveTo(offsetX, Math.max(0, Math.min(1, progress)) * maxOffsetY(), true);
    }

    public void jumpTo(int page) { jumpTo(page, false); }

    /**
     * withAnimation is ignored: the view jumps at once, where AndroidPdfViewer can animate the
     * move.
     */
    public void jumpTo(int page, boolean withAnimation) {
        if (pageWidths.length == 0) return;
        int p = Math.max(0, Math.min(page, pageWidths.length - 1));
        moveTo(offsetX, pageTop(p), false);
        showPage(p);
    }

    public void zoomTo(float scale) {
        float center = offsetY + getHeight() / 2f;
        float ratio = documentLength() == 0 ? 0 : center / documentLength();
        zoom = Math.max(DEFAULT_MIN_SCALE, Math.min(DEFAULT_MAX_SCALE, scale));
        bitmaps.evictAll();
        moveTo(offsetX, ratio * documentLength() - getHeight() / 2f, true);
    }

    public void resetZoom() { zoomTo(DEFAULT_MIN_SCALE); }

    private void moveTo(float x, float y, boolean followPage) {
        offsetX = Math.max(0, Math.min(x, pageWidthPx() - getWidth()));
        offsetY = Math.max(0, Math.min(y, maxOffsetY()));
        if (followPage) showPage(pageAt(offsetY + getHeight() / 2f));
        if (config != null && config.onPageScroll != null) config.onPageScroll.onPageScrolled(currentPage, getPositionOffset());
        invalidate();
    }

    private int pageAt(float y) {
        for (int i = 0; i < pageWidths.length; i++) {
            if (y < pageTop(i) + pageHeightPx(i) + spacingPx() / 2) return i;
        }
        return Math.max(0, pageWidths.length - 1);
    }

    private void showPage(int page) {
        if (page == currentPage && initiallyRendered) return;
        currentPage = page;
        if (config != null && config.onPageChange != null) config.onPageChange.onPageChanged(page, pageWidths.length);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmaps.evictAll();
        if (!recycled) jumpTo(currentPage);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return gestures.onTouchEvent(event) || super.onTouchEvent(event); }

    private Bitmap pageBitmap(int i) throws java.io.IOException {
        int width = Math.max(1, Math.round(pageWidthPx()));
        String key = i + "@" + width;
        Bitmap b = bitmaps.get(key);
        if (b == null) {
            // Pages are rendered on the main thread while drawing, unlike AndroidPdfViewer, which
            // renders them on a background thread.
            b = renderer.renderImage(i, width / pageWidths[i]);
            bitmaps.put(key, b);
        }
        return b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recycled || getWidth() == 0) return;
        for (int i = 0; i < pageWidths.length; i++) {
            float top = pageTop(i) - offsetY;
            float height = pageHeightPx(i);
            if (top + height < 0 || top > getHeight()) continue;
            canvas.save();
            canvas.translate(-offsetX, top);
            try {
                canvas.drawBitmap(pageBitmap(i), 0, 0, pagePaint);
            } catch (Throwable t) {
                canvas.drawColor(Color.WHITE);
            }
            if (config.onDrawAll != null) config.onDrawAll.onLayerDrawn(canvas, pageWidthPx(), height, i);
            canvas.restore();
        }
    }

    public void recycle() {
        recycled = true;
        bitmaps.evictAll();
        if (document != null) {
            try {
                document.close();
            } catch (java.io.IOException ignored) {
            }
        }
        document = null;
        renderer = null;
        pageWidths = new float[0];
        pageHeights = new float[0];
        currentPage = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    /** The settings of one load; load() opens the document. */
    public class Configurator {
        private final File file;
        private boolean swipe = true;
        private boolean doubletap = true;
        private int defaultPage;
        private int spacing;
        private boolean annotations;
        private OnLoadCompleteListener onLoad;
        private OnRenderListener onRender;
        private OnPageChangeListener onPageChange;
        private OnPageScrollListener onPageScroll;
        private OnDrawListener onDrawAll;
        private OnErrorListener onError;

        private Configurator(File file) { this.file = file; }

        public Configurator enableSwipe(boolean enable) { swipe = enable; return this; }
        /** Pages are stacked vertically here: horizontal swiping is not offered. */
        public Configurator swipeHorizontal(boolean horizontal) { return this; }
        public Configurator enableDoubletap(boolean enable) { doubletap = enable; return this; }
        public Configurator defaultPage(int page) { defaultPage = page; return this; }
        public Configurator spacing(int dp) { spacing = dp; return this; }
        /** Pages are fitted to the width. */
        public Configurator pageFitPolicy(FitPolicy policy) { return this; }
        /**
         * fitEachPage is ignored here; in AndroidPdfViewer it fits each page to the view on its
         * own rather than scaling all pages by the largest one.
         */
        public Configurator fitEachPage(boolean fit) { return this; }
        /**
         * The paint starts without antialiasing and this changes it at once, while
         * AndroidPdfViewer turns antialiasing on by default.
         */
        public Configurator enableAntialiasing(boolean enable) { pagePaint.setAntiAlias(enable); return this; }
        public Configurator enableAnnotationRendering(boolean enable) { annotations = enable; return this; }
        public Configurator onLoad(OnLoadCompleteListener l) { onLoad = l; return this; }
        public Configurator onRender(OnRenderListener l) { onRender = l; return this; }
        public Configurator onPageChange(OnPageChangeListener l) { onPageChange = l; return this; }
        public Configurator onPageScroll(OnPageScrollListener l) { onPageScroll = l; return this; }
        public Configurator onDrawAll(OnDrawListener l) { onDrawAll = l; return this; }
        public Configurator onError(OnErrorListener l) { onError = l; return this; }
        public void load() { PDFView.this.load(this); }
    }
}
