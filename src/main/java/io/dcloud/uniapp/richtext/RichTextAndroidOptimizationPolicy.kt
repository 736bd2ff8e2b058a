/*
 * Packs the Android rich text optimisation switches into a bit mask for native code. Options turns
 * all four optimisations on by default. nativeFlags puts them in bits 0 to 3, so the defaults give
 * 15 and switching one off clears its bit; for example, no directional prefetch gives 7.
 * forceCopySnapshots is not part of the mask. current() returns the options held by state.
 */
package io.dcloud.uniapp.richtext

/**
 * Android 侧优化开关；首次读取后冻结，native 侧按 [Options.nativeFlags] 的位读取。
 */
object RichTextAndroidOptimizationPolicy {
    private const val FLAG_ATTACHED_OFFSCREEN_RECLAIM = 1
    private const val FLAG_SHARED_CPU_BUFFERS = 1 shl 1
    private const val FLAG_CLIPPED_RASTER_VIEWPORT = 1 shl 2
    private const val FLAG_DIRECTIONAL_PREFETCH = 1 shl 3

    data class Options(
        val attachedOffscreenReclaim: Boolean = true,
        val sharedCpuBuffers: Boolean = true,
        val clippedRasterViewport: Boolean = true,
        val directionalPrefetch: Boolean = true,
        val forceCopySnapshots: Boolean = false,
    ) {
        fun nativeFlags(): Int =
            (if (attachedOffscreenReclaim) FLAG_ATTACHED_OFFSCREEN_RECLAIM else 0) or
                (if (sharedCpuBuffers) FLAG_SHARED_CPU_BUFFERS else 0) or
                (if (clippedRasterViewport) FLAG_CLIPPED_RASTER_VIEWPORT else 0) or
                (if (directionalPrefetch) FLAG_DIRECTIONAL_PREFETCH else 0)
    }

    private val state = RichTextAndroidOptimizationPolicyState(::readAndroidSystemProperty)

    fun current(): Options = state.current()
}
