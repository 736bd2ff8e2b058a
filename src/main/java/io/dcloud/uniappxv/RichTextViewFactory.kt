/*
 * Builds a RichTextViewBridge by loading the native richtext library and then resolving
 * RichTextView, its style-config accessors and optional members through reflection. The
 * constructor, the config getter and setter, setHtml and every componentN getter are required. If
 * any of them is missing, the call throws inside runCatching, the deepest
 * InvocationTargetException cause is logged, and null is returned. The engine and
 * selectionGestureActive fields, analyzeHtmlUpdate, isStreamingAppendHtml and copy are optional
 * and become null when absent.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import io.dcloud.uniappxv.utils.UniLog
import java.lang.reflect.InvocationTargetException

internal object RichTextViewFactory {
    fun createRichTextView(context: Context): RichTextViewBridge? {
        return runCatching {
            // Inside the inline runCatching lambda this return leaves createRichTextView itself,
            // so the failure log is skipped because loadRichTextLibrary has already logged.
            if (!loadRichTextLibrary()) {
                return null
            }

            val viewClass = Class.forName("io.dcloud.uniapp.richtext.RichTextView")
            val view = viewClass.getConstructor(Context::class.java).newInstance(context) as View
            val configClass = Class.forName("io.dcloud.uniapp.richtext.RichTextStyleConfig")
            val getConfig = viewClass.getMethod("getRichTextStyleConfig")
            val setConfig = viewClass.getMethod("setRichTextStyleConfig", configClass)
            // Takes the first public copy that returns the config type and has at least 24
            // parameters, or null if none matches.
            val copyMethod = configClass.methods
                .firstOrNull { method ->
                    method.name == "copy" &&
                        method.returnType == configClass &&
                        method.parameterTypes.size >= 24
                }
                ?.apply {
                    isAccessible = true
                }
            // Builds one componentN getter per copy parameter in order, so 25 parameters give
            // component1 through component25.
            val copyComponents = copyMethod
                ?.parameterTypes
                ?.indices
                ?.map { componentIndex ->
                    configClass
                        .getMethod("component${componentIndex + 1}")
                        .apply {
                            isAccessible = true
                        }
                }
                ?.toTypedArray()
            // This is 0 when no copy matched, which forces hasUseBusinessHtmlDefaults to false.
            val copyParameterCount = copyMethod?.parameterTypes?.size ?: 0
            // Only a copy() with more than 24 parameters is checked for the useBusinessHtmlDefaults getter
            val hasUseBusinessHtmlDefaults = copyParameterCount > 24 &&
                runCatching { configClass.getMethod("getUseBusinessHtmlDefaults") }.isSuccess
            // Private fields are reached through getDeclaredField with isAccessible set, and a
            // missing field gives null rather than failure.
            val engineField = runCatching {
                viewClass.getDeclaredField("engine").apply {
                    isAccessible = true
                }
            }.getOrNull()
            val selectionGestureActiveField = runCatching {
                viewClass.getDeclaredField("selectionGestureActive").apply {
                    isAccessible = true
                }
            }.getOrNull()
            val setHtmlMethod = viewClass.getMethod("setHtml", String::class.java)
            val analyzeHtmlUpdateMethod = runCatching {
                viewClass.getMethod("analyzeHtmlUpdate", String::class.java, String::class.java)
            }.getOrNull()
            val isStreamingAppendHtmlMethod = runCatching {
                viewClass.getMethod("isStreamingAppendHtml", String::class.java, String::class.java)
            }.getOrNull()

            // Bridge parameter names differ from the members they get: getConfig becomes
            // factoryMethod, copyMethod becomes buildMethod, and analyzeHtmlUpdate becomes
            // recycleMethod.
            RichTextViewBridge(
                view = view,
                viewClass = viewClass,
                factoryMethod = getConfig,
                attachMethod = setConfig,
                buildMethod = copyMethod,
                parameterGetters = copyComponents,
                legacyLayout = hasUseBusinessHtmlDefaults,
                cachedField = engineField,
                booleanField = selectionGestureActiveField,
                setHtmlMethod = setHtmlMethod,
                recycleMethod = analyzeHtmlUpdateMethod,
                pauseMethod = isStreamingAppendHtmlMethod
            )
        }.onFailure { throwable ->
            UniLog.e(
                "UniRichText",
                "Create RichTextView failed; check richtext-release.aar is packaged",
                generateSequence(throwable) { (it as? InvocationTargetException)?.targetException }.last()
            )
        }.getOrNull()
    }

    /**
     * Returns true only when System.loadLibrary succeeds, and any throwable, such as
     * UnsatisfiedLinkError, is logged and gives false.
     */
    fun loadRichTextLibrary(): Boolean {
        return runCatching {
            System.loadLibrary("richtext")
        }.onFailure { throwable ->
            UniLog.e(
                "UniRichText",
                "Load librichtext.so failed; check richtext-release.aar contains the current ABI",
                generateSequence(throwable) { (it as? InvocationTargetException)?.targetException }.last()
            )
        }.isSuccess
    }
}
