/*
 * Holds raw stage timestamps and counters captured during an engine's first screen, and derives
 * stage durations from them. Each duration getter treats a non-positive end timestamp as a stage
 * not yet reached, and yields 0.0 instead of a negative gap.
 */
package io.dcloud.uniapp.richtext

/**
 * 首屏性能指标。
 */
data class RichTextFirstScreenMetrics(
    val engineCreateStart: Double,
    val fontInitEnd: Double,
    val contextInitEnd: Double,
    val tilePoolInitEnd: Double,
    val htmlSetStart: Double,
    val htmlParseEnd: Double,
    val layoutEnd: Double,
    val firstRenderStart: Double,
    val firstRenderEnd: Double,
    val firstDrawEnd: Double,
    val firstRenderTileCount: Int,
    val slotCount: Int,
    val totalMemoryBytes: Long,
    val isZeroCopyMode: Boolean,
    val fontFromCache: Boolean,
    val isFirstRenderDone: Boolean,
    val isFirstDrawDone: Boolean,
) {
    /**
     * Example: engineCreateStart 100.0 and fontInitEnd 120.0 give 20.0, while fontInitEnd 0.0
     * gives 0.0.
     */
    val fontInitTime: Double get() = if (fontInitEnd > 0) fontInitEnd - engineCreateStart else 0.0
    val contextInitTime: Double get() = if (contextInitEnd > 0) contextInitEnd - fontInitEnd else 0.0
    val tilePoolInitTime: Double get() = if (tilePoolInitEnd > 0) tilePoolInitEnd - contextInitEnd else 0.0
    /**
     * Spans the font, context and tile pool stages, so when all three ends are set it equals their
     * three step times summed.
     */
    val initTotalTime: Double get() = if (tilePoolInitEnd > 0) tilePoolInitEnd - engineCreateStart else 0.0
    val htmlParseTime: Double get() = if (htmlParseEnd > 0) htmlParseEnd - htmlSetStart else 0.0
    val layoutTime: Double get() = if (layoutEnd > 0) layoutEnd - htmlParseEnd else 0.0
    val firstRenderTime: Double get() = if (firstRenderEnd > 0) firstRenderEnd - firstRenderStart else 0.0
    val timeToFirstRender: Double get() = if (firstRenderEnd > 0) firstRenderEnd - engineCreateStart else 0.0
    val timeToFirstDraw: Double get() = if (firstDrawEnd > 0) firstDrawEnd - engineCreateStart else 0.0
    /**
     * Unlike the other getters, this one also requires htmlSetStart to be positive.
     */
    val contentToRenderTime: Double
        get() = if (firstRenderEnd > 0 && htmlSetStart > 0) firstRenderEnd - htmlSetStart else 0.0
}
