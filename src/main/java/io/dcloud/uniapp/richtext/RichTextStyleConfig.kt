package io.dcloud.uniapp.richtext

/**
 * 样式配置；字段顺序即 native 侧 nativeSetStyleConfig 的参数顺序。颜色均为 0xAARRGGBB。
 */
data class RichTextStyleConfig(
    val fontFamilies: Array<String> = arrayOf("sans-serif"),
    val monospaceFamilies: Array<String> = arrayOf("monospace"),
    val baseFontSize: Float = 16f,
    val lineHeight: Float = 1.5f,
    val lineHeightIsMultiplier: Boolean = true,
    val lineHeightOverride: Boolean = false,
    val useBusinessHtmlDefaults: Boolean = false,
    val defaultTextColor: Long = 0xFF000000L,
    val backgroundColor: Long = 0L,
    val defaultLinkColor: Long = 0xFF266BD8L,
    val codeBackgroundColor: Long = 0xFFF0F0F0L,
    val preBackgroundColor: Long = 0xFFF5F5F5L,
    val padding: Float = 0f,
    val paragraphSpacing: Float = 8f,
    val listIndent: Float = 24f,
    val codeFontSizeRatio: Float = 0.875f,
    val prePadding: Float = 12f,
    val preBorderRadius: Float = 4f,
    val imageLoadFailedText: String = "图片加载失败",
    val imageAltFontSizeRatio: Float = 0.875f,
    val showImageLoadingPlaceholder: Boolean = true,
    val selectionColor: Long = 0x6633B5E5L,
    val followSystemTheme: Boolean = true,
    val prefersDarkTheme: Boolean = false,
    val algorithmicDarkeningAllowed: Boolean = false,
)
