/*
 * Implements the rich-text-native element by creating a RichTextView and turning its image, link,
 * selection and content-height callbacks into element events and height updates. Styles set before
 * the view exists are buffered in pendingStyles and replayed once createNativeView runs. Selection
 * commands are sent to the native engine's view by reflection. A theme listener is registered with
 * CallbackRegistry and its id is kept in pendingTaskId, so re-registration and destroy can remove
 * it.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.net.Uri
import android.view.View
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.RichTextSelectionCopyContent
import io.dcloud.uniappxv.runtime.RichTextSelectionRect
import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeView
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeViewOnClickEvent
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeViewOnClickEventDetail
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeViewOnSelectionChangeEvent
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeViewOnSelectionChangeEventDetail
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * uni-app 内置 rich-text-native 元素实现，负责桥接 RichTextView 与原生组件能力。
 */
class RichTextNativeView(nodeId: Int, val page: UniPageImpl2) : NativeNodeBase(nodeId, page), UniNativeRichTextNativeView {
    /**
     * Null until createNativeView and again after destroy; every public method checks for null and
     * does nothing without a view.
     */
    private var richTextView: RichTextView? = null
    /**
     * The Int.MIN_VALUE start lets the first report through, because reported values are clamped
     * to at least 0.
     */
    private var lastWidthDip = Int.MIN_VALUE
    /**
     * Id returned by CallbackRegistry.register for the theme listener, or null when nothing is
     * registered.
     */
    private var pendingTaskId: Int? = null
    /**
     * Buffer from style key to value while no view exists. A later value for the same key
     * overwrites the earlier one, and key 72 holds an already parsed value.
     */
    private val pendingStyles = mutableMapOf<Int, Any?>()

    override fun createNativeView(context: Context) {
        val view = RichTextView(context).apply {
            setRecyclingStateProvider(IsRecyclingFunction(page))
            setImageLoader(FrescoImageLoader(context) { uri -> resolveImageUrl(uri) })
            setOnImageClickListener { dispatchImageClick(it) }
            setOnLinkClickListener { dispatchLinkClick(it) }
            setOnContentLayoutHeightChangedListener(ContentHeightReporter(this@RichTextNativeView))
            setOnSelectionChangeListener { selected -> dispatchSelectionChange(selected) }
        }
        richTextView = view
        // Replayed in insertion order. Keys other than 65, 68, 69, 72 and 75 are ignored.
        pendingStyles.forEach { (key, value) ->
            when (key) {
                65 -> view.setRichTextBackgroundColor(value)
                68 -> view.setFontFamily(value)
                69 -> view.setFontSize(value)
                72 -> view.setLineHeight(value)
                75 -> view.setDefaultTextColor(value)
            }
        }
        // Emptied after replay; from here on setStyleAny writes straight to the view.
        pendingStyles.clear()
        view.selectionOptions = RichTextThemeConfig()
        // System theme following is turned off so that dark mode comes only from applyThemeMode.
        view.nativeEngine?.let { engine ->
            engine.updateOptions(followSystemTheme = false, algorithmicDarkeningAllowed = true)
        }
        // Runs after richTextView is assigned, because applyThemeMode reads it on the UI thread.
        observeAppTheme()
    }

    override fun getHostView(): NativeViewHost? {
        return richTextView
    }

    override fun getAndroidView(): View? {
        return richTextView
    }

    override fun html(html: String) {
        richTextView?.apply {
            richText = html
            // Scrollable only when the marker text appears anywhere in the html.
            scrollable = html.contains("--uni-auto-content-width:1")
            updateTextIndent()
            if (layoutSize != null && html.isNotEmpty() && !hasLoadedContent) {
                relayoutContent()
            }
            pendingHtml = null
            // A queued refreshTextRunnable is removed so it cannot run after this newer content.
            if (refreshScheduled) {
                refreshScheduled = false
                removeCallbacks(refreshTextRunnable)
            }
            // While recycled, the html is stored for resume and neither updateRichText nor the
            // layout request runs.
            if (recycled) {
                pendingText = html
                resumeTextPending = true
                return
            }
            updateRichText(html)
            // A zero, negative or missing width skips the content-layout request.
            val width = layoutSize?.width?.takeIf { it > 0 }
            if (width != null) {
                nativeEngine?.let { engine ->
                    ReflectionUtils.invokeMethod(engine.viewClass, engine.view, "requestContentLayout", Int::class.java, width)
                }
            }
        }
    }

    override fun disableSplitScreenRender(disabled: Boolean) {
        val view = richTextView ?: return
        // No-op when the flag already matches, so the engine is only called on a change.
        if (view.forceLayoutFlag == disabled) return
        view.forceLayoutFlag = disabled
        view.nativeEngine?.setSplitScreenRenderDisabled(disabled)
    }

    /**
     * The theme listener is removed before super.destroy, and the view is dropped last so that
     * later calls do nothing.
     */
    override fun destroy() {
        pendingTaskId?.let { CallbackRegistry.unregister(it, CallbackRegistry.themeListenersByName) }
        pendingTaskId = null
        super.destroy()
        richTextView = null
    }

    /**
     * Only key 65 also forwards to super; keys 68, 69, 72 and 75 are handled here alone, and any
     * other key goes only to super.
     */
    override fun setStyleAny(key: Int, value: Any?) {
        when (key) {
            65 ->  {
                // 背景色
                val view = richTextView
                if (view == null) {
                    pendingStyles[key] = value
                } else {
                    view.setRichTextBackgroundColor(value)
                }
                super.setStyleAny(key, value)
            }
            72 -> {
                val view = richTextView
                if (view == null) {
                    // Parsed before buffering, so an unparseable line height is dropped and
                    // getStyleAny returns the parsed form.
                    val lineHeightValue = CssValues.parseCssValue(value) ?: return
                    pendingStyles[key] = lineHeightValue
                } else if (!view.setLineHeight(value)) return
            }
            75 -> {
                val view = richTextView
                if (view == null) {
                    pendingStyles[key] = value
                } else {
                    view.setDefaultTextColor(value)
                }
            }
            68 -> {
                val view = richTextView
                if (view == null) {
                    pendingStyles[key] = value
                } else {
                    view.setFontFamily(value)
                }
            }
            69 -> {
                val view = richTextView
                if (view == null) {
                    pendingStyles[key] = value
                } else {
                    view.setFontSize(value)
                }
            }
            else -> super.setStyleAny(key, value)
        }
    }

    override fun getStyleAny(key: Int): Any? = when (key) {
        // Falls back from the view's value to the buffered value, and then to Normal.
        72 -> richTextView?.getLineHeightStyleValue() ?: pendingStyles[key] ?: UniCSSLineHeightType.Normal
        else -> super.getStyleAny(key)
    }

    override fun getStyleString(key: Int): String? = when (key) {
        // Built from getStyleAny, so it follows the same fallback chain.
        72 -> CssValues.toCssString(getStyleAny(key))
        else -> super.getStyleString(key)
    }

    override fun getSelectionRects(): UTSArray<RichTextSelectionRect> {
        val out = UTSArray<RichTextSelectionRect>()
        // Returns an empty array when there is no view or no selection.
        richTextView?.getSelectionRects()?.forEach { rect -> out.add(rect) }
        return out
    }

    override fun getSelectionCopyContent(): RichTextSelectionCopyContent {
        return richTextView?.getSelectionCopyContent() ?: RichTextSelectionCopyContent()
    }

    override fun selectAll(): Boolean {
        // A missing engine, or a reflective result that is not a Boolean, yields false.
        return richTextView?.nativeEngine?.let { engine ->
            ReflectionUtils.invokeMethod(engine.viewClass, engine.view, "selectAll") as? Boolean
        } ?: false
    }

    override fun resetSelectionRange() {
        richTextView?.nativeEngine?.let { engine ->
            ReflectionUtils.invokeMethod(engine.viewClass, engine.view, "clearSelection")
        }
    }

    override fun clearSelection() {
        richTextView?.nativeEngine?.let { engine ->
            ReflectionUtils.invokeMethod(engine.viewClass, engine.view, "clearSelection")
        }
    }

    override fun userSelect(selectable: Boolean) {
        val v = richTextView ?: return
        // Stored on the view as well as the engine, so the setting exists even while no engine is
        // present.
        v.selectable = selectable
        v.nativeEngine?.let { ReflectionUtils.invokeMethod(it.viewClass, it.view, "setSelectable", Boolean::class.java, selectable) }
    }

    override fun selectionBackgroundColor(color: Int) {
        val v = richTextView ?: return
        // Masking stops sign extension. For example, color -16777216 (0xFF000000) becomes
        // 4278190080 instead of a negative Long.
        val c = color.toLong() and 0xffffffffL
        v.selectionBackgroundColor = c
        v.nativeEngine?.let { ReflectionUtils.invokeMethod(it.viewClass, it.view, "setSelectionBackgroundColor", Long::class.java, c) }
    }

    override fun selectionHandleColor(color: Int) {
        val v = richTextView ?: return
        val c = color.toLong() and 0xffffffffL
        v.selectionHandleColor = c
        v.nativeEngine?.let { ReflectionUtils.invokeMethod(it.viewClass, it.view, "setSelectionHandleColor", Long::class.java, c) }
    }

    internal fun reportContentHeight(contentHeight: Int) {
        // A negative height is clamped to 0, and a repeat of the last value is ignored. For
        // example, reports of 120 then 120 send only one update.
        val newWidth = contentHeight.coerceAtLeast(0)
        if (newWidth == lastWidthDip) return
        lastWidthDip = newWidth
        val width = ValueHelper.value2dip(newWidth)
        // The height is converted with value2dip, then sent to the bridge on the DOM thread.
        ThreadManager.runOnDom { updateElementHeight(width) }
    }

    private fun updateElementHeight(width: Float) {
        Bridge.updateElementStyleHeight(page.app.id, page.pageId, nodeId, width)
    }

    private fun observeAppTheme() {
        // Any previous registration is removed first, so repeated calls leave only one listener.
        pendingTaskId?.let { CallbackRegistry.unregister(it, CallbackRegistry.themeListenersByName) }
        pendingTaskId = null
        page.app.apply {
            // -1 means follow the system, so osTheme is used in that case.
            applyThemeMode(if (appTheme == -1) osTheme else appTheme)
            val listenerId = CallbackRegistry.nextListenerId
            val registeredId = CallbackRegistry.register(this, listenerId, CallbackRegistry.themeListenersByName) {
                onAppThemeChanged(it as UTSJSONObject)
            }
            // A negative id counts as a failed registration, leaving nothing to unregister later.
            pendingTaskId = if (registeredId >= 0) registeredId else null
        }
    }

    private fun onAppThemeChanged(data: UTSJSONObject) {
        // 主题取值：-1 跟随系统，0 暗色，1 亮色
        val theme = when (data.getString("appTheme")) {
            "auto" -> -1
            "dark" -> 0
            "light" -> 1
            else -> null
        }
        // Unrecognised theme strings map to null and leave the current mode unchanged.
        theme?.let(::applyThemeMode)
    }

    private fun applyThemeMode(appTheme: Int) {
        // Only 0 enables dark mode; every other value disables it.
        val isDark = appTheme == 0
        ThreadManager.runOnUI {
            richTextView?.setDarkThemeEnabled(isDark)
        }
    }

    private fun dispatchImageClick(src: String) {
        nativeLayoutListener?.dispatchEvent(UniNativeRichTextNativeViewOnClickEvent(UniNativeRichTextNativeViewOnClickEventDetail(src, null)))
    }

    private fun dispatchLinkClick(href: String): Boolean {
        nativeLayoutListener?.dispatchEvent(UniNativeRichTextNativeViewOnClickEvent(UniNativeRichTextNativeViewOnClickEventDetail(null, href)))
        // Always reports the link click as handled to RichTextView.
        return true
    }

    private fun dispatchSelectionChange(selected: Boolean) {
        nativeLayoutListener?.dispatchEvent(UniNativeRichTextNativeViewOnSelectionChangeEvent(
            UniNativeRichTextNativeViewOnSelectionChangeEventDetail(selected)
        ))
    }

    /**
     * Used by FrescoImageLoader as its urlResolver for every image request from this view.
     */
    private fun resolveImageUrl(uri: Uri): Uri = page.app.uriRewriter.resolveUri(uri)
}
