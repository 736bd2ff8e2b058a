/*
 * Holds the rich-text optimization options, which are either set in code or read from system
 * properties and then frozen. The first call to current() fixes the result, and configure throws
 * after that, so configure must run before any call to current(). Both public methods are
 * synchronized on the instance.
 */
package io.dcloud.uniapp.richtext

internal class RichTextAndroidOptimizationPolicyState(
    private val readProperty: (String) -> String?,
) {
    private var configured: RichTextAndroidOptimizationPolicy.Options? = null
    /**
     * frozen is set on the first successful call to current() and is never cleared.
     */
    private var frozen: RichTextAndroidOptimizationPolicy.Options? = null

    @Synchronized
    fun configure(options: RichTextAndroidOptimizationPolicy.Options) {
        check(frozen == null) { "RichText optimization policy is frozen; restart the process to change it" }
        configured = options
    }

    @Synchronized
    fun current(): RichTextAndroidOptimizationPolicy.Options {
        frozen?.let { return it }
        // Options passed to configure take precedence over system properties. If
        // fromSystemProperties throws, frozen stays null, and the next call reads the properties
        // again.
        val options = configured ?: fromSystemProperties()
        frozen = options
        return options
    }

    private fun fromSystemProperties(): RichTextAndroidOptimizationPolicy.Options {
        // The master switch supplies the default for the four optimization flags, while
        // forceCopySnapshots defaults to false on its own. Example: optimizations=false together
        // with sharedCpuBuffers=true enables only sharedCpuBuffers.
        val optimizations =
            booleanProperty("io.dcloud.uniapp.richtext.optimizations", default = true)

        return RichTextAndroidOptimizationPolicy.Options(
            attachedOffscreenReclaim =
                booleanProperty(
                    "io.dcloud.uniapp.richtext.optimizations.attachedOffscreenReclaim",
                    optimizations,
                ),
            sharedCpuBuffers =
                booleanProperty(
                    "io.dcloud.uniapp.richtext.optimizations.sharedCpuBuffers",
                    optimizations,
                ),
            clippedRasterViewport =
                booleanProperty(
                    "io.dcloud.uniapp.richtext.optimizations.clippedRasterViewport",
                    optimizations,
                ),
            directionalPrefetch =
                booleanProperty(
                    "io.dcloud.uniapp.richtext.optimizations.directionalPrefetch",
                    optimizations,
                ),
            forceCopySnapshots =
                booleanProperty(
                    "io.dcloud.uniapp.richtext.forceCopySnapshots",
                    default = false,
                ),
        )
    }

    private fun booleanProperty(
        key: String,
        default: Boolean,
    ): Boolean =
        when (val raw = readProperty(key)?.trim()) {
            // The value is trimmed but matched case-sensitively, so "True" throws. A missing or
            // blank value falls back to the default.
            null, "" -> default
            "true" -> true
            "false" -> false
            else -> throw IllegalArgumentException("$key must be true or false, was '$raw'")
        }
}
