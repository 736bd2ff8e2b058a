/*
 * Turns a TextLayoutImpl tree and its styles into Android text layouts. buildBoringLayout styles a
 * single paint and makes a one-line BoringLayout for simple text, returning null when the text or
 * style can't take that path. appendStyledText instead flattens the tree into one
 * SpannableStringBuilder: styles become spans, and allowed break points are marked with zero-width
 * spaces. buildStaticLayout lays that string out under white-space, max-lines and ellipsis rules
 * through buildLayout and buildLayoutWithMaxLines, and stripZeroWidthMarkers takes the markers
 * back out. basePaint is the template for every paint made here, and metricsCache keeps boring
 * metrics for plain short text.
 */
package io.dcloud.uniappxv;

import android.graphics.Paint;
import android.icu.lang.UScript;
import android.icu.text.BreakIterator;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.LruCache;

import io.dcloud.uniappxv.bridge.UniNativeMeasureMode;
import io.dcloud.uniappxv.runtime.UniCSSTextShadow;
import io.dcloud.uniappxv.runtime.UniElement;
import io.dcloud.uniappxv.runtime.UniPage;
import io.dcloud.uniappxv.runtime.UniTextElementImpl;
import io.dcloud.uniappxv.runtime.UniTextLayout;
import io.dcloud.uniappxv.utils.ThreadManager;
import io.dcloud.uniappxv.utils.TypefaceManager;
import io.dcloud.uniappxv.utils.ValueHelper;

import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public abstract class TextLayouts {

    /**
     * Shared anti-aliased template: createPaint and buildStaticLayout copy it with new
     * TextPaint(basePaint) and set their options on the copy, so the template itself is not
     * changed here.
     */
    public static final TextPaint basePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds up to 256 metric sets keyed by text, exact text size and rounded line height;
     * buildBoringLayout copies values in and out, so no layout is handed an entry object.
     */
    public static final LruCache<PlainBoringMetricsCacheKey, BoringLayout.Metrics> metricsCache = new LruCache<>(256);

    /**
     * Builds a fresh paint from basePaint with this layout's size, spacing and typeface. A
     * fontSize of 0 or less keeps the template's size, and -1 for style or weight means unset.
     */
    public static final TextPaint createPaint(TextLayoutImpl textLayout, UniPage uniPage) {
        TextPaint textPaint = new TextPaint(basePaint);
        float fontSize = textLayout.fontSizePx;
        if (fontSize > 0.0f) {
            textPaint.setTextSize(fontSize);
        }
        float letterSpacing = textLayout.letterSpacingPx;
        if (letterSpacing != 0.0f) {
            // Letter spacing is stored in pixels but the paint takes ems, so it is divided by the
            // size just set; e.g. 2px at 16px becomes 0.125.
            textPaint.setLetterSpacing(letterSpacing / textPaint.getTextSize());
        }
        int typefaceStyle = textLayout.fontStyle;
        int typefaceWeight = textLayout.fontWeight;
        String typefaceFamily = textLayout.fontFamily;
        UniPageImpl2 uniPageImpl = uniPage instanceof UniPageImpl2 ? (UniPageImpl2) uniPage : null;
        // Pages other than UniPageImpl2 get Integer.MIN_VALUE as the page id for the typeface
        // lookup.
        int pageId = uniPageImpl != null ? uniPageImpl.getPageId() : Integer.MIN_VALUE;
        if (typefaceStyle != -1 || typefaceWeight != -1 || typefaceFamily != null) {
            TypefaceManager typefaceManager = TypefaceManager.INSTANCE;
            typefaceManager.apply(textPaint, typefaceStyle, typefaceWeight, typefaceFamily, uniPage.getAppId(), pageId);
        }
        return textPaint;
    }

    /**
     * Tries the single-line BoringLayout path and returns null whenever the text or its style
     * can't use it. That happens with both a shadow and a decoration, with direction 1, with
     * wrapping text that has wordBreak 1, with non-boring text, or with wrapping text too wide for
     * one line. whiteSpace 1 and 2 mean no wrapping, which allows overflowing one-line output.
     */
    public static BoringLayout buildBoringLayout(TextLayoutImpl textLayout, int maxWidth, UniNativeMeasureMode measureMode, UniPage uniPage) {
        int whiteSpace = textLayout.whiteSpace;
        boolean wraps = whiteSpace != 1 && whiteSpace != 2;
        if ((textLayout.textShadow == null || textLayout.decorationLine == 0) && textLayout.direction != 1
                && (!wraps || textLayout.wordBreak != 1)) {
            TextPaint textPaint = createPaint(textLayout, uniPage);
            // The line height is rounded up to whole pixels; a negative line height stays negative
            // and skips the fitting below.
            int lineHeight = (int) (float) Math.ceil(textLayout.lineHeightPx);
            String text = textLayout.displayText;
            // only short, unstyled text gets a cache key
            PlainBoringMetricsCacheKey cacheKey;
            if (text == null || text.length() > 256 || textLayout.fontFamily != null || textLayout.fontStyle != -1
                    || textLayout.fontWeight != -1 || textLayout.letterSpacingPx != 0.0f
                    || textLayout.textShadow != null || textLayout.backgroundColor != 0
                    || textLayout.decorationLine != 0 || textPaint.getTypeface() != null
                    || textPaint.getTextScaleX() != 1.0f || textPaint.getTextSkewX() != 0.0f
                    || textPaint.isFakeBoldText() || textPaint.getLetterSpacing() != 0.0f) {
                cacheKey = null;
            } else {
                // floatToIntBits makes the size an exact key, so 16.0f and 16.01f never share an
                // entry.
                cacheKey = new PlainBoringMetricsCacheKey(text, Float.floatToIntBits(textPaint.getTextSize()), lineHeight);
            }
            // the cache is only used on the DOM thread
            LruCache<PlainBoringMetricsCacheKey, BoringLayout.Metrics> cache =
                    cacheKey != null && ThreadManager.INSTANCE.isDomThread() ? metricsCache : null;
            BoringLayout.Metrics metrics = null;
            if (cacheKey != null && cache != null) {
                BoringLayout.Metrics cached = cache.get(cacheKey);
                if (cached != null) {
                    // Cached metrics already have the line-height fitting applied, so a hit skips
                    // that step; copying keeps the entry separate from the object passed to
                    // BoringLayout.make.
                    metrics = new BoringLayout.Metrics();
                    metrics.width = cached.width;
                    metrics.ascent = cached.ascent;
                    metrics.descent = cached.descent;
                    metrics.top = cached.top;
                    metrics.bottom = cached.bottom;
                    metrics.leading = cached.leading;
                }
            }
            if (metrics == null) {
                // isBoring returns null for text it can't lay out as one simple line, which leads
                // to the final return null; nothing is cached in that case.
                metrics = BoringLayout.isBoring(textLayout.displayText, textPaint);
                if (metrics != null) {
                    // fit the metrics to the requested line height
                    if (lineHeight >= 0) {
                        int descent = metrics.descent;
                        // A line shorter than the descent keeps only a band from the baseline
                        // down; e.g. ascent -12, descent 4 and line height 3 give ascent 0 and
                        // descent 3.
                        if (lineHeight < descent) {
                            metrics.ascent = 0;
                            metrics.descent = lineHeight;
                            metrics.top = 0;
                            metrics.bottom = lineHeight;
                        } else {
                            int ascent = metrics.ascent;
                            int textHeight = descent - ascent;
                            // A line shorter than the glyph height is trimmed from the top and
                            // keeps the descent; ascent -12 and descent 4 (16 tall) with line
                            // height 10 give ascent -6.
                            if (lineHeight < textHeight) {
                                metrics.ascent = descent - lineHeight;
                                metrics.top = metrics.ascent;
                                metrics.bottom = descent;
                            } else {
                                // Extra space is split with the smaller half on top: line height
                                // 21 with 16-tall text gives extra 5, so ascent becomes -12 - 2 =
                                // -14 and descent 4 + 3 = 7.
                                int extra = lineHeight - textHeight;
                                metrics.ascent = ascent - extra / 2;
                                metrics.descent = descent + (int) (float) Math.ceil(extra / 2.0f);
                                metrics.top = metrics.ascent;
                                metrics.bottom = metrics.descent;
                            }
                        }
                    }
                    // The cache gets its own copy, separate from the metrics object used for the
                    // layout below.
                    if (cacheKey != null && cache != null) {
                        BoringLayout.Metrics copy = new BoringLayout.Metrics();
                        copy.width = metrics.width;
                        copy.ascent = metrics.ascent;
                        copy.descent = metrics.descent;
                        copy.top = metrics.top;
                        copy.bottom = metrics.bottom;
                        copy.leading = metrics.leading;
                        cache.put(cacheKey, copy);
                    }
                }
            }
            if (metrics != null) {
                int width = metrics.width;
                if (width > maxWidth && textLayout.textOverflow == 1 && textLayout.decorationLine != 0) {
                    return null;
                }
                // Wrapping text wider than maxWidth would need several lines, so it continues only
                // when maxLines is 1; otherwise the method falls through to null.
                if (width <= maxWidth || !wraps || textLayout.maxLines == 1) {
                    int color = textLayout.color;
                    // -16777216 is opaque black (0xFF000000), the paint's default color, so
                    // setting it is skipped.
                    if (color != -16777216) {
                        textPaint.setColor(color);
                    }
                    int textDecorationLine = textLayout.decorationLine;
                    // decorationLine 1 underlines and 3 strikes through; every other value adds no
                    // decoration.
                    if (textDecorationLine != 1) {
                        if (textDecorationLine == 3) {
                            textPaint.setStrikeThruText(true);
                        }
                    } else {
                        textPaint.setUnderlineText(true);
                    }
                    UniCSSTextShadow textShadow = textLayout.textShadow;
                    if (textShadow != null) {
                        ValueHelper valueHelper = ValueHelper.INSTANCE;
                        float radius = valueHelper.value2px(textShadow.getBlurRadius());
                        // Android removes the shadow layer for a radius of 0, so the smallest
                        // positive float is used to keep a sharp shadow.
                        if (radius == 0.0f) {
                            radius = Float.MIN_VALUE;
                        }
                        float dx = valueHelper.value2px(textShadow.getOffsetX());
                        float dy = valueHelper.value2px(textShadow.getOffsetY());
                        Integer shadowColor = textShadow.getColor();
                        // A null or Integer.MIN_VALUE shadow color falls back to the text color.
                        textPaint.setShadowLayer(radius, dx, dy,
                                (shadowColor == null || shadowColor.intValue() == Integer.MIN_VALUE)
                                        ? textLayout.color : shadowColor.intValue());
                    }
                    CharSequence displayText = textLayout.displayText;
                    int backgroundColor = textLayout.backgroundColor;
                    if (backgroundColor != 0) {
                        SpannableStringBuilder builder = new SpannableStringBuilder(textLayout.displayText);
                        displayText = builder;
                        // The background color is carried by a span over the whole text; flag 17
                        // is Spanned.SPAN_INCLUSIVE_EXCLUSIVE, used for every span in this class.
                        builder.setSpan(new BackgroundColorSpan(backgroundColor), 0, builder.length(), 17);
                    }
                    int layoutWidth;
                    // Measure mode ordinal 1 uses the full maxWidth. Ordinal 2 uses the text
                    // width, capped by maxWidth when wrapping and uncapped when not. Any other
                    // mode uses the text width, so width 120 with maxWidth 300 gives 300, 120 and
                    // 120.
                    switch (measureMode.ordinal()) {
                        case 1:
                            layoutWidth = maxWidth;
                            break;
                        case 2:
                            layoutWidth = wraps ? Math.min(maxWidth, width) : width;
                            break;
                        default:
                            layoutWidth = width;
                            break;
                    }
                    // Only non-wrapping or single-line text gets here when wider than maxWidth.
                    // With textOverflow 1 it is cut with an end ellipsis at maxWidth, otherwise it
                    // is drawn untruncated, and both keep normal alignment.
                    if (width > maxWidth) {
                        if (textLayout.textOverflow == 1) {
                            return BoringLayout.make(displayText, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
                                    1.0f, 0.0f, metrics, true, TextUtils.TruncateAt.END, maxWidth);
                        }
                        return BoringLayout.make(displayText, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
                                1.0f, 0.0f, metrics, true);
                    }
                    Layout.Alignment alignment;
                    int textAlign = textLayout.textAlign;
                    // Direction 1 never reaches this point, so textAlign maps straight to
                    // alignment: 1 is opposite, 2 is center, and anything else is normal.
                    if (textAlign == 1) {
                        alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    } else if (textAlign == 2) {
                        alignment = Layout.Alignment.ALIGN_CENTER;
                    } else {
                        alignment = Layout.Alignment.ALIGN_NORMAL;
                    }
                    return BoringLayout.make(displayText, textPaint, layoutWidth, alignment, 1.0f, 0.0f, metrics, true);
                }
            }
        }
        return null;
    }

    /**
     * Appends this layout's styled text to the builder and then recurses into its children, so a
     * tree of text layouts becomes one flat spanned string. hasSpans ends true when this node or
     * any descendant inserted break markers.
     */
    public static final void appendStyledText(SpannableStringBuilder spannableStringBuilder, TextLayoutImpl textLayout, UniPage uniPage) {
        int start = spannableStringBuilder.length();
        String text = textLayout.displayText;
        if (text == null) {
            text = "";
        }
        // It is reset first so that a value from an earlier build does not linger.
        textLayout.hasSpans = false;
        if (isBreakableText(textLayout)) {
            // With fewer than two chars there is no inner position for a marker.
            if (text.length() < 2) {
                spannableStringBuilder.append((CharSequence) text);
            } else {
                BreakIterator wordInstance = BreakIterator.getWordInstance(Locale.ROOT);
                wordInstance.setText(text);
                BreakIterator characterInstance = BreakIterator.getCharacterInstance(Locale.ROOT);
                characterInstance.setText(text);
                int first = characterInstance.first();
                boolean breakAll2 = false;
                int chunkStart = 0;
                // This walks grapheme clusters: canBreak tells whether the cluster ending at
                // second may take a marker, nextCanBreak covers the cluster from second to third,
                // and a marker goes between them only when both may.
                int second = characterInstance.next();
                if (second >= 0) {
                    boolean canBreak = canBreakBetween(text, wordInstance, first, second);
                    while (true) {
                        int third = characterInstance.next();
                        if (third < 0) {
                            break;
                        }
                        boolean nextCanBreak = canBreakBetween(text, wordInstance, second, third);
                        // For "abc" each letter passes, giving a, marker, b, marker, c; each
                        // marker carries a Placeholder span so stripZeroWidthMarkers can find it
                        // again.
                        if (canBreak && nextCanBreak) {
                            // a zero-width space marks a break opportunity between two word characters
                            spannableStringBuilder.append((CharSequence) text, chunkStart, second);
                            int placeholderIndex = spannableStringBuilder.length();
                            spannableStringBuilder.append("\u200b");
                            spannableStringBuilder.setSpan(new Placeholder(), placeholderIndex, placeholderIndex + 1, 17);
                            chunkStart = second;
                            breakAll2 = true;
                        }
                        canBreak = nextCanBreak;
                        second = third;
                    }
                    // The tail from the last marker to the end is appended; hasSpans is set only
                    // if a marker was added.
                    spannableStringBuilder.append((CharSequence) text, chunkStart, text.length());
                    if (breakAll2) {
                        textLayout.hasSpans = true;
                    }
                } else {
                    spannableStringBuilder.append((CharSequence) text);
                }
            }
        } else {
            spannableStringBuilder.append((CharSequence) text);
        }
        int end = spannableStringBuilder.length();
        // Style spans cover only this node's own appended range, markers included; an empty range
        // gets none, though the children still follow.
        if (start < end) {
            int color = textLayout.color;
            if (color != -16777216) {
                spannableStringBuilder.setSpan(new ForegroundColorSpan(color), start, end, 17);
            }
            int backgroundColor = textLayout.backgroundColor;
            if (backgroundColor != 0) {
                spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundColor), start, end, 17);
            }
            // The size is truncated to whole pixels, e.g. 15.7 becomes 15.
            int fontSize = (int) textLayout.fontSizePx;
            if (fontSize > 0) {
                spannableStringBuilder.setSpan(new AbsoluteSizeSpan(fontSize), start, end, 17);
            }
            float lineHeight = textLayout.lineHeightPx;
            // Zero is a valid line height here; only negative values skip the span.
            if (lineHeight >= 0.0f) {
                spannableStringBuilder.setSpan(new FixedLineHeightSpan(lineHeight), start, end, 17);
            }
            int typefaceStyle = textLayout.fontStyle;
            int typefaceWeight = textLayout.fontWeight;
            String typefaceFamily = textLayout.fontFamily;
            UniPageImpl2 uniPageImpl = uniPage instanceof UniPageImpl2 ? (UniPageImpl2) uniPage : null;
            int pageId = uniPageImpl != null ? uniPageImpl.getPageId() : Integer.MIN_VALUE;
            if (typefaceStyle != -1 || typefaceWeight != -1 || typefaceFamily != null) {
                spannableStringBuilder.setSpan(new TypefaceSpan(typefaceStyle, typefaceWeight, typefaceFamily, uniPage.getAppId(), pageId), start, end, 17);
            }
            float letterSpacing = textLayout.letterSpacingPx;
            if (letterSpacing != 0.0f) {
                spannableStringBuilder.setSpan(new LetterSpacingSpan(letterSpacing), start, end, 17);
            }
            int textDecorationLine = textLayout.decorationLine;
            if (textDecorationLine != 1) {
                if (textDecorationLine == 3) {
                    spannableStringBuilder.setSpan(new StrikethroughSpan(), start, end, 17);
                }
            } else {
                spannableStringBuilder.setSpan(new UnderlineSpan(), start, end, 17);
            }
            UniCSSTextShadow textShadow = textLayout.textShadow;
            if (textShadow != null) {
                ValueHelper valueHelper = ValueHelper.INSTANCE;
                float dx = (float) valueHelper.value2px(textShadow.getOffsetX());
                float dy = (float) valueHelper.value2px(textShadow.getOffsetY());
                float radius = (float) valueHelper.value2px(textShadow.getBlurRadius());
                if (radius == 0.0f) {
                    radius = Float.MIN_VALUE;
                }
                Integer color2 = textShadow.getColor();
                int shadowColor = (color2 == null || color2.intValue() == Integer.MIN_VALUE) ? textLayout.color : color2.intValue();
                // ShadowSpan takes the two offsets before the radius, in a different order from
                // setShadowLayer in buildBoringLayout.
                spannableStringBuilder.setSpan(new ShadowSpan(dx, dy, radius, Integer.valueOf(shadowColor)), start, end, 17);
            }
            UniPageImpl2 uniPageImpl2 = uniPage instanceof UniPageImpl2 ? (UniPageImpl2) uniPage : null;
            // The element is looked up by elementId in the page's registry and attached as a span
            // over this range; pages other than UniPageImpl2 get no such span.
            UniElement findElement = uniPageImpl2 != null ? ((ElementRegistry) uniPageImpl2.elementRegistry.getValue()).findElement(textLayout.elementId) : null;
            UniTextElementImpl textElement = findElement instanceof UniTextElementImpl ? (UniTextElementImpl) findElement : null;
            if (textElement != null) {
                spannableStringBuilder.setSpan(new TextElementHolder(textElement), start, end, 17);
            }
        }
        // Children are appended after this node's own text, so this node's spans don't reach them;
        // each child styles its own range.
        Iterable<UniTextLayout> iterable = textLayout.children;
        if (iterable == null) {
            iterable = CollectionsKt.emptyList();
        }
        for (UniTextLayout childLayout : iterable) {
            TextLayoutImpl child = childLayout instanceof TextLayoutImpl ? (TextLayoutImpl) childLayout : null;
            if (child != null) {
                appendStyledText(spannableStringBuilder, child, uniPage);
                if (child.hasSpans) {
                    textLayout.hasSpans = true;
                }
            }
        }
    }

    /**
     * Lays out already-styled text at most i pixels wide. The paint is a plain copy of basePaint,
     * so all styling comes from spans in charSequence. White-space and max-lines rules choose
     * between clipping and ellipsizing.
     */
    public static final StaticLayout buildStaticLayout(CharSequence charSequence, TextLayoutImpl textLayout, int i, UniNativeMeasureMode uniNativeMeasureMode) {
        StaticLayout staticLayout;
        TextPaint textPaint = new TextPaint(basePaint);
        if (uniNativeMeasureMode != UniNativeMeasureMode.Exactly) {
            // Unless the mode is Exactly, the width shrinks to the text's desired width rounded
            // up, e.g. maxWidth 300 and desired 120.3 give 121.
            int ceil = (int) ((float) Math.ceil(Layout.getDesiredWidth(charSequence, textPaint)));
            if (ceil < i) {
                i = ceil;
            }
        }
        int whiteSpace = textLayout.whiteSpace;
        // whiteSpace 1 and 2 keep the text to one line. With textOverflow 1 it is ellipsized;
        // otherwise only the first wrapped line's characters are laid out again.
        if (whiteSpace == 1 || whiteSpace == 2) {
            if (textLayout.textOverflow == 1) {
                staticLayout = buildLayoutWithMaxLines(charSequence, textLayout, textPaint, i, 1);
            } else {
                StaticLayout layout = buildLayout(charSequence, textLayout, textPaint, i);
                if (layout.getLineCount() > 1) {
                    staticLayout = buildLayout(charSequence.subSequence(0, layout.getLineEnd(0)), textLayout, textPaint, i);
                } else {
                    staticLayout = layout;
                }
            }
        } else {
            int i2 = textLayout.maxLines;
            if (i2 > 0) {
                if (textLayout.textOverflow == 1) {
                    staticLayout = buildLayoutWithMaxLines(charSequence, textLayout, textPaint, i, i2);
                } else {
                    StaticLayout layout2 = buildLayout(charSequence, textLayout, textPaint, i);
                    // More lines than maxLines are cut by laying out again up to the end of line
                    // maxLines - 1; e.g. maxLines 2 on a five-line layout keeps the text through
                    // getLineEnd(1).
                    if (layout2.getLineCount() > textLayout.maxLines) {
                        staticLayout = buildLayout(charSequence.subSequence(0, layout2.getLineEnd(textLayout.maxLines - 1)), textLayout, textPaint, i);
                    } else {
                        staticLayout = layout2;
                    }
                }
            } else {
                // A maxLines of 0 or less means no limit.
                staticLayout = buildLayout(charSequence, textLayout, textPaint, i);
            }
        }
        return staticLayout;
    }

    /**
     * Maps textAlign and direction to a StaticLayout alignment. With direction 0, textAlign 0 is
     * ALIGN_NORMAL and 1 is ALIGN_OPPOSITE, and any other direction swaps those two. 2 centers,
     * and any other value is ALIGN_NORMAL.
     */
    public static final StaticLayout buildLayout(CharSequence text, TextLayoutImpl textLayout, TextPaint paint, int width) {
        Layout.Alignment alignment;
        int textAlign = textLayout.textAlign;
        if (textAlign != 0) {
            if (textAlign != 1) {
                if (textAlign != 2) {
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                } else {
                    alignment = Layout.Alignment.ALIGN_CENTER;
                }
            } else if (textLayout.direction == 0) {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            } else {
                alignment = Layout.Alignment.ALIGN_NORMAL;
            }
        } else if (textLayout.direction == 0) {
            alignment = Layout.Alignment.ALIGN_NORMAL;
        } else {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        StaticLayout.Builder alignment2 = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setAlignment(alignment);
        // Direction 0 forces LTR resolution and any other value forces RTL, without looking at the
        // characters.
        TextDirectionHeuristic textDirectionHeuristic = textLayout.direction == 0 ? TextDirectionHeuristics.LTR : TextDirectionHeuristics.RTL;
        StaticLayout.Builder textDirection = alignment2.setTextDirection(textDirectionHeuristic);
        StaticLayout.Builder includePad = textDirection.setIncludePad(true);
        // textAlign 3 turns on inter-word justification (mode 1).
        if (textLayout.textAlign == 3) {
            includePad.setJustificationMode(1);
        }
        return includePad.build();
    }

    /**
     * Fits text into maxLines with an end ellipsis by trimming characters until the text plus "…"
     * lays out within the limit. Spans are kept because each candidate is built from a
     * SpannableStringBuilder copy.
     */
    public static final StaticLayout buildLayoutWithMaxLines(CharSequence text, TextLayoutImpl textLayout, TextPaint paint, int width, int maxLines) {
        StaticLayout base = buildLayout(text, textLayout, paint, width);
        if (base.getLineCount() <= maxLines) {
            return base;
        }
        int lastLineStart = base.getLineStart(maxLines - 1);
        CharSequence lastLineText = text.subSequence(lastLineStart, text.length());
        // TextUtils.ellipsize returns the tail as it fits in one line, its ellipsis included, so
        // its length gives a first guess for where the kept text ends; a last line starting at 40
        // with a 25-char result gives 65.
        int ellipsizedEnd = lastLineStart + TextUtils.ellipsize(lastLineText, paint, width, TextUtils.TruncateAt.END).length();
        int bestEnd = ellipsizedEnd;
        // shrink the kept text until the ellipsized result fits in maxLines
        while (lastLineStart < bestEnd) {
            // Each try lays out the whole candidate again, so each char trimmed costs one full
            // layout. If nothing fits, bestEnd stops at lastLineStart and the last line holds only
            // the ellipsis.
            CharSequence candidate = new SpannableStringBuilder(text).replace(bestEnd, text.length(), (CharSequence) "…");
            if (buildLayout(candidate, textLayout, paint, width).getLineCount() <= maxLines) {
                break;
            }
            bestEnd--;
        }
        CharSequence candidate2 = new SpannableStringBuilder(text).replace(bestEnd, text.length(), (CharSequence) "…");
        return buildLayout(candidate2, textLayout, paint, width);
    }

    /**
     * Recovers plain text from appendStyledText output by deleting only zero-width spaces that
     * carry a one-char Placeholder span, so zero-width spaces already in the source text stay.
     * Non-Spanned input, and input with no qualifying marker, come back unchanged as a String.
     */
    public static final String stripZeroWidthMarkers(CharSequence spanned) {
        Spanned spanned2 = spanned instanceof Spanned ? (Spanned) spanned : null;
        if (spanned2 == null) {
            return spanned.toString();
        }
        Placeholder[] allPlaceholders = spanned2.getSpans(0, spanned.length(), Placeholder.class);
        if (allPlaceholders.length == 0) {
            return spanned.toString();
        }
        int[] positions = new int[allPlaceholders.length];
        int count = 0;
        for (Placeholder placeholder : allPlaceholders) {
            int start = spanned2.getSpanStart(placeholder);
            // A span counts only if it still covers exactly one char and that char is a zero-width
            // space.
            if (spanned2.getSpanEnd(placeholder) == start + 1 && start >= 0 && start < spanned.length() && spanned.charAt(start) == '\u200b') {
                positions[count] = start;
                count++;
            }
        }
        if (count == 0) {
            return spanned.toString();
        }
        // Positions are sorted so deletion can run from the highest index down, keeping the lower
        // indices valid; markers at 1 and 3 in a, marker, b, marker, c are deleted 3 then 1,
        // leaving "abc".
        ArraysKt.sort(positions, 0, count);
        StringBuilder sb = new StringBuilder(spanned);
        for (int i = count - 1; i >= 0; i--) {
            sb.deleteCharAt(positions[i]);
        }
        return sb.toString();
    }

    /**
     * True only for wrapping white-space (not 1 or 2) combined with wordBreak 1, the case in which
     * appendStyledText inserts markers.
     */
    public static final boolean isBreakableText(TextLayoutImpl textLayoutImpl) {
        int i = textLayoutImpl.whiteSpace;
        if (i == 1 || i == 2 || textLayoutImpl.wordBreak != 1) {
            return false;
        }
        return true;
    }

    /**
     * Tells whether the cluster from start to end may take a marker. The word boundary after start
     * must not fall inside the cluster, that boundary's rule status must lie in [100, 500), and no
     * code point may belong to any of the five listed scripts. A boundary inside the cluster, or
     * any other status, gives false.
     */
    public static final boolean canBreakBetween(String text, BreakIterator iterator, int start, int end) {
        int next = iterator.following(start);
        int status = iterator.getRuleStatus();
        if (next >= end && 100 <= status && status < 500) {
            int index = start;
            while (index < end) {
                // codePointAt plus charCount steps over a surrogate pair as one character.
                int ch = text.codePointAt(index);
                if (UScript.hasScript(ch, 17) || UScript.hasScript(ch, 20) || UScript.hasScript(ch, 22) || UScript.hasScript(ch, 18) || UScript.hasScript(ch, 5)) {
                    return false;
                }
                index += Character.charCount(ch);
            }
            return true;
        }
        return false;
    }
}
