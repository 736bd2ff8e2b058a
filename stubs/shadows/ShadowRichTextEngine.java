// Stand-in for the native rich-text renderer (librichtext) behind io.dcloud.uniapp.richtext.RichTextEngine, as a
// Robolectric shadow. It is plain: it keeps the content and style it is given and lays the text out with Android's own
// Html and StaticLayout at the viewport width (content size, height callbacks); it rasterizes no tiles, selects
// nothing and loads no images.
package shadows;

import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import io.dcloud.uniapp.richtext.RichTextContentSize;
import io.dcloud.uniapp.richtext.RichTextEngine;
import io.dcloud.uniapp.richtext.RichTextHtmlUpdateInfo;
import io.dcloud.uniapp.richtext.RichTextSelectionCopyContent;
import io.dcloud.uniapp.richtext.RichTextSelectionUpdateResult;
import io.dcloud.uniapp.richtext.RichTextStyleConfig;
import io.dcloud.uniapp.richtext.RichTextViewportRect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Implements(RichTextEngine.class)
public class ShadowRichTextEngine {
    private static final AtomicLong handles = new AtomicLong();

    @RealObject private RichTextEngine engine;
    private RichTextStyleConfig style = new RichTextStyleConfig();
    private String html = "";
    private boolean markdown;
    private int viewportWidth;
    private int viewportHeight;
    private float scrollY;
    private float contentWidth;
    private float contentHeight;

    /**
     * The handle returned is just a counter; every other method here ignores its handle argument
     * and uses this shadow's own fields.
     */
    @Implementation
    public long nativeCreate(int renderModeValue, int width, int height, float devicePixelRatio, int tileHeight,
                             int bufferCount, int maxSlotCount, boolean disableSplitScreenRender,
                             boolean useDirectMutableTileBitmap, boolean shareDirectMutableTileBitmaps,
                             int optimizationFlags, boolean sparseTileRendering, int sparseLayoutWidth,
                             int sparseTileWidth, int sparseHorizontalBufferCount) {
        viewportWidth = width;
        viewportHeight = height;
        return handles.incrementAndGet();
    }

    @Implementation
    public void nativeSetHtmlContent(long handle, String html) {
        setContent(html, false);
    }

    @Implementation
    public void nativeSetHtmlContentFirstScreenPriority(long handle, String html, int firstScreenChars) {
        setContent(html, false);
    }

    @Implementation
    public void nativeSetMarkdownContent(long handle, String markdown) {
        setContent(markdown, true);
    }

    @Implementation
    public void nativeSetMarkdownContentFirstScreenPriority(long handle, String markdown, int firstScreenChars) {
        setContent(markdown, true);
    }

    @Implementation
    public void nativeSetStyleConfig(long handle, String[] fontFamilies, String[] monospaceFamilies, float baseFontSize,
                                     float lineHeight, boolean lineHeightIsMultiplier, boolean lineHeightOverride,
                                     boolean useBusinessHtmlDefaults, long defaultTextColor, long backgroundColor,
                                     long defaultLinkColor, long codeBackgroundColor, long preBackgroundColor,
                                     float padding, float paragraphSpacing, float listIndent, float codeFontSizeRatio,
                                     float prePadding, float preBorderRadius, String imageLoadFailedText,
                                     float imageAltFontSizeRatio, boolean showImageLoadingPlaceholder,
                                     long selectionColor, boolean followSystemTheme, boolean prefersDarkTheme,
                                     boolean algorithmicDarkeningAllowed) {
        style = new RichTextStyleConfig(fontFamilies, monospaceFamilies, baseFontSize, lineHeight,
                lineHeightIsMultiplier, lineHeightOverride, useBusinessHtmlDefaults, defaultTextColor, backgroundColor,
                defaultLinkColor, codeBackgroundColor, preBackgroundColor, padding, paragraphSpacing, listIndent,
                codeFontSizeRatio, prePadding, preBorderRadius, imageLoadFailedText, imageAltFontSizeRatio,
                showImageLoadingPlaceholder, selectionColor, followSystemTheme, prefersDarkTheme,
                algorithmicDarkeningAllowed);
        layout();
    }

    @Implementation
    public RichTextStyleConfig nativeGetStyleConfig(long handle) {
        return style;
    }

    @Implementation
    public void nativeSetViewportSize(long handle, int width, int height) {
        setViewport(width, height);
    }

    @Implementation
    public long nativeSetViewportSizeForView(long handle, int width, int height, int physicalWidth) {
        setViewport(width, height);
        // Always answers 0, whatever the width or physical width.
        return 0L;
    }

    @Implementation
    public int nativeSetScrollY(long handle, float scrollY) {
        // Scroll is clamped to 0..maxScrollY(); with content 300 high in a viewport 200 high, a
        // request of 500 stores 100.
        this.scrollY = Math.max(0f, Math.min(scrollY, maxScrollY()));
        return 0;
    }

    @Implementation
    public float nativeGetScrollY(long handle) {
        return scrollY;
    }

    /**
     * All tile-snapshot methods give an empty list, so no pixels are ever drawn.
     */
    @Implementation
    public List<?> nativeGetTileSnapshots(long handle) {
        return Collections.emptyList();
    }

    @Implementation
    public List<?> nativeGetTileSnapshotsForScrollY(long handle, float scrollY) {
        return Collections.emptyList();
    }

    @Implementation
    public List<?> nativeGetTileSnapshotsForViewport(long handle, float scrollY, int renderHeight, Object[] previousTiles) {
        return Collections.emptyList();
    }

    @Implementation
    public List<?> nativeGetTileSnapshots2D(long handle, float x, float y, float width, float height) {
        return Collections.emptyList();
    }

    @Implementation
    public List<?> nativeGetVisibleTileSnapshots2D(long handle, float x, float y, float width, float height) {
        return Collections.emptyList();
    }

    @Implementation
    public RichTextContentSize nativeGetContentSize2D(long handle) {
        return new RichTextContentSize(contentWidth, contentHeight);
    }

    @Implementation
    public RichTextViewportRect nativeGetViewportRect2D(long handle) {
        return new RichTextViewportRect(0f, scrollY, viewportWidth, viewportHeight);
    }

    /**
     * Fixed answers: resources always restore, the engine is always initialized and layout never
     * times out, because layout() runs synchronously.
     */
    @Implementation
    public boolean nativeRestoreRenderResources(long handle) {
        return true;
    }

    @Implementation
    public RichTextSelectionUpdateResult nativeUpdateSelection(long handle, float x, float y, int handleKind) {
        return new RichTextSelectionUpdateResult();
    }

    @Implementation
    public RichTextSelectionCopyContent nativeGetSelectionCopyContent(long handle) {
        return new RichTextSelectionCopyContent();
    }

    @Implementation
    public String nativeGetSelectedText(long handle) {
        // Selection does nothing: the results are empty objects and the selected text is an empty
        // string.
        return "";
    }

    @Implementation
    public List<?> nativeGetSelectionRects(long handle) {
        return Collections.emptyList();
    }

    @Implementation
    public float nativeContentHeight(long handle) {
        return contentHeight;
    }

    @Implementation
    public float nativeTotalHeight(long handle) {
        return contentHeight;
    }

    @Implementation
    public String nativeDumpLayoutSummary(long handle) {
        return "content " + contentWidth + "x" + contentHeight + " at width " + viewportWidth;
    }

    @Implementation
    public int nativeViewportWidth(long handle) {
        return viewportWidth;
    }

    @Implementation
    public int nativeViewportHeight(long handle) {
        return viewportHeight;
    }

    @Implementation
    public boolean nativeIsInitialized(long handle) {
        return true;
    }

    @Implementation
    public float nativeMaxScrollY(long handle) {
        return maxScrollY();
    }

    @Implementation
    public boolean nativeWaitForLayout(long handle, int timeoutMs) {
        return true;
    }

    @Implementation
    public static RichTextHtmlUpdateInfo nativeAnalyzeHtmlUpdate(String previousHtml, String html) {
        // Append is found by a plain prefix test. For example, "<p>a</p>" followed by
        // "<p>a</p><p>b</p>" gives kind 1 and 8 for both of the last two values; an empty previous
        // string always counts as replaced.
        boolean changed = !previousHtml.equals(html);
        boolean append = changed && !previousHtml.isEmpty() && html.startsWith(previousHtml);
        long suffix = append ? html.length() - previousHtml.length() : 0L;
        // kind: 0 unchanged, 1 appended to the end, 2 replaced
        return new RichTextHtmlUpdateInfo(changed, append, !changed ? 0 : append ? 1 : 2, append, false, false,
                append ? previousHtml.length() : 0L, suffix);
    }

    @Implementation
    public static long[] nativeSharedPixelBufferStats() {
        return new long[]{0L, 0L};
    }

    @Implementation
    public static String nativeGetActiveFont() {
        return "sans-serif";
    }

    @Implementation
    public static String[] nativeGetRegisteredFonts() {
        return new String[0];
    }

    private float maxScrollY() {
        return Math.max(0f, contentHeight - viewportHeight);
    }

    private void setContent(String content, boolean isMarkdown) {
        html = content;
        markdown = isMarkdown;
        layout();
    }

    private void setViewport(int width, int height) {
        viewportHeight = height;
        if (width != viewportWidth) {
            viewportWidth = width;
            layout();
        }
    }

    /** Lays the text out at the viewport width (logical px) and tells the engine when its height changed. */
    private void layout() {
        float padding = style.getPadding();
        int width = Math.max(1, (int) (viewportWidth - 2 * padding));
        // Markdown is laid out as raw text with no parsing. Trailing newlines from Html.fromHtml
        // are cut so that a closing paragraph adds no extra blank line.
        CharSequence text = markdown ? html : trimTrailingLines(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(style.getBaseFontSize());
        float spacingMult = style.getLineHeightIsMultiplier() ? style.getLineHeight() : 1f;
        // When lineHeight is not a multiplier, it is taken as an absolute line height: the font's
        // own spacing is subtracted and the remainder is added to each line.
        float spacingAdd = style.getLineHeightIsMultiplier() ? 0f : style.getLineHeight() - paint.getFontSpacing();
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(spacingAdd, spacingMult)
                .setIncludePad(false)
                .build();
        float lineWidth = 0f;
        for (int i = 0; i < layout.getLineCount(); i++) {
            lineWidth = Math.max(lineWidth, layout.getLineWidth(i));
        }
        float height = text.length() == 0 ? 0f : layout.getHeight() + 2 * padding;
        contentWidth = text.length() == 0 ? 0f : lineWidth + 2 * padding;
        // The engine's height callback runs only when the height actually changes, through its
        // private dispatch method called by reflection.
        if (height != contentHeight) {
            contentHeight = height;
            try {
                Method dispatch = RichTextEngine.class.getDeclaredMethod("dispatchHeightChangedFromNative", float.class);
                dispatch.setAccessible(true);
                dispatch.invoke(engine, height);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static CharSequence trimTrailingLines(Spanned text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') end--;
        return text.subSequence(0, end);
    }
}
