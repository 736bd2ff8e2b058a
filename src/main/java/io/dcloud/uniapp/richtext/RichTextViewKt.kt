/*
 * Shared helpers and constants for the rich text view. They read theme attributes and Android
 * system properties, swap default colors for dark ones when a style config prefers a dark theme,
 * compare and copy style configs that hold arrays, and do small ARGB math for selection handles.
 * Colors travel as Long values holding an unsigned 32-bit ARGB pattern, so each Int color read
 * from Android is masked with 0xFFFFFFFF before use.
 */
@file:JvmName("RichTextViewKt")

package io.dcloud.uniapp.richtext

import android.content.Context
import android.content.res.TypedArray

import java.util.Arrays

/**
 * Taken from a freshly built default config, so it follows whatever default RichTextStyleConfig
 * declares.
 */
internal val builtInImageLoadFailedText = RichTextStyleConfig().imageLoadFailedText

private const val DEFAULT_TEXT_COLOR = 0xFF000000L
private const val DARK_TEXT_COLOR = 0xFFEDEDEDL
private const val DARK_BACKGROUND_COLOR = 0xFF121212L
private const val DEFAULT_LINK_COLOR = 0xFF266BD8L
private const val DARK_LINK_COLOR = 0xFF8AB4F8L
private const val DEFAULT_SELECTION_COLOR = 0x6633B5E5L
private const val DARK_SELECTION_COLOR = 0x668AB4F8L
private const val DARK_SELECTION_HANDLE_COLOR = 0xFF8AB4F8L
private const val DEFAULT_CODE_BACKGROUND_COLOR = 0xFFF0F0F0L
private const val DARK_CODE_BACKGROUND_COLOR = 0xFF1E1E1EL
private const val DEFAULT_PRE_BACKGROUND_COLOR = 0xFFF5F5F5L
private const val DARK_PRE_BACKGROUND_COLOR = 0xFF242424L
const val LOG_TAG = "RichTextView"
const val CLIP_LABEL = "RichText"
const val MAX_ENGINE_CREATE_RETRY_COUNT = 3
const val ENGINE_CREATE_SLOW_RETRY_DELAY_MS = 1000L
private const val SLOW_DETACH_OPERATION_MS = 16L
private const val SLOW_ENGINE_RELEASE_MS = 250L
const val IMAGE_REQUEST_VISIBILITY_VISIBLE = 1
const val IMAGE_BATCH_FLUSH_DELAY_MS = 32L
const val INCOMPLETE_TILE_FRAME_LOG_INTERVAL_MS = 1000L
private const val SELECTION_AUTO_SCROLL_FRAME_MS = 16L
private const val SELECTION_SCROLL_SETTLE_DELAY_MS = 120L
const val RECYCLE_RESUME_RETRY_INITIAL_DELAY_MS = 16L
const val RECYCLE_RESUME_RETRY_MAX_DELAY_MS = 256L
private const val RECYCLE_TRACE_PROPERTY = "debug.uniapp.richtext.recycle_trace"
private const val RECYCLE_TRACE_PROPERTY_CHECK_INTERVAL_MS = 500L
private const val VISIBLE_RESUME_ON_DRAW_PROPERTY =
    "debug.uniapp.richtext.visible_resume_on_draw"
private const val RASTER_PHASE_STABLE_FRAMES = 2
private const val RASTER_PHASE_EPSILON = 0.001f
private const val HTML_UPDATE_KIND_TAIL_INSERTION = 2
const val WEBVIEW_SELECTION_HANDLE_MIN_TOUCH_SIZE_DP = 40f
const val WEBVIEW_SELECTION_HANDLE_FALLBACK_WIDTH_DP = 44f
const val WEBVIEW_SELECTION_HANDLE_FALLBACK_HEIGHT_DP = 22f
const val WEBVIEW_SELECTION_START_HANDLE_HOTSPOT_RATIO = 0.75f
const val WEBVIEW_SELECTION_END_HANDLE_HOTSPOT_RATIO = 0.25f
private const val SELECTION_HANDLE_OUTLINE_WIDTH_DP = 1f
private const val SELECTION_HANDLE_OUTLINE_ALPHA = 102
private const val WEBVIEW_DEFAULT_SELECTION_ACCENT_COLOR = 0xFF33B5E5L
private const val SELECTION_HANDLE_LIGHT_LUMA_THRESHOLD = 0.5
private const val SELECTION_HANDLE_OUTLINE_LIGHT_COLOR = 0xFFFFFFFF.toInt()
private const val SELECTION_HANDLE_OUTLINE_DARK_COLOR = 0xFF000000.toInt()
const val HOST_WIDTH_LAYOUT_VIEWPORT_HEIGHT_PX = 1

internal val WEBVIEW_SELECTION_HANDLE_ATTRS = intArrayOf(
    android.R.attr.textSelectHandleLeft,
    android.R.attr.textSelectHandleRight
)

internal val SELECTION_MENU_SHOW_AS_PRIMARY_ACTION = 6

/**
 * Reads a system property by reflection on the hidden android.os.SystemProperties.get(key,
 * default). A missing class or method, a failed call or a non-String result all give an empty
 * string instead of throwing.
 */
internal fun readAndroidSystemProperty(key: String): String =
    runCatching {
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val getMethod = systemPropertiesClass.getMethod(
            "get",
            String::class.java,
            String::class.java
        )
        getMethod.invoke(null, key, "") as? String ?: ""
    }.getOrDefault("")

/**
 * Converts a dimension attribute from pixels to density-independent units, e.g. 48px at density
 * 2.0 gives 24. An unset attribute returns the fallback as is, without dividing.
 */
internal fun TypedArray.readLogicalDimension(
    index: Int,
    fallback: Float,
    density: Float
): Float {
    return if (hasValue(index)) {
        getDimension(index, 0f) / density
    } else {
        fallback
    }
}

/**
 * getColor returns a signed Int, so masking yields the unsigned ARGB Long, e.g. -16777216 becomes
 * 0xFF000000. The fallback is used only when the attribute is absent.
 */
internal fun TypedArray.readColorLong(index: Int, fallback: Long): Long {
    return if (hasValue(index)) {
        getColor(index, fallback.toInt()).toLong() and 0xFFFFFFFFL
    } else {
        fallback
    }
}

/**
 * Turns a dark-theme preference into concrete colors. Each color still at its light default, or a
 * background of 0, is replaced by its dark counterpart, while explicitly set colors are kept.
 * Every test reads the original config, and each step copies the previous result.
 */
internal fun resolveThemeStyleConfig(config: RichTextStyleConfig): RichTextStyleConfig {
    val useDarkTheme = config.prefersDarkTheme
    // The result always has prefersDarkTheme cleared, so passing it through this function again
    // leaves it unchanged.
    val normalizedConfig = config.copy(prefersDarkTheme = false)
    if (!useDarkTheme) {
        return normalizedConfig
    }
    val darkAwareConfig = if (config.defaultTextColor == DEFAULT_TEXT_COLOR) {
        normalizedConfig.copy(defaultTextColor = DARK_TEXT_COLOR)
    } else {
        normalizedConfig
    }
    val darkBackgroundAwareConfig = if (config.backgroundColor == 0L) {
        darkAwareConfig.copy(backgroundColor = DARK_BACKGROUND_COLOR)
    } else {
        darkAwareConfig
    }
    val darkLinkAwareConfig = if (config.defaultLinkColor == DEFAULT_LINK_COLOR) {
        darkBackgroundAwareConfig.copy(defaultLinkColor = DARK_LINK_COLOR)
    } else {
        darkBackgroundAwareConfig
    }
    val darkCodeBackgroundConfig = if (config.codeBackgroundColor == DEFAULT_CODE_BACKGROUND_COLOR) {
        darkLinkAwareConfig.copy(codeBackgroundColor = DARK_CODE_BACKGROUND_COLOR)
    } else {
        darkLinkAwareConfig
    }
    val darkPreBackgroundConfig = if (config.preBackgroundColor == DEFAULT_PRE_BACKGROUND_COLOR) {
        darkCodeBackgroundConfig.copy(preBackgroundColor = DARK_PRE_BACKGROUND_COLOR)
    } else {
        darkCodeBackgroundConfig
    }
    return if (config.selectionColor == DEFAULT_SELECTION_COLOR) {
        darkPreBackgroundConfig.copy(selectionColor = DARK_SELECTION_COLOR)
    } else {
        darkPreBackgroundConfig
    }
}

/**
 * Data class equality compares array properties by reference. So the arrays are first compared by
 * content, then second's arrays are copied into first, and the final == depends only on the other
 * fields.
 */
internal fun styleConfigsEqual(
    first: RichTextStyleConfig,
    second: RichTextStyleConfig
): Boolean = Arrays.equals(first.fontFamilies, second.fontFamilies) &&
    Arrays.equals(first.monospaceFamilies, second.monospaceFamilies) &&
    first.copy(
        fontFamilies = second.fontFamilies,
        monospaceFamilies = second.monospaceFamilies
    ) == second

/**
 * Gives the copy its own font family arrays, so later writes into the original's arrays do not
 * reach the copy.
 */
internal fun RichTextStyleConfig.deepCopy(): RichTextStyleConfig = copy(
    fontFamilies = fontFamilies.copyOf(),
    monospaceFamilies = monospaceFamilies.copyOf()
)

/**
 * Reads the theme's colorAccent, falling back to the default selection accent. The TypedArray is
 * recycled in finally even if getColor throws.
 */
internal fun resolveThemeAccentColor(context: Context): Long {
    val typedArray = context.obtainStyledAttributes(
        intArrayOf(android.R.attr.colorAccent)
    )
    return try {
        typedArray.getColor(
            0,
            WEBVIEW_DEFAULT_SELECTION_ACCENT_COLOR.toInt()
        ).toLong() and 0xFFFFFFFFL
    } finally {
        typedArray.recycle()
    }
}

/**
 * Only the default accent is swapped for the dark handle color, and only when the config prefers
 * dark. Any other accent is returned masked to 32 bits.
 */
internal fun resolveSelectionHandleColor(
    config: RichTextStyleConfig,
    color: Long
): Long {
    val normalizedAccentColor = color and 0xFFFFFFFFL
    return if (config.prefersDarkTheme &&
        normalizedAccentColor == WEBVIEW_DEFAULT_SELECTION_ACCENT_COLOR
    ) {
        DARK_SELECTION_HANDLE_COLOR
    } else {
        normalizedAccentColor
    }
}

/**
 * Weighted brightness in 0..1 from red, green and blue, ignoring alpha; e.g. white gives 1.0 and
 * pure red gives 0.299.
 */
internal fun perceivedLuma(color: Long): Double {
    val red = colorRed(color)
    val green = colorGreen(color)
    val blue = colorBlue(color)
    return (0.299 * red + 0.587 * green + 0.114 * blue) / 255.0
}

private fun colorBlue(color: Long): Int = (color and 0xFF).toInt()

private fun colorGreen(color: Long): Int = ((color ushr 8) and 0xFF).toInt()

private fun colorRed(color: Long): Int = ((color ushr 16) and 0xFF).toInt()

/**
 * Keeps the RGB channels and forces alpha to 0xFF, e.g. 0x6633B5E5 becomes 0xFF33B5E5.
 */
internal fun opaqueSelectionColor(color: Long): Long =
    (color and 0x00FFFFFF) or 0xFF000000L
