/*
 * Provides static entry points that look up an app through HostEngine, then a page by id, and act
 * on that page's tab bar, scroll views, elements, fonts, fullscreen state, snapshots and
 * lifecycle. Results go back either as return values (often encoded strings such as "S:" or
 * "F:code:message") or through the private external nativeNotify functions, which most callers
 * post onto ThreadManager's native main or DOM queue. Most mutating methods require the UI thread
 * through ThreadManager.checkUIThread. Most getters, and the scroll setters, may be called from
 * any thread: the run*OnUi helpers run the work inline on the UI thread or post it there and block
 * on a CountDownLatch. The four callback maps pair each registration key with a page listener id;
 * the on* methods fill them and the matching off* methods drain them.
 */
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.ColorGradientUtils
import io.dcloud.uniappxv.EventListener
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.ItemTap
import io.dcloud.uniappxv.OptionsReader
import io.dcloud.uniappxv.RedDotNone
import io.dcloud.uniappxv.RedDotText
import io.dcloud.uniappxv.RedDotVisible
import io.dcloud.uniappxv.SafeAreaHelper
import io.dcloud.uniappxv.TabBarEventKind
import io.dcloud.uniappxv.TabBarHost
import io.dcloud.uniappxv.TabBarIconFontState
import io.dcloud.uniappxv.TabBarItemState
import io.dcloud.uniappxv.TabBarMidButtonState
import io.dcloud.uniappxv.TabBarStyleState
import io.dcloud.uniappxv.TabBarStyleUpdate
import io.dcloud.uniappxv.UniElementImpl
import io.dcloud.uniappxv.UniNativeScrollViewImpl
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.UniTabBarPageImpl
import io.dcloud.uniappxv.ViewSnapshotter
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.runtime.ExitFullscreenOptions
import io.dcloud.uniappxv.runtime.RequestFullscreenOptions
import io.dcloud.uniappxv.runtime.UniTouch
import io.dcloud.uniappxv.runtime.UniTouchEvent
import io.dcloud.uniappxv.runtime.ViewToTempFilePathOptions
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.TypefaceManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object JSCBridge {
    /**
     * Identifies one registration by app, page and caller-side callback id. As a data class, its
     * equality covers all three ints, so the same callbackId on two pages gives two distinct keys.
     * The on* methods use it to ignore duplicate registrations, and the off* methods use it to
     * recover the page listener id.
     */
    data class PageCallbackKey(val appId: Int, val pageId: Int, val callbackId: Int)

    /**
     * Maps a touch-start registration key to the listener id returned by
     * UniPageImpl2.onTouchStart, stored as Int. The map is not synchronized; every method that
     * reads or writes it first calls checkUIThread.
     */
    @JvmField
    val touchStartCallbacks = LinkedHashMap<PageCallbackKey, Int>()
    /**
     * Same scheme as touchStartCallbacks, filled by onTouchEndInKotlin and drained by
     * offTouchEndInKotlin.
     */
    @JvmField
    val touchEndCallbacks = LinkedHashMap<PageCallbackKey, Int>()
    /**
     * Same scheme as touchStartCallbacks for layout-change listeners registered through
     * onLayoutChangeInKotlin.
     */
    @JvmField
    val layoutChangeCallbacks = LinkedHashMap<PageCallbackKey, Int>()
    /**
     * Same scheme as touchStartCallbacks for render-change listeners registered through
     * onRenderChangeInKotlin.
     */
    @JvmField
    val renderChangeCallbacks = LinkedHashMap<PageCallbackKey, Int>()

    /**
     * Returns false only when findTabBarPage finds no TabBarHost. The unchecked cast then requires
     * that host to be a UniTabBarPageImpl, and the item is added by that page's appendChildItem.
     */
    @JvmStatic
    fun appendTabBarItemInKotlin(appId: Int, pageId: Int, childPageId: String): Boolean {
        ThreadManager.checkUIThread("appendTabBarItemInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        (host as UniTabBarPageImpl).appendChildItem(childPageId)
        return true
    }

    /**
     * Applies the page style and the tab bar style independently from the same call. The page part
     * runs only when pageStyle is given and the page exists. The tab bar part runs when
     * tabBarStyle is given and a host can be found. The result is true whenever the tab bar part
     * ran; otherwise it is whether the page part ran. Example: pageStyle null with no tab bar page
     * anywhere in the app returns false.
     */
    @JvmStatic
    fun applyThemeInKotlin(appId: Int, pageId: Int, pageStyle: Map<String, Any?>?, tabBarStyle: Map<String, Any?>?): Boolean {
        ThreadManager.checkUIThread("applyThemeInKotlin")
        val app = HostEngine.findAppById(appId) ?: return false
        var handledPageStyle = false
        // Looks the page up in pageManager.pagesById directly rather than through
        // app.findPageById.
        val targetPage = if (pageStyle != null) app.pageManager.pagesById[pageId] else null
        if (pageStyle != null && targetPage != null) {
            val topPage = app.pageManager.topPage()
            // Compares ids against pageManager.topPage() so applyPageStyle learns whether the
            // styled page is the one currently on top.
            val isTopPage = topPage != null && topPage.pageId == pageId
            // Merges the new keys into pageProps before applying them, so keys absent from
            // pageStyle keep their earlier values in pageProps.
            targetPage.pageProps.putAll(pageStyle)
            targetPage.applyPageStyle(pageStyle, isTopPage)
            handledPageStyle = true
        }

        if (tabBarStyle != null) {
            val page = app.pageManager.pagesById[pageId]
            // Resolves the tab bar host in three steps: the page itself if it is a
            // UniTabBarPageImpl, then its parentPage, then the first UniTabBarPageImpl among all
            // pages of the app. Example: a child page of a tab bar page resolves to its parent
            // even when pageId is not itself a tab bar page.
            var host = page as? UniTabBarPageImpl
            if (host == null) {
                host = page?.parentPage as? UniTabBarPageImpl
                if (host == null) {
                    host = app.pageManager.pagesById.values.firstOrNull { it is UniTabBarPageImpl } as? UniTabBarPageImpl
                }
            }
            if (host != null) {
                val tabPage = host
                UniTabBarPageImpl.assertMainThread("applyThemeStyle")
                val state = tabPage.selectionState
                val midButton = tabBarStyle["midButton"] as? kotlin.collections.Map<String, Any?>

                // Each string field has three states: null when the key is absent, the string when
                // it reads as one, and an empty string when the key is present but
                // OptionsReader.readString yields null. This keeps "not sent" apart from "sent but
                // unreadable" in the TabBarStyleUpdate.
                val color: String? = if (tabBarStyle.containsKey("color")) (OptionsReader.readString(tabBarStyle, "color") ?: "") else null
                val selectedColor: String? = if (tabBarStyle.containsKey("selectedColor")) (OptionsReader.readString(tabBarStyle, "selectedColor") ?: "") else null
                val backgroundColor: String? = if (tabBarStyle.containsKey("backgroundColor")) (OptionsReader.readString(tabBarStyle, "backgroundColor") ?: "") else null
                val backgroundImage: String? = if (tabBarStyle.containsKey("backgroundImage")) (OptionsReader.readString(tabBarStyle, "backgroundImage") ?: "") else null
                val backgroundRepeat: String? = if (tabBarStyle.containsKey("backgroundRepeat")) (OptionsReader.readString(tabBarStyle, "backgroundRepeat") ?: "") else null
                // Derives borderColor. If neither key is present the result is null. An explicit
                // borderColor wins. Otherwise borderStyle "white" gives rgba(255, 255, 255, 0.33),
                // any other non-null borderStyle gives rgba(0, 0, 0, 0.33), and a null borderStyle
                // gives null. Example: {"borderStyle":"black"} yields rgba(0, 0, 0, 0.33).
                val borderColor: String? = when {
                    !tabBarStyle.containsKey("borderStyle") && !tabBarStyle.containsKey("borderColor") -> null
                    else -> OptionsReader.readString(tabBarStyle, "borderColor") ?: when (OptionsReader.readString(tabBarStyle, "borderStyle")) {
                        "white" -> "rgba(255, 255, 255, 0.33)"
                        null -> null
                        else -> "rgba(0, 0, 0, 0.33)"
                    }
                }
                // The numeric fields have no containsKey check; the value OptionsReader.readFloat
                // returns is passed into the update as it is.
                val height = OptionsReader.readFloat(tabBarStyle, "height")
                val fontSize = OptionsReader.readFloat(tabBarStyle, "fontSize")
                val iconWidth = OptionsReader.readFloat(tabBarStyle, "iconWidth")
                val spacing = OptionsReader.readFloat(tabBarStyle, "spacing")
                val redDotColor: String? = if (tabBarStyle.containsKey("redDotColor")) (OptionsReader.readString(tabBarStyle, "redDotColor") ?: "") else null

                // Builds the middle-button state only when midButton is a map. Unset sizes default
                // to a width of 80, a height of 50 and an icon width of 24, text defaults to
                // empty, and an iconfont sub-map becomes a TabBarIconFontState.
                val midButtonState = midButton?.let {
                    TabBarMidButtonState(
                        widthDp = OptionsReader.readFloat(it, "width") ?: 80f,
                        heightDp = OptionsReader.readFloat(it, "height") ?: 50f,
                        text = OptionsReader.readString(it, "text") ?: "",
                        iconPath = OptionsReader.readString(it, "iconPath"),
                        iconWidthDp = OptionsReader.readFloat(it, "iconWidth") ?: 24f,
                        backgroundImage = OptionsReader.readString(it, "backgroundImage"),
                        iconFont = (it["iconfont"] as? kotlin.collections.Map<String, Any?>)?.let { font ->
                            TabBarIconFontState(
                                text = OptionsReader.readString(font, "text") ?: "",
                                selectedText = OptionsReader.readString(font, "selectedText"),
                                fontSizeDp = OptionsReader.readFloat(font, "fontSize"),
                                color = OptionsReader.readString(font, "color"),
                                selectedColor = OptionsReader.readString(font, "selectedColor")
                            )
                        }
                    )
                }

                // Tracks the key separately from midButtonState: a midButton key whose value is
                // not a map gives midButtonPresent = true with a null midButton.
                val midButtonPresent = tabBarStyle.containsKey("midButton")
                state.applyStyleUpdate(TabBarStyleUpdate(
                    color = color,
                    selectedColor = selectedColor,
                    backgroundColor = backgroundColor,
                    backgroundImage = backgroundImage,
                    backgroundRepeat = backgroundRepeat,
                    borderColor = borderColor,
                    heightDp = height,
                    fontSizeSp = fontSize,
                    iconWidthDp = iconWidth,
                    spacingDp = spacing,
                    redDotColor = redDotColor,
                    midButton = midButtonState,
                    midButtonPresent = midButtonPresent
                ))

                (tabBarStyle["list"] as? Array<*>)?.forEachIndexed { index, entry ->
                    val itemMap = entry as? kotlin.collections.Map<String, Any?> ?: return@forEachIndexed
                    // Items are matched to the existing selectionState.items by position; entries
                    // that are not maps are skipped without shifting later indices.
                    val itemFont = itemMap["iconfont"] as? kotlin.collections.Map<String, Any?>
                    // Uses the same three-state rule as the style fields: absent key gives null
                    // and leaves the item field unchanged, and a present but unreadable value
                    // gives an empty string.
                    val pagePath = if (itemMap.containsKey("pagePath")) OptionsReader.readString(itemMap, "pagePath") ?: "" else null
                    val text = if (itemMap.containsKey("text")) OptionsReader.readString(itemMap, "text") ?: "" else null
                    val iconPath = if (itemMap.containsKey("iconPath")) OptionsReader.readString(itemMap, "iconPath") ?: "" else null
                    val selectedIconPath = if (itemMap.containsKey("selectedIconPath")) OptionsReader.readString(itemMap, "selectedIconPath") ?: "" else null
                    // The icon font is rebuilt whenever the iconfont key exists, and is read from
                    // itemFont, the entry's iconfont value cast to a map.
                    val iconFont = if (itemMap.containsKey("iconfont")) {
                        TabBarIconFontState(
                            text = OptionsReader.readString(itemFont, "text") ?: "",
                            selectedText = OptionsReader.readString(itemFont, "selectedText"),
                            fontSizeDp = OptionsReader.readFloat(itemFont, "fontSize"),
                            color = OptionsReader.readString(itemFont, "color"),
                            selectedColor = OptionsReader.readString(itemFont, "selectedColor")
                        )
                    } else null
                    // A visible key whose value is not a Boolean counts as false, not as
                    // unchanged.
                    val visible = if (itemMap.containsKey("visible")) (itemMap["visible"] as? Boolean ?: false) else null
                    // The list can only update existing items. An index past the end of
                    // selectionState.items is ignored, and no items are added or removed here.
                    val item = tabPage.selectionState.items.getOrNull(index)
                    if (item != null) {
                        if (pagePath != null) item.pagePath = pagePath
                        if (text != null) item.text = text
                        if (iconPath != null) item.iconPath = iconPath
                        if (selectedIconPath != null) item.selectedIconPath = selectedIconPath
                        // Stores a data-class copy of the new icon font state rather than the
                        // instance built above.
                        if (iconFont != null) item.iconFont = iconFont.copy()
                        if (visible != null) item.visible = visible
                    }
                }
                // The steps run in a fixed order after the update: resize the shell to the
                // resolved height, converted by ValueHelper.value2px and rounded (roundToInt turns
                // 149.5 into 150), re-render the bar from the updated state, and then refresh the
                // cached background color.
                tabPage.shellView.setTabBarHeight(ValueHelper.value2px(tabPage.selectionState.style.heightDp).roundToInt())
                tabPage.tabBarView.render(tabPage.selectionState)
                // parseColor receives the current tabBarBackgroundColor as its fallback argument,
                // and its result is stored back.
                tabPage.tabBarBackgroundColor = ColorGradientUtils.parseColor(tabPage.selectionState.style.backgroundColor, tabPage.tabBarBackgroundColor)
                return true
            }
        }

        // Reached only when no tab bar host was updated, so the result reflects the page-style
        // part alone.
        return handledPageStyle
    }

    /**
     * Removes the page through its app's pageManager and returns true as soon as removal has been
     * requested. The completion callback is always supplied, and it posts
     * nativeNotifyClosePageResult onto the native main queue. A page that is not a UniPageImpl2
     * fails the cast.
     */
    @JvmStatic
    fun closePageInKotlin(appId: Int, pageId: Int, optionsJson: String?, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("closePageInKotlin")
        val app = HostEngine.findAppById(appId) ?: return false
        val page = app.findPageById(pageId) ?: return false
        val callback: () -> Unit = {
            ThreadManager.runOnNativeMainQueue { nativeNotifyClosePageResult(appId, pageId, callbackId) }
        }
        // Null or blank optionsJson gives null options; see parseOptionsJson.
        val options = parseOptionsJson(optionsJson)
        val concretePage = page as UniPageImpl2
        concretePage.app.pageManager.removePage(concretePage, options, callback)
        return true
    }

    /**
     * 根据传入的相对路径返回全路径地址
     *
     * @param relativePath 相对路径
     * @return String
     */
    @JvmStatic
    fun convert2AbsFullPath(relativePath: String): String {
        return UTSAndroid.convert2AbsFullPath(relativePath)
    }

    /**
     * Creates a dialog page only while the app is running. A parentPageId of 0 or more must name
     * an existing page, -1 means no parent, and any other negative value fails. Example:
     * parentPageId -2 returns false; parentPageId 7 with no page 7 also returns false.
     */
    @JvmStatic
    fun createDialogPageInKotlin(appId: Int, pageId: Int, pageUrl: String, styleJson: String, parentPageId: Int): Boolean {
        ThreadManager.checkUIThread("createDialogPageInKotlin")
        val app = HostEngine.findAppById(appId)?.takeIf { it.isRunning() } ?: return false
        val parent = if (parentPageId >= 0) {
            app.findPageById(parentPageId) ?: return false
        } else if (parentPageId == -1) {
            null
        } else {
            return false
        }
        // Runs after the parent check, so an already existing pageId returns true without creating
        // a second page, but only once the parent id has passed. Example: a missing parent 5
        // returns false even when pageId exists.
        if (app.findPageById(pageId) != null) return true
        // A blank styleJson becomes an empty map. A JSON string that parses to null fails the call
        // before any page is created.
        val values = parseStyleJson(styleJson)?.toMap() ?: return false
        app.createDialogPage(pageId, pageUrl, values, parent)
        return true
    }

    /**
     * Creates a page while the app is running. As in createDialogPageInKotlin, an existing pageId
     * returns true without creating anything, and an unparseable style returns false.
     */
    @JvmStatic
    fun createPageInKotlin(appId: Int, pageId: Int, pageUrl: String, styleJson: String): Boolean {
        ThreadManager.checkUIThread("createPageInKotlin")
        val app = HostEngine.findAppById(appId)?.takeIf { it.isRunning() } ?: return false
        if (app.findPageById(pageId) != null) return true
        val values = parseStyleJson(styleJson)?.toMap() ?: return false
        // The insets and status bar height are computed only for the app's first page, when
        // getAllPages is empty.
        if (app.getAllPages().isEmpty()) {
            var activity = UniActivityLifecycle.getTopActivity() as? UniPageActivity
            // Uses the top activity only if it is a UniPageActivity bound to this app; a null
            // activity and one for another app are both treated as absent, and the step is
            // skipped.
            if (activity?.appId != app.id) {
                activity = null
            }
            // computeSafeAreaInsets receives the parsed style values. When it returns null, the
            // app's insets and statusBarHeight keep their current values.
            activity?.let { SafeAreaHelper.computeSafeAreaInsets(it, values) }?.let {
                app.setSafeAreaInsets(it.safeAreaInsets)
                app.statusBarHeight = it.statusBarHeightDp
            }
        }
        app.createPage(pageId, pageUrl, values)
        return true
    }

    /**
     * Reports that a page show finished; showPageInKotlin posts it onto the native main queue only
     * when its callbackId is greater than 0.
     */
    @JvmStatic
    private external fun nativeNotifyShowPageResult(appId: Int, pageId: Int, callbackId: Int)

    /**
     * Reports that a page close finished; closePageInKotlin always posts it through the native
     * main queue.
     */
    @JvmStatic
    private external fun nativeNotifyClosePageResult(appId: Int, pageId: Int, callbackId: Int)

    /**
     * Reports that waitNativeRender completed; posted onto the native main queue.
     */
    @JvmStatic
    private external fun nativeNotifyWaitNativeRenderResult(appId: Int, pageId: Int, callbackId: Int)

    /**
     * Carries a new status bar height; notifyPageStatusBarHeightChanged posts it onto the native
     * DOM queue, not the main queue.
     */
    @JvmStatic
    private external fun nativeNotifyPageStatusBarHeightChanged(appId: Int, pageId: Int, height: Int)

    /**
     * Carries new insets in the order left, right, top, bottom, matching
     * notifyPageSafeAreaInsetsChanged.
     */
    @JvmStatic
    private external fun nativeNotifyPageSafeAreaInsetsChanged(appId: Int, pageId: Int, left: Int, right: Int, top: Int, bottom: Int)

    /**
     * eventType is 1 with the tapped index for an ItemTap, and 2 with index -1 for any other tab
     * bar event.
     */
    @JvmStatic
    private external fun nativeNotifyTabBarEvent(appId: Int, pageId: Int, eventType: Int, index: Int)

    /**
     * touches is the flat array built by packTouchPoints. The two counts tell the receiver where
     * touches end and changedTouches begin, with eight floats per point.
     */
    @JvmStatic
    private external fun nativeNotifyTouchStartResult(appId: Int, pageId: Int, callbackId: Int, touchesCount: Int, changedTouchesCount: Int, touches: FloatArray)

    /**
     * Same layout as nativeNotifyTouchStartResult. It is called straight from the page listener,
     * without a queue hop.
     */
    @JvmStatic
    private external fun nativeNotifyTouchEndResult(appId: Int, pageId: Int, callbackId: Int, touchesCount: Int, changedTouchesCount: Int, touches: FloatArray)

    /**
     * Called straight from the layout listener with the timing duration widened to Double.
     */
    @JvmStatic
    private external fun nativeNotifyLayoutChangeResult(appId: Int, pageId: Int, callbackId: Int, duration: Double)

    /**
     * Carries updateDuration and duration from the render timing, both widened to Double.
     */
    @JvmStatic
    private external fun nativeNotifyRenderChangeResult(appId: Int, pageId: Int, callbackId: Int, updateDuration: Double, duration: Double)

    /**
     * Used by loadFontFaceInKotlin; a null result.errCode is sent as 0.
     */
    @JvmStatic
    private external fun nativeNotifyLoadFontFaceResult(appId: Int, requestId: Int, success: Boolean, errCode: Int, errMsg: String?)

    /**
     * Page-scoped counterpart of nativeNotifyLoadFontFaceResult, used by loadPageFontFaceInKotlin
     * with the same errCode rule.
     */
    @JvmStatic
    private external fun nativeNotifyPageLoadFontFaceResult(
        appId: Int,
        pageId: Int,
        requestId: Int,
        success: Boolean,
        errCode: Int,
        errMsg: String?
    )

    /**
     * On success it carries true, the temp file path and a null message; on failure it carries
     * false, a null path and the error message.
     */
    @JvmStatic
    private external fun nativeNotifyViewToTempFilePathResult(appId: Int, pageId: Int, requestId: Int, success: Boolean, tempFilePath: String?, errMsg: String?)

    /**
     * Removes the key from layoutChangeCallbacks before looking the page up. If the page is
     * already gone, the mapping is still dropped and the call returns false, and a repeat call
     * with the same key also returns false.
     */
    @JvmStatic
    fun offLayoutChangeInKotlin(appId: Int, pageId: Int, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("offLayoutChangeInKotlin")
        val key = PageCallbackKey(appId, pageId, callbackId)
        val listenerId = layoutChangeCallbacks.remove(key) ?: return false
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return false
        (page as UniPageImpl2).layoutChangeListeners.value.remove(listenerId)
        return true
    }

    /**
     * Same order as offLayoutChangeInKotlin: the mapping is removed first, then the render
     * listener is removed from the page if the page still exists.
     */
    @JvmStatic
    fun offRenderChangeInKotlin(appId: Int, pageId: Int, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("offRenderChangeInKotlin")
        val key = PageCallbackKey(appId, pageId, callbackId)
        val listenerId = renderChangeCallbacks.remove(key) ?: return false
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return false
        (page as UniPageImpl2).renderChangeListeners.value.remove(listenerId)
        return true
    }

    /**
     * Same order as offLayoutChangeInKotlin, applied to touchEndCallbacks and the page's
     * touchEndListeners.
     */
    @JvmStatic
    fun offTouchEndInKotlin(appId: Int, pageId: Int, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("offTouchEndInKotlin")
        val key = PageCallbackKey(appId, pageId, callbackId)
        val listenerId = touchEndCallbacks.remove(key) ?: return false
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return false
        (page as UniPageImpl2).touchEndListeners.value.remove(listenerId)
        return true
    }

    /**
     * Same order as offLayoutChangeInKotlin, applied to touchStartCallbacks and the page's
     * touchStartListeners.
     */
    @JvmStatic
    fun offTouchStartInKotlin(appId: Int, pageId: Int, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("offTouchStartInKotlin")
        val key = PageCallbackKey(appId, pageId, callbackId)
        val listenerId = touchStartCallbacks.remove(key) ?: return false
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return false
        (page as UniPageImpl2).touchStartListeners.value.remove(listenerId)
        return true
    }

    /**
     * Registers at most one page listener per PageCallbackKey; a second call with the same key
     * returns true without adding another. The page lookup comes first, so a missing page returns
     * false and nothing is recorded.
     */
    @JvmStatic
    fun onLayoutChangeInKotlin(appId: Int, pageId: Int, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("onLayoutChangeInKotlin")
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return false
        val key = PageCallbackKey(appId, pageId, callbackId)
        if (key in layoutChangeCallbacks) return true
        // The listener calls nativeNotifyLayoutChangeResult directly on whatever thread the page
        // invokes it.
        val listenerId = (page as UniPageImpl2).onLayoutChange { timing ->
            nativeNotifyLayoutChangeResult(appId, pageId, callbackId, timing.duration.toDouble())
        }
        // The page's listener id is narrowed with toInt so it fits the map's Int values, and
        // offLayoutChangeInKotlin passes that stored value back to remove.
        layoutChangeCallbacks[key] = listenerId.toInt()
        return true
    }

    /**
     * Same registration rules as onLayoutChangeInKotlin; the listener forwards both updateDuration
     * and duration.
     */
    @JvmStatic
    fun onRenderChangeInKotlin(appId: Int, pageId: Int, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("onRenderChangeInKotlin")
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return false
        val key = PageCallbackKey(appId, pageId, callbackId)
        if (key in renderChangeCallbacks) return true
        val listenerId = (page as UniPageImpl2).onRenderChange { timing ->
            nativeNotifyRenderChangeResult(appId, pageId, callbackId, timing.updateDuration.toDouble(), timing.duration.toDouble())
        }
        renderChangeCallbacks[key] = listenerId.toInt()
        return true
    }

    @JvmStatic
    fun onRuntimeRestartTeardownComplete(requestId: Long, success: Boolean) {
        ThreadManager.checkUIThread("onRuntimeRestartTeardownComplete")
        HostEngine.onRuntimeRestartTeardownComplete(requestId, success)
    }

    /**
     * Same registration rules as onLayoutChangeInKotlin. Each touch-end event is flattened by
     * packTouchPoints before being passed to native code.
     */
    @JvmStatic
    fun onTouchEndInKotlin(appId: Int, pageId: Int, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("onTouchEndInKotlin")
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return false
        val key = PageCallbackKey(appId, pageId, callbackId)
        if (key in touchEndCallbacks) return true
        val listenerId = (page as UniPageImpl2).onTouchEnd { event ->
            nativeNotifyTouchEndResult(appId, pageId, callbackId, event.touches.size, event.changedTouches.size, packTouchPoints(event))
        }
        touchEndCallbacks[key] = listenerId.toInt()
        return true
    }

    /**
     * Same registration rules as onTouchEndInKotlin, keyed in touchStartCallbacks.
     */
    @JvmStatic
    fun onTouchStartInKotlin(appId: Int, pageId: Int, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("onTouchStartInKotlin")
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return false
        val key = PageCallbackKey(appId, pageId, callbackId)
        if (key in touchStartCallbacks) return true
        val listenerId = (page as UniPageImpl2).onTouchStart { event ->
            nativeNotifyTouchStartResult(appId, pageId, callbackId, event.touches.size, event.changedTouches.size, packTouchPoints(event))
        }
        touchStartCallbacks[key] = listenerId.toInt()
        return true
    }

    /**
     * Returns false only when the app id is unknown; otherwise app.quit() runs and the call
     * reports true.
     */
    @JvmStatic
    fun quitAppInKotlin(appId: Int): Boolean {
        ThreadManager.checkUIThread("quitAppInKotlin")
        val app = HostEngine.findAppById(appId) ?: return false
        app.quit()
        return true
    }

    /**
     * Clears only a RedDotText badge; a RedDotVisible dot stays. The bar re-renders for any
     * in-range index, even if nothing changed. An out-of-range index still returns true without
     * rendering.
     */
    @JvmStatic
    fun removeTabBarBadgeInKotlin(appId: Int, pageId: Int, index: Int): Boolean {
        ThreadManager.checkUIThread("removeTabBarBadgeInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        val tabPage = host as UniTabBarPageImpl
        UniTabBarPageImpl.assertMainThread("removeTabBarBadge")
        val item = tabPage.selectionState.items.getOrNull(index)
        if (item != null) {
            if (item.badge is RedDotText) {
                item.badge = RedDotNone
            }
            tabPage.tabBarView.render(tabPage.selectionState)
        }
        return true
    }

    /**
     * Returns false only when no tab bar host is found; otherwise the host's removeChildItem
     * handles childPageId.
     */
    @JvmStatic
    fun removeTabBarItemInKotlin(appId: Int, pageId: Int, childPageId: String): Boolean {
        ThreadManager.checkUIThread("removeTabBarItemInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        (host as UniTabBarPageImpl).removeChildItem(childPageId)
        return true
    }

    /**
     * Returns an encoded string instead of throwing: "S:" on success, "F:code:message" otherwise.
     * Unlike the checkUIThread callers, a call off the UI thread just returns a failure string.
     * The returned value reflects only a success or fail callback that has already run by the time
     * requestFullscreen returns; otherwise the initial failure string is returned.
     */
    @JvmStatic
    fun requestElementFullscreenInKotlin(
        appId: Int,
        pageId: Int,
        elementId: Int,
        navigationUI: String?,
        orientation: String?
    ): String {
        if (!ThreadManager.isUIThread()) {
            return "F:106601:requestElementFullscreenInKotlin must be called on the UI thread"
        }
        // Default answer when neither callback has run before requestFullscreen returns.
        var result = "F:106601:Element is not allowed to use the fullscreen feature"
        // Lets only the first callback set result; a later success or fail call is ignored.
        val completed = AtomicBoolean(false)
        try {
            val app = HostEngine.findAppById(appId) ?: return "F:106603:Page is not ready or page is destroyed"
            val page = app.findPageById(pageId) ?: return "F:106603:Page is not ready or page is destroyed"
            val element = (page as UniPageImpl2).elementManager.value.findElement(elementId)
                ?: return "F:106604:Element is not ready or element is destroyed"
            // Blank strings are passed as null, the same as not given.
            val navigation = navigationUI?.takeIf { it.isNotBlank() }
            val orient = orientation?.takeIf { it.isNotBlank() }
            element.requestFullscreen(
                RequestFullscreenOptions(
                    navigationUI = navigation,
                    orientation = orient,
                    success = {
                        if (completed.compareAndSet(false, true)) {
                            result = "S:"
                        }
                    },
                    fail = { error ->
                        val message = "F:${error.errCode}:${error.errMsg}"
                        if (completed.compareAndSet(false, true)) {
                            result = message
                        }
                    },
                    complete = null
                )
            )
            return result
        } catch (t: Throwable) {
            // Any throwable from lookup or the fullscreen request is logged and mapped to the same
            // generic failure string as the default.
            UniLog.e("JSCBridge", "requestElementFullscreenInKotlin failed", t)
            return "F:106601:Element is not allowed to use the fullscreen feature"
        }
    }

    @JvmStatic
    fun restartAppInKotlin(appId: Int, url: String): Long {
        ThreadManager.checkUIThread("restartAppInKotlin")
        // Returns the Long that HostEngine.requestRuntimeRestart produces for this app and url.
        return HostEngine.requestRuntimeRestart(appId, url)
    }

    /**
     * Callable from any thread through runBooleanOnUi. It returns false when the app, page or view
     * is missing, when the view is not a UniNativeScrollViewImpl, or when it has no scrollView.
     * The deltas are converted with value2px and rounded, and the view's own scrollAnimated flag
     * decides the animation.
     */
    @JvmStatic
    fun scrollViewScrollByInKotlin(appId: Int, pageId: Int, elementId: Int, x: Float, y: Float): Boolean {
        return runBooleanOnUi("scrollViewScrollByInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            val app = HostEngine.findAppById(appId) ?: return@runBooleanOnUi false
            val page = app.findPageById(pageId) ?: return@runBooleanOnUi false
            val view = (page as UniPageImpl2).nativeViewManager.value.getView(elementId) as? UniNativeScrollViewImpl ?: return@runBooleanOnUi false
            val scrollView = view.scrollView ?: return@runBooleanOnUi false
            scrollView.animateScrollBy(
                ValueHelper.value2px(x).roundToInt(),
                ValueHelper.value2px(y).roundToInt(),
                view.scrollAnimated
            )
            true
        }
    }

    /**
     * Same lookup and conversion as scrollViewScrollByInKotlin but scrolls to an absolute
     * position. The five-argument overload further down takes an explicit duration.
     */
    @JvmStatic
    fun scrollViewScrollToInKotlin(appId: Int, pageId: Int, elementId: Int, x: Float, y: Float): Boolean {
        return runBooleanOnUi("scrollViewScrollToInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            val app = HostEngine.findAppById(appId) ?: return@runBooleanOnUi false
            val page = app.findPageById(pageId) ?: return@runBooleanOnUi false
            val view = (page as UniPageImpl2).nativeViewManager.value.getView(elementId) as? UniNativeScrollViewImpl ?: return@runBooleanOnUi false
            val scrollView = view.scrollView ?: return@runBooleanOnUi false
            val targetX = ValueHelper.value2px(x).roundToInt()
            val targetY = ValueHelper.value2px(y).roundToInt()
            scrollView.animateScrollTo(targetX, targetY, view.scrollAnimated)
            true
        }
    }

    /**
     * Delegates to scrollLeftOnUi. The value is passed to the view unconverted, unlike the
     * scrollBy/scrollTo pixel conversion.
     */
    @JvmStatic
    fun setScrollViewScrollLeftInKotlin(appId: Int, pageId: Int, elementId: Int, value: Float): Boolean {
        return runBooleanOnUi("setScrollViewScrollLeftInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            scrollLeftOnUi(appId, pageId, elementId, value)
        }
    }

    /**
     * Does the same lookup as scrollLeftOnUi inline and hands the unconverted value to the view's
     * scrollTop.
     */
    @JvmStatic
    fun setScrollViewScrollTopInKotlin(appId: Int, pageId: Int, elementId: Int, value: Float): Boolean {
        return runBooleanOnUi("setScrollViewScrollTopInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            val app = HostEngine.findAppById(appId) ?: return@runBooleanOnUi false
            val page = app.findPageById(pageId) ?: return@runBooleanOnUi false
            val view = (page as UniPageImpl2).nativeViewManager.value.getView(elementId) as? UniNativeScrollViewImpl ?: return@runBooleanOnUi false
            view.scrollTop(value)
            true
        }
    }

    /**
     * Replaces any badge on the item, including a RedDotVisible dot, with the given text. An
     * out-of-range index returns true without rendering.
     */
    @JvmStatic
    fun setTabBarBadgeInKotlin(appId: Int, pageId: Int, index: Int, text: String): Boolean {
        ThreadManager.checkUIThread("setTabBarBadgeInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        val tabPage = host as UniTabBarPageImpl
        UniTabBarPageImpl.assertMainThread("setTabBarBadge")
        val item = tabPage.selectionState.items.getOrNull(index)
        if (item != null) {
            item.badge = RedDotText(text)
            tabPage.tabBarView.render(tabPage.selectionState)
        }
        return true
    }

    /**
     * With enabled false, the page's listener is cleared. With true, a new listener replaces
     * whatever was installed, so repeated enables never stack listeners.
     */
    @JvmStatic
    fun setTabBarEventEnabledInKotlin(appId: Int, pageId: Int, enabled: Boolean): Boolean {
        ThreadManager.checkUIThread("setTabBarEventEnabledInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        if (!enabled) {
            val tabPage = host as UniTabBarPageImpl
            UniTabBarPageImpl.assertMainThread("setEventListener")
            tabPage.eventListener = null
            return true
        }
        // The listener turns a tab bar event into the two ints sent to native code: an ItemTap
        // gives 1 with its index, and anything else gives 2 with -1.
        val listener = EventListener { event ->
            val eventType: Int
            val index: Int
            when (event) {
                is ItemTap -> {
                    eventType = 1
                    index = event.index
                }
                else -> {
                    eventType = 2
                    index = -1
                }
            }
            // The listener does not call native code directly; the notification is posted onto the
            // native main queue.
            ThreadManager.runOnNativeMainQueue {
                nativeNotifyTabBarEvent(appId, pageId, eventType, index)
            }
        }
        val tabPage = host as UniTabBarPageImpl
        UniTabBarPageImpl.assertMainThread("setEventListener")
        tabPage.eventListener = listener
        return true
    }

    /**
     * Showing sets RedDotVisible even over a text badge. Hiding clears only a RedDotVisible dot,
     * so a text badge set by setTabBarBadgeInKotlin survives a hide. Both branches re-render only
     * for an in-range index.
     */
    @JvmStatic
    fun setTabBarRedDotVisibleInKotlin(appId: Int, pageId: Int, index: Int, visible: Boolean): Boolean {
        ThreadManager.checkUIThread("setTabBarRedDotVisibleInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        val tabPage = host as UniTabBarPageImpl
        if (visible) {
            UniTabBarPageImpl.assertMainThread("showTabBarRedDot")
            val item = tabPage.selectionState.items.getOrNull(index)
            if (item != null) {
                item.badge = RedDotVisible
                tabPage.tabBarView.render(tabPage.selectionState)
            }
        } else {
            UniTabBarPageImpl.assertMainThread("hideTabBarRedDot")
            val item = tabPage.selectionState.items.getOrNull(index)
            if (item != null) {
                if (item.badge == RedDotVisible) {
                    item.badge = RedDotNone
                }
                tabPage.tabBarView.render(tabPage.selectionState)
            }
        }
        return true
    }

    /**
     * Both branches bump tabBarToggleCount before calling setTabBarShown, so the counter grows on
     * every call, whether it shows or hides.
     */
    @JvmStatic
    fun setTabBarVisibleInKotlin(appId: Int, pageId: Int, visible: Boolean, animated: Boolean): Boolean {
        ThreadManager.checkUIThread("setTabBarVisibleInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        val tabPage = host as UniTabBarPageImpl
        if (visible) {
            UniTabBarPageImpl.assertMainThread("showTabBar")
            tabPage.tabBarToggleCount++
            tabPage.setTabBarShown(true, animated)
        } else {
            UniTabBarPageImpl.assertMainThread("hideTabBar")
            tabPage.tabBarToggleCount++
            tabPage.setTabBarShown(false, animated)
        }
        return true
    }

    /**
     * Requires a running app. A completion callback is created only for a positive callbackId;
     * with 0 or less, show gets null and no result is ever sent to native code.
     */
    @JvmStatic
    fun showPageInKotlin(appId: Int, pageId: Int, optionsJson: String?, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("showPageInKotlin")
        val app = HostEngine.findAppById(appId)?.takeIf { it.isRunning() } ?: return false
        val page = app.findPageById(pageId) ?: return false
        val callback: (() -> Unit)? = if (callbackId > 0) {
            {
                ThreadManager.runOnNativeMainQueue { nativeNotifyShowPageResult(appId, pageId, callbackId) }
            }
        } else {
            null
        }
        (page as UniPageImpl2).show(true, parseOptionsJson(optionsJson), callback)
        return true
    }

    /**
     * Returns false only when no tab bar host is found; otherwise both childPageId and index are
     * passed to the host's switchSelectedChild.
     */
    @JvmStatic
    fun switchTabBarSelectInKotlin(appId: Int, pageId: Int, childPageId: String, index: Int): Boolean {
        ThreadManager.checkUIThread("switchTabBarSelectInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        (host as UniTabBarPageImpl).switchSelectedChild(childPageId, index)
        return true
    }

    /**
     * Checks type and format before any UI work. Null or blank values default to "file" and "png",
     * and anything else, compared without case, returns an "F:Unsupported..." string at once. The
     * calling thread then blocks on the latch with no timeout until the task or its coroutine
     * counts down.
     */
    @JvmStatic
    fun takeElementSnapshotInKotlin(appId: Int, pageId: Int, elementId: Int, type: String?, format: String?): String? {
        val snapshotType = type?.takeIf(String::isNotBlank) ?: "file"
        val snapshotFormat = format?.takeIf(String::isNotBlank) ?: "png"
        if (!snapshotType.equals("file", ignoreCase = true)) {
            return "F:Unsupported snapshot type: $snapshotType"
        }
        if (!snapshotFormat.equals("png", ignoreCase = true)) {
            return "F:Unsupported snapshot format: $snapshotFormat"
        }
        // Holds the answer across threads. It starts as the generic failure so that a path ending
        // without an explicit set still reports failure. error keeps a throwable for logging after
        // the wait.
        val result = AtomicReference<String?>("F:Snapshot failed")
        val error = AtomicReference<Throwable?>()
        val latch = CountDownLatch(1)
        // Each early exit sets a specific failure and counts the latch down itself, because the
        // final await has no timeout and nothing else would release it.
        val task = Runnable {
            try {
                val app = HostEngine.findAppById(appId)
                if (app == null) {
                    result.set("F:App not found")
                    latch.countDown()
                    return@Runnable
                }
                val page = app.findPageById(pageId)
                if (page == null) {
                    result.set("F:Page not found")
                    latch.countDown()
                    return@Runnable
                }
                // The element must be a UniElementImpl, because the Android view is reached
                // through its nativeView.
                val rawElement = (page as UniPageImpl2).elementManager.value.findElement(elementId) as? UniElementImpl
                if (rawElement == null) {
                    result.set("F:Element not found")
                    latch.countDown()
                    return@Runnable
                }

                val targetView = rawElement.nativeView?.getAndroidView()
                if (targetView == null) {
                    result.set("F:View not found")
                    latch.countDown()
                    return@Runnable
                }

                // The temp file name is the current time in milliseconds plus ".png". A null or
                // blank path from the environment fails before any capture work.
                val snapshotPath = app.environment.createTempFilePath(System.currentTimeMillis().toString() + ".png")
                if (snapshotPath.isNullOrBlank()) {
                    result.set("F:Snapshot path create failed")
                    latch.countDown()
                    return@Runnable
                }

                // A null bitmap ends the task with the generic failure string.
                val bitmap = ViewSnapshotter.capture(targetView, 0, 0, 0, rawElement, 54)
                if (bitmap == null) {
                    result.set("F:Snapshot failed")
                    latch.countDown()
                    return@Runnable
                }

                // The coroutine writes the bitmap, sets the result and releases the latch.
                CoroutineScope(Dispatchers.Default).launch(
                    block = JSCBridgeTakeElementSnapshotInKotlinTaskClosure1x1(result, bitmap, snapshotPath, error, latch)
                )
            } catch (t: Throwable) {
                // Exceptions thrown before the coroutine is launched are kept for the log line
                // below, and they release the latch.
                error.set(t)
                result.set("F:Snapshot failed")
                latch.countDown()
            }
        }

        // On the UI thread the task runs inline, so that thread returns from task.run() and then
        // waits on the latch for the coroutine to finish.
        if (ThreadManager.isUIThread()) {
            task.run()
        } else {
            ThreadManager.runOnUI(task)
        }
        try {
            // An interruption while waiting overwrites the result with the generic failure.
            latch.await()
        } catch (t: Throwable) {
            error.set(t)
            result.set("F:Snapshot failed")
        }
        // Logs only when a throwable was recorded; failure strings without an exception are
        // returned silently.
        error.get()?.let { UniLog.e("JSCBridge", "takeElementSnapshotInKotlin failed", it) }
        return result.get()
    }

    /**
     * A blank styleJson applies an empty UTSJSONObject; a parse that yields null returns false.
     * The parsed object is passed as a UTSJSONObject, not converted with toMap as the create
     * methods do.
     */
    @JvmStatic
    fun updatePageStyleInKotlin(appId: Int, pageId: Int, styleJson: String): Boolean {
        ThreadManager.checkUIThread("updatePageStyleInKotlin")
        val app = HostEngine.findAppById(appId) ?: return false
        val page = app.findPageById(pageId) ?: return false
        val style = parseStyleJson(styleJson) ?: return false
        (page as UniPageImpl2).setPageStyle(style)
        return true
    }

    /**
     * fieldMask selects which item fields are applied: 1 pagePath, 2 text, 4 iconPath, 8
     * selectedIconPath, 16 visible, 32 icon font. Fields that resolve to null leave the item
     * unchanged. Example: fieldMask 18 sets bits 2 and 16, so text is read with its bit set and
     * visible is applied.
     */
    @JvmStatic
    fun updateTabBarItemInKotlin(
        appId: Int,
        pageId: Int,
        index: Int,
        fieldMask: Int,
        pagePath: String?,
        text: String?,
        iconPath: String?,
        selectedIconPath: String?,
        visible: Boolean,
        iconFontValues: Array<String?>,
        iconFontSizeDp: Float
    ): Boolean {
        ThreadManager.checkUIThread("updateTabBarItemInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        val newPagePath = OptionsReader.maskedString(pagePath, fieldMask, 1)
        val newText = OptionsReader.maskedString(text, fieldMask, 2)
        val newIconPath = OptionsReader.maskedString(iconPath, fieldMask, 4)
        val newSelectedIconPath = OptionsReader.maskedString(selectedIconPath, fieldMask, 8)
        // iconFontValues is read by position: 0 text, 1 selectedText, 2 color, 3 selectedColor,
        // the same order initTabBarInKotlin uses per item. getOrNull turns a short array into null
        // values instead of an exception.
        val iconFont = OptionsReader.parseIconFont(
            OptionsReader.hasField(fieldMask, 32),
            iconFontValues.getOrNull(0),
            iconFontValues.getOrNull(1),
            iconFontSizeDp,
            iconFontValues.getOrNull(2),
            iconFontValues.getOrNull(3)
        )
        // The visible Boolean cannot carry null across the call, so bit 16 is the only signal that
        // it should be applied.
        val newVisible: Boolean? = if (OptionsReader.hasField(fieldMask, 16)) visible else null
        val tabPage = host as UniTabBarPageImpl
        UniTabBarPageImpl.assertMainThread("setTabBarItem")
        // An out-of-range index leaves the state untouched, skips rendering and still returns
        // true.
        val item = tabPage.selectionState.items.getOrNull(index)
        if (item != null) {
            if (newPagePath != null) item.pagePath = newPagePath
            if (newText != null) item.text = newText
            if (newIconPath != null) item.iconPath = newIconPath
            if (newSelectedIconPath != null) item.selectedIconPath = newSelectedIconPath
            if (iconFont != null) item.iconFont = iconFont.copy()
            if (newVisible != null) item.visible = newVisible
            tabPage.tabBarView.render(tabPage.selectionState)
        }
        return true
    }

    /**
     * fieldMask bits select the style fields: 1 color, 2 selectedColor, 4 backgroundColor, 8
     * borderColor, 16 height, 32 fontSize, 64 iconWidth, 128 spacing, 256 redDotColor, 512
     * midButton, 1024 backgroundImage, 2048 backgroundRepeat. Example: fieldMask 48 passes
     * heightDp and fontSizeSp and leaves the other numeric fields null.
     */
    @JvmStatic
    fun updateTabBarStyleInKotlin(
        appId: Int,
        pageId: Int,
        fieldMask: Int,
        color: String?,
        selectedColor: String?,
        backgroundColor: String?,
        backgroundImage: String?,
        backgroundRepeat: String?,
        borderColor: String?,
        heightDp: Float,
        fontSizeSp: Float,
        iconWidthDp: Float,
        spacingDp: Float,
        redDotColor: String?,
        midButtonFlags: Int,
        midButtonValues: Array<String?>,
        midButtonSizesDp: FloatArray
    ): Boolean {
        ThreadManager.checkUIThread("updateTabBarStyleInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        // The middle button is parsed on every call but is kept only when bit 512 is set;
        // midButtonPresent carries the same bit.
        val midButton = OptionsReader.parseMidButton(midButtonFlags, midButtonValues, midButtonSizesDp)
        val update = TabBarStyleUpdate(
            color = OptionsReader.maskedString(color, fieldMask, 1),
            selectedColor = OptionsReader.maskedString(selectedColor, fieldMask, 2),
            backgroundColor = OptionsReader.maskedString(backgroundColor, fieldMask, 4),
            backgroundImage = OptionsReader.maskedString(backgroundImage, fieldMask, 1024),
            backgroundRepeat = OptionsReader.maskedString(backgroundRepeat, fieldMask, 2048),
            borderColor = OptionsReader.maskedString(borderColor, fieldMask, 8),
            heightDp = if (OptionsReader.hasField(fieldMask, 16)) heightDp else null,
            fontSizeSp = if (OptionsReader.hasField(fieldMask, 32)) fontSizeSp else null,
            iconWidthDp = if (OptionsReader.hasField(fieldMask, 64)) iconWidthDp else null,
            spacingDp = if (OptionsReader.hasField(fieldMask, 128)) spacingDp else null,
            redDotColor = OptionsReader.maskedString(redDotColor, fieldMask, 256),
            midButton = if (OptionsReader.hasField(fieldMask, 512)) midButton else null,
            midButtonPresent = OptionsReader.hasField(fieldMask, 512)
        )
        // The steps after the update run in the same order as in applyThemeInKotlin: apply the
        // update, resize the shell to the resolved height, re-render, then refresh the cached
        // background color.
        val tabPage = host as UniTabBarPageImpl
        UniTabBarPageImpl.assertMainThread("setTabBarStyle")
        tabPage.selectionState.applyStyleUpdate(update)
        tabPage.shellView.setTabBarHeight(ValueHelper.value2px(tabPage.selectionState.style.heightDp).roundToInt())
        tabPage.tabBarView.render(tabPage.selectionState)
        tabPage.tabBarBackgroundColor = ColorGradientUtils.parseColor(tabPage.selectionState.style.backgroundColor, tabPage.tabBarBackgroundColor)
        return true
    }

    /**
     * Builds ViewToTempFilePathOptions from optional JSON. Non-string values for id, offsetX,
     * offsetY and path are passed as their toString() form. wholeContent defaults to false and
     * overwrite to true through readBoolean. The method returns true once the request is handed to
     * the page; the outcome arrives later through nativeNotifyViewToTempFilePathResult.
     */
    @JvmStatic
    fun viewToTempFilePathInKotlin(appId: Int, pageId: Int, optionsJson: String?, requestId: Int): Boolean {
        ThreadManager.checkUIThread("viewToTempFilePathInKotlin")
        val app = HostEngine.findAppById(appId) ?: return false
        val page = app.findPageById(pageId) ?: return false
        val values = parseOptionsJson(optionsJson)
        val options = ViewToTempFilePathOptions(
            id = values?.get("id")?.let { it as? String ?: it.toString() },
            offsetX = values?.get("offsetX")?.let { it as? String ?: it.toString() },
            offsetY = values?.get("offsetY")?.let { it as? String ?: it.toString() },
            wholeContent = readBoolean(values?.get("wholeContent"), false),
            path = values?.get("path")?.let { it as? String ?: it.toString() },
            overwrite = readBoolean(values?.get("overwrite"), true)
        )
        // Both outcomes are posted onto the native main queue, so native code never receives them
        // directly on the thread that runs the callback.
        options.success = { result ->
            ThreadManager.runOnNativeMainQueue {
                nativeNotifyViewToTempFilePathResult(appId, pageId, requestId, true, result.tempFilePath, null)
            }
        }
        options.fail = { error ->
            ThreadManager.runOnNativeMainQueue {
                nativeNotifyViewToTempFilePathResult(appId, pageId, requestId, false, null, error.errMsg)
            }
        }
        options.complete = null
        (page as UniPageImpl2).viewToTempFilePath(options)
        return true
    }

    /**
     * Returns true once the wait is registered. The page invokes the callback later, and it posts
     * the result onto the native main queue.
     */
    @JvmStatic
    fun waitNativeRenderInKotlin(appId: Int, pageId: Int, callbackId: Int): Boolean {
        ThreadManager.checkUIThread("waitNativeRenderInKotlin")
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return false
        (page as UniPageImpl2).waitNativeRender {
            ThreadManager.runOnNativeMainQueue {
                nativeNotifyWaitNativeRenderResult(appId, pageId, callbackId)
            }
        }
        return true
    }

    fun notifyPageSafeAreaInsetsChanged(
        appId: Int,
        pageId: Int,
        left: Int,
        right: Int,
        top: Int,
        bottom: Int
    ) {
        ThreadManager.runOnNativeDomQueue {
            nativeNotifyPageSafeAreaInsetsChanged(appId, pageId, left, right, top, bottom)
        }
    }

    /**
     * Posts onto the native DOM queue, the same queue as the insets notification.
     */
    fun notifyPageStatusBarHeightChanged(appId: Int, pageId: Int, height: Int) {
        ThreadManager.runOnNativeDomQueue {
            nativeNotifyPageStatusBarHeightChanged(appId, pageId, height)
        }
    }

    /**
     * Overload of the four-float scrollViewScrollToInKotlin, chosen by the extra duration
     * argument. It does the same lookup and pixel conversion, but takes its timing from
     * ValueHelper.normalizeExplicitScrollAnimationDuration instead of the view's scrollAnimated
     * flag.
     */
    @JvmStatic
    fun scrollViewScrollToInKotlin(appId: Int, pageId: Int, elementId: Int, x: Float, y: Float, duration: Float): Boolean {
        return runBooleanOnUi("scrollViewScrollToInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            val app = HostEngine.findAppById(appId) ?: return@runBooleanOnUi false
            val page = app.findPageById(pageId) ?: return@runBooleanOnUi false
            val view = (page as UniPageImpl2).nativeViewManager.value
                .getView(elementId) as? UniNativeScrollViewImpl ?: return@runBooleanOnUi false
            val scrollView = view.scrollView ?: return@runBooleanOnUi false
            val targetX = ValueHelper.value2px(x).roundToInt()
            val targetY = ValueHelper.value2px(y).roundToInt()
            val durationMs = ValueHelper.normalizeExplicitScrollAnimationDuration(duration)
            scrollView.animateScrollTo(targetX, targetY, false, durationMs, null)
            true
        }
    }

    /**
     * A blank string yields an empty object, not null, so callers treat it as "no style". Only a
     * parse that returns null makes createPage, createDialogPage and updatePageStyle return false.
     */
    private fun parseStyleJson(styleJson: String): UTSJSONObject? {
        if (styleJson.isBlank()) return UTSJSONObject()
        return JSON.parseType<UTSJSONObject>(styleJson)
    }

    /**
     * Returns "{}" when the app or page is missing, so getPageStyleInKotlin gives an empty JSON
     * object rather than an error for unknown ids.
     */
    private fun getPageStyleJson(appId: Int, pageId: Int): String {
        val app = HostEngine.findAppById(appId) ?: return "{}"
        val page = app.findPageById(pageId) ?: return "{}"
        return JSON.stringify((page as UniPageImpl2).getPageStyle())
    }

    /**
     * Runs block on the UI thread and returns its string. On the UI thread it runs inline;
     * otherwise it posts and waits on a latch with no timeout. Exceptions from block and
     * interruptions of the wait are logged under label and turn into an empty string. The latch
     * countDown/await pair makes the writes to result and error visible to the waiting thread.
     */
    private fun runStringOnUi(label: String, block: () -> String): String {
        var result = ""
        var error: Throwable? = null
        val task = Runnable {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            }
        }
        if (ThreadManager.isUIThread()) {
            task.run()
        } else {
            val latch = CountDownLatch(1)
            ThreadManager.runOnUI {
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            try {
                latch.await()
            } catch (t: Throwable) {
                error = t
            }
        }
        error?.let {
            UniLog.e("JSCBridge", "$label failed", it)
            return ""
        }
        return result
    }

    /**
     * Same pattern as runStringOnUi but returns null on failure, so a failure and a block that
     * itself returns null look the same to the caller.
     */
    private fun runStringOrNullOnUi(label: String, block: () -> String?): String? {
        var result: String? = null
        var error: Throwable? = null
        val task = Runnable {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            }
        }
        if (ThreadManager.isUIThread()) {
            task.run()
        } else {
            val latch = CountDownLatch(1)
            ThreadManager.runOnUI {
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            try {
                latch.await()
            } catch (t: Throwable) {
                error = t
            }
        }
        error?.let {
            UniLog.e("JSCBridge", "$label failed", it)
            return null
        }
        return result
    }

    /**
     * Plain delegation to ElementAttributeManager; runObjectArrayOnUi adds the thread hop, the
     * timeout and the error handling.
     */
    private fun getElementAttributesOnUi(appId: Int, pageId: Int, elementId: Int): Array<Any?> {
        return ElementAttributeManager.getAttributesOnUI(appId, pageId, elementId)
    }

    /**
     * Same pattern as runStringOnUi but returns null on failure, while readElementBoundingRect
     * returns an empty array for missing ids. Callers can therefore tell "not found" (size 0) from
     * "failed" (null).
     */
    private fun runFloatArrayOnUi(label: String, block: () -> FloatArray): FloatArray? {
        var result: FloatArray? = null
        var error: Throwable? = null
        val task = Runnable {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            }
        }
        if (ThreadManager.isUIThread()) {
            task.run()
        } else {
            val latch = CountDownLatch(1)
            ThreadManager.runOnUI {
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            try {
                latch.await()
            } catch (t: Throwable) {
                error = t
            }
        }
        error?.let {
            UniLog.e("JSCBridge", "$label failed", it)
            return null
        }
        return result
    }

    /**
     * Returns four floats in the order x, y, width, height, or an empty array when the app, page
     * or element is missing. Must run on the UI thread; it is reached only through
     * runFloatArrayOnUi.
     */
    private fun readElementBoundingRect(appId: Int, pageId: Int, elementId: Int): FloatArray {
        val app = HostEngine.findAppById(appId) ?: return FloatArray(0)
        val page = app.findPageById(pageId) ?: return FloatArray(0)
        val element = (page as UniPageImpl2).elementManager.value.findElement(elementId) ?: return FloatArray(0)
        val rect = element.getBoundingClientRect()
        return floatArrayOf(
            rect.x.toFloat(),
            rect.y.toFloat(),
            rect.width.toFloat(),
            rect.height.toFloat()
        )
    }

    /**
     * Requires the UI thread. It returns six ints in the order left, right, top, bottom, width,
     * height, or an empty array for an unknown app or page.
     */
    @JvmStatic
    fun getPageBodyInKotlin(appId: Int, pageId: Int): IntArray {
        ThreadManager.checkUIThread("getPageBodyInKotlin")
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return IntArray(0)
        val body = (page as UniPageImpl2).pageBody
        return intArrayOf(
            body.left,
            body.right,
            body.top,
            body.bottom,
            body.width,
            body.height
        )
    }

    /**
     * Has no thread check. An unknown app or page gives four zeros. Until the page has reported
     * its own insets, a copy of the app-level insets is preferred, falling back to the page's
     * values when the app has none. Order is left, right, top, bottom.
     */
    @JvmStatic
    fun getPageSafeAreaInsetsInKotlin(appId: Int, pageId: Int): IntArray {
        val app = HostEngine.findAppById(appId) ?: return intArrayOf(0, 0, 0, 0)
        val page = app.findPageById(pageId) ?: return intArrayOf(0, 0, 0, 0)
        val concretePage = page as UniPageImpl2
        val insets = if (!concretePage.safeAreaReported) {
            app.safeAreaInsets?.copy() ?: concretePage.safeAreaInsets
        } else {
            concretePage.safeAreaInsets
        }
        return intArrayOf(
            insets.left,
            insets.right,
            insets.top,
            insets.bottom
        )
    }

    /**
     * Falls back in steps. An unknown app gives 0; an unknown page gives the app's
     * statusBarHeight, or 0. A page that has not reported yet gives the app value, or else its
     * own. A reported page always gives its own, truncated by toInt (24.9 becomes 24).
     */
    @JvmStatic
    fun getPageStatusBarHeightInKotlin(appId: Int, pageId: Int): Int {
        val app = HostEngine.findAppById(appId) ?: return 0
        val page = app.findPageById(pageId) ?: return app.statusBarHeight ?: 0
        val concretePage = page as UniPageImpl2
        if (!concretePage.safeAreaReported) {
            return app.statusBarHeight ?: concretePage.statusBarHeight.toInt()
        }
        return concretePage.statusBarHeight.toInt()
    }

    @JvmStatic
    fun getPageStyleInKotlin(appId: Int, pageId: Int): String {
        // "{}" means the page was not found, while "" means block threw or the wait was
        // interrupted.
        return runStringOnUi("getPageStyleInKotlin appId:$appId pageId:$pageId") {
            getPageStyleJson(appId, pageId)
        }
    }

    /**
     * Reads scrollX in pixels and converts it with value2dip. A missing page, view or scrollView
     * gives 0f, the same value as an unscrolled view.
     */
    private fun readScrollLeft(appId: Int, pageId: Int, elementId: Int): Float {
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return 0f
        val view = (page as UniPageImpl2).nativeViewManager.value.getView(elementId) as? UniNativeScrollViewImpl ?: return 0f
        val scrollView = view.scrollView ?: return 0f
        return ValueHelper.value2dip(scrollView.getScrollX())
    }

    /**
     * Same lookup as readScrollLeft, reading scrollY.
     */
    private fun readScrollTop(appId: Int, pageId: Int, elementId: Int): Float {
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return 0f
        val view = (page as UniPageImpl2).nativeViewManager.value.getView(elementId) as? UniNativeScrollViewImpl ?: return 0f
        val scrollView = view.scrollView ?: return 0f
        return ValueHelper.value2dip(scrollView.getScrollY())
    }

    /**
     * Same lookup as readScrollLeft, reading the scroll content width.
     */
    private fun readScrollWidth(appId: Int, pageId: Int, elementId: Int): Float {
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return 0f
        val view = (page as UniPageImpl2).nativeViewManager.value.getView(elementId) as? UniNativeScrollViewImpl ?: return 0f
        val scrollView = view.scrollView ?: return 0f
        return ValueHelper.value2dip(scrollView.getScrollWidth())
    }

    /**
     * Same lookup as readScrollLeft, reading the scroll content height.
     */
    private fun readScrollHeight(appId: Int, pageId: Int, elementId: Int): Float {
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return 0f
        val view = (page as UniPageImpl2).nativeViewManager.value.getView(elementId) as? UniNativeScrollViewImpl ?: return 0f
        val scrollView = view.scrollView ?: return 0f
        return ValueHelper.value2dip(scrollView.getScrollHeight())
    }

    /**
     * Returns -1 for a missing page or element so callers can tell it from a real 0. The value is
     * rounded through Float with roundToInt, so 12.5 becomes 13.
     */
    private fun readElementOffsetLeft(appId: Int, pageId: Int, elementId: Int): Int {
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return -1
        val element = (page as UniPageImpl2).elementManager.value.findElement(elementId) ?: return -1
        return element.offsetLeft.toFloat().roundToInt()
    }

    /**
     * Same -1 and rounding rules as readElementOffsetLeft.
     */
    private fun readElementOffsetTop(appId: Int, pageId: Int, elementId: Int): Int {
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return -1
        val element = (page as UniPageImpl2).elementManager.value.findElement(elementId) ?: return -1
        return element.offsetTop.toFloat().roundToInt()
    }

    /**
     * Same -1 and rounding rules as readElementOffsetLeft.
     */
    private fun readElementOffsetWidth(appId: Int, pageId: Int, elementId: Int): Int {
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return -1
        val element = (page as UniPageImpl2).elementManager.value.findElement(elementId) ?: return -1
        return element.offsetWidth.toFloat().roundToInt()
    }

    /**
     * Same -1 and rounding rules as readElementOffsetLeft.
     */
    private fun readElementOffsetHeight(appId: Int, pageId: Int, elementId: Int): Int {
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return -1
        val element = (page as UniPageImpl2).elementManager.value.findElement(elementId) ?: return -1
        return element.offsetHeight.toFloat().roundToInt()
    }

    @JvmStatic
    fun getAppRedirectInfo(appId: Int): String {
        ThreadManager.checkUIThread("getAppRedirectInfo")
        // Empty string when the app is unknown or has no redirectInfo; otherwise the info
        // serialized with JSON.stringify.
        return HostEngine.findAppById(appId)?.redirectInfo?.let { JSON.stringify(it) } ?: ""
    }

    @JvmStatic
    fun getAppSchemeInKotlin(appId: Int): String {
        ThreadManager.checkUIThread("getAppSchemeInKotlin")
        val app = HostEngine.findAppById(appId) ?: return ""
        // Empty string when the app is unknown or has no launchUri.
        return app.launchUri?.toString() ?: ""
    }

    @JvmStatic
    fun getAppStartDuration(appId: Int): Long {
        ThreadManager.checkUIThread("getAppStartDuration")
        // -1L means the app id is unknown.
        return HostEngine.findAppById(appId)?.appStartDuration ?: -1L
    }

    /**
     * Maps the stored appTheme to another code: -1 gives 2, 0 gives 1, and any other value gives
     * 0. An unknown app gives -1. Example: appTheme 1 returns 0.
     */
    @JvmStatic
    fun getAppThemeInKotlin(appId: Int): Int {
        ThreadManager.checkUIThread("getAppThemeInKotlin")
        val app = HostEngine.findAppById(appId) ?: return -1
        val theme = app.appTheme
        if (theme == -1) {
            return 2
        }
        return if (theme == 0) 1 else 0
    }

    @JvmStatic
    fun getDevToolsInfo(): String {
        ThreadManager.checkUIThread("getDevToolsInfo")
        // A null from HostEngine becomes an empty string.
        return HostEngine.getDevToolsInfo() ?: ""
    }

    @JvmStatic
    fun getElementAttributeInKotlin(appId: Int, pageId: Int, elementId: Int, key: String): Any? {
        // Goes through runObjectOnUi, so a UI thread that does not finish within 3000 ms yields
        // null, the same as a failure.
        return runObjectOnUi("getElementAttributeInKotlin appId:$appId pageId:$pageId elementId:$elementId key:$key") {
            ElementAttributeManager.getAttributeOnUI(appId, pageId, elementId, key)
        }
    }

    @JvmStatic
    fun getElementAttributesInKotlin(appId: Int, pageId: Int, elementId: Int): Array<Any?> {
        // Goes through runObjectArrayOnUi, so a timeout, interruption or exception yields an empty
        // array.
        return runObjectArrayOnUi("getElementAttributesInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            getElementAttributesOnUi(appId, pageId, elementId)
        }
    }

    /**
     * Null for a missing page, a missing element, or an element that is not a UniElementImpl;
     * otherwise the element's own string for styleKey.
     */
    private fun getElementPlatformStyleOnUi(appId: Int, pageId: Int, elementId: Int, styleKey: Int): String? {
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return null
        val element = ((page as UniPageImpl2).elementManager.value.findElement(elementId) as? UniElementImpl) ?: return null
        return element.getPlatformStyleString(styleKey)
    }

    /**
     * Unlike the other run*OnUi helpers, the wait is bounded to 3000 ms. On timeout it returns
     * null while the posted task may still run later, and its result is then discarded. Only
     * InterruptedException is caught; the interrupt flag is restored before returning null.
     */
    private fun runObjectOnUi(label: String, block: () -> Any?): Any? {
        var result: Any? = null
        var error: Throwable? = null
        val task = Runnable {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            }
        }
        if (ThreadManager.isUIThread()) {
            task.run()
        } else {
            val latch = CountDownLatch(1)
            ThreadManager.runOnUI {
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            try {
                if (!latch.await(3000, TimeUnit.MILLISECONDS)) {
                    UniLog.e("JSCBridge", "$label timed out after 3000ms")
                    return null
                }
            } catch (t: InterruptedException) {
                Thread.currentThread().interrupt()
                UniLog.e("JSCBridge", "$label interrupted", t)
                return null
            }
        }
        error?.let {
            UniLog.e("JSCBridge", "$label failed", it)
            return null
        }
        return result
    }

    /**
     * Same bounded wait and interrupt handling as runObjectOnUi; every failure returns a fresh
     * empty array instead of null.
     */
    private fun runObjectArrayOnUi(label: String, block: () -> Array<Any?>): Array<Any?> {
        var result: Array<Any?> = arrayOfNulls(0)
        var error: Throwable? = null
        val task = Runnable {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            }
        }
        if (ThreadManager.isUIThread()) {
            task.run()
        } else {
            val latch = CountDownLatch(1)
            ThreadManager.runOnUI {
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            try {
                if (!latch.await(3000, TimeUnit.MILLISECONDS)) {
                    UniLog.e("JSCBridge", "$label timed out after 3000ms")
                    return arrayOfNulls(0)
                }
            } catch (t: InterruptedException) {
                Thread.currentThread().interrupt()
                UniLog.e("JSCBridge", "$label interrupted", t)
                return arrayOfNulls(0)
            }
        }
        error?.let {
            UniLog.e("JSCBridge", "$label failed", it)
            return arrayOfNulls(0)
        }
        return result
    }

    /**
     * Same pattern as runBooleanOnUi but returns -1 on failure, the same value the
     * readElementOffset helpers give for a missing element, so callers cannot tell the two apart.
     */
    private fun runIntOnUi(label: String, block: () -> Int): Int {
        var result = -1
        var error: Throwable? = null
        val task = Runnable {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            }
        }
        if (ThreadManager.isUIThread()) {
            task.run()
        } else {
            val latch = CountDownLatch(1)
            ThreadManager.runOnUI {
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            try {
                latch.await()
            } catch (t: Throwable) {
                error = t
            }
        }
        error?.let { UniLog.e("JSCBridge", "$label failed", it) }
        return if (error == null) result else -1
    }

    /**
     * Returns 0f on failure, the same value the readScroll helpers give for a missing view.
     */
    private fun runFloatOnUi(label: String, block: () -> Float): Float {
        var result = 0f
        var error: Throwable? = null
        val task = Runnable {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            }
        }
        if (ThreadManager.isUIThread()) {
            task.run()
        } else {
            val latch = CountDownLatch(1)
            ThreadManager.runOnUI {
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            try {
                latch.await()
            } catch (t: Throwable) {
                error = t
            }
        }
        error?.let {
            UniLog.e("JSCBridge", "$label failed", it)
            return 0f
        }
        return result
    }

    /**
     * Unbounded wait like runStringOnUi. Any exception or interruption is logged and reported as
     * false, the same as a lookup miss inside block.
     */
    private fun runBooleanOnUi(label: String, block: () -> Boolean): Boolean {
        var result = false
        var error: Throwable? = null
        val task = Runnable {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            }
        }
        if (ThreadManager.isUIThread()) {
            task.run()
        } else {
            val latch = CountDownLatch(1)
            ThreadManager.runOnUI {
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            try {
                latch.await()
            } catch (t: Throwable) {
                error = t
            }
        }
        error?.let { UniLog.e("JSCBridge", "$label failed", it) }
        return if (error == null) result else false
    }

    @JvmStatic
    fun getElementBoundingClientRectInKotlin(appId: Int, pageId: Int, elementId: Int): FloatArray? {
        return runFloatArrayOnUi("getElementBoundingClientRectInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            readElementBoundingRect(appId, pageId, elementId)
        }
    }

    @JvmStatic
    fun getElementOffsetHeightInKotlin(appId: Int, pageId: Int, elementId: Int): Int {
        return runIntOnUi("getElementOffsetHeightInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            readElementOffsetHeight(appId, pageId, elementId)
        }
    }

    @JvmStatic
    fun getElementOffsetLeftInKotlin(appId: Int, pageId: Int, elementId: Int): Int {
        return runIntOnUi("getElementOffsetLeftInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            readElementOffsetLeft(appId, pageId, elementId)
        }
    }

    @JvmStatic
    fun getElementOffsetTopInKotlin(appId: Int, pageId: Int, elementId: Int): Int {
        return runIntOnUi("getElementOffsetTopInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            readElementOffsetTop(appId, pageId, elementId)
        }
    }

    @JvmStatic
    fun getElementOffsetWidthInKotlin(appId: Int, pageId: Int, elementId: Int): Int {
        return runIntOnUi("getElementOffsetWidthInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            readElementOffsetWidth(appId, pageId, elementId)
        }
    }

    @JvmStatic
    fun getElementPlatformStyleStringInKotlin(appId: Int, pageId: Int, elementId: Int, styleKey: Int): String? {
        return runStringOrNullOnUi("getElementPlatformStyleStringInKotlin appId:$appId pageId:$pageId elementId:$elementId styleKey:$styleKey") {
            getElementPlatformStyleOnUi(appId, pageId, elementId, styleKey)
        }
    }

    @JvmStatic
    fun getScrollViewScrollHeightInKotlin(appId: Int, pageId: Int, elementId: Int): Float {
        return runFloatOnUi("getScrollViewScrollHeightInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            readScrollHeight(appId, pageId, elementId)
        }
    }

    @JvmStatic
    fun getScrollViewScrollLeftInKotlin(appId: Int, pageId: Int, elementId: Int): Float {
        return runFloatOnUi("getScrollViewScrollLeftInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            readScrollLeft(appId, pageId, elementId)
        }
    }

    @JvmStatic
    fun getScrollViewScrollTopInKotlin(appId: Int, pageId: Int, elementId: Int): Float {
        return runFloatOnUi("getScrollViewScrollTopInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            readScrollTop(appId, pageId, elementId)
        }
    }

    @JvmStatic
    fun getScrollViewScrollWidthInKotlin(appId: Int, pageId: Int, elementId: Int): Float {
        return runFloatOnUi("getScrollViewScrollWidthInKotlin appId:$appId pageId:$pageId elementId:$elementId") {
            readScrollWidth(appId, pageId, elementId)
        }
    }

    /**
     * Returns -1 without a tab bar host and 0 before initTabBarInKotlin has run. Otherwise the
     * result is the bottom inset from resolveBottomInset plus the bar height converted by value2px
     * and rounded. Example: if value2px turns 50 into 150 and the inset is 48, the result is 198.
     */
    @JvmStatic
    fun getTabBarHeightInKotlin(appId: Int, pageId: Int): Int {
        ThreadManager.checkUIThread("getTabBarHeightInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return -1
        val tabPage = host as UniTabBarPageImpl
        val state = tabPage.selectionState
        if (!state.initialized) return 0
        val tabBarHeight = ValueHelper.value2px(state.style.heightDp).roundToInt()
        return tabPage.resolveBottomInset(tabPage.navigationMode) + tabBarHeight
    }

    @JvmStatic
    fun getTopPageIdInKotlin(appId: Int): Int {
        ThreadManager.checkUIThread("getTopPageIdInKotlin")
        val app = HostEngine.findAppById(appId) ?: return -1
        // -1 both for an unknown app and for an app with no top page.
        return app.pageManager.topPage()?.pageId ?: -1
    }

    /**
     * Replaces the whole tab bar state. The item count is the longest of the five per-item arrays,
     * and shorter arrays fill in defaults: null paths and icons, empty text, visible true, and no
     * badge. Example: three pagePaths and two texts give three items, the third with empty text.
     */
    @JvmStatic
    fun initTabBarInKotlin(
        appId: Int,
        pageId: Int,
        pagePaths: Array<String?>,
        texts: Array<String?>,
        iconPaths: Array<String?>,
        selectedIconPaths: Array<String?>,
        visibleStates: BooleanArray,
        color: String?,
        selectedColor: String?,
        backgroundColor: String?,
        backgroundImage: String?,
        backgroundRepeat: String?,
        borderColor: String?,
        heightDp: Float,
        fontSizeSp: Float,
        iconWidthDp: Float,
        spacingDp: Float,
        redDotColor: String?,
        selectedIndex: Int,
        iconFontStates: BooleanArray,
        iconFontValues: Array<String?>,
        iconFontSizesDp: FloatArray,
        iconFontSrc: String?,
        midButtonFlags: Int,
        midButtonValues: Array<String?>,
        midButtonSizesDp: FloatArray
    ): Boolean {
        ThreadManager.checkUIThread("initTabBarInKotlin")
        val host = findTabBarPage(appId, pageId) ?: return false
        val midButton = OptionsReader.parseMidButton(midButtonFlags, midButtonValues, midButtonSizesDp)
        // iconFontStates, iconFontValues and iconFontSizesDp do not take part in the count; items
        // past their ends get no icon font flag, null strings and a size of -1f.
        val count = maxOf(pagePaths.size, texts.size, iconPaths.size, selectedIconPaths.size, visibleStates.size)
        val items = ArrayList<TabBarItemState>(count)
        for (i in 0 until count) {
            // Four icon font strings per item: text, selectedText, color, selectedColor.
            val fontBase = i * 4
            items.add(
                TabBarItemState(
                    pagePaths.getOrNull(i),
                    texts.getOrNull(i) ?: "",
                    iconPaths.getOrNull(i),
                    selectedIconPaths.getOrNull(i),
                    OptionsReader.parseIconFont(
                        iconFontStates.getOrNull(i) == true,
                        iconFontValues.getOrNull(fontBase),
                        iconFontValues.getOrNull(fontBase + 1),
                        iconFontSizesDp.getOrNull(i) ?: -1f,
                        iconFontValues.getOrNull(fontBase + 2),
                        iconFontValues.getOrNull(fontBase + 3)
                    ),
                    visibleStates.getOrNull(i) ?: true,
                    RedDotNone
                )
            )
        }
        // Null colors fall back to fixed defaults, and negative numbers fall back to 50, 10, 24
        // and 3. Zero passes the check and is kept. Example: heightDp -1 becomes 50, while
        // heightDp 0 stays 0.
        val resolvedColor = color ?: "#7A7E83"
        val resolvedSelectedColor = selectedColor ?: "#3CC51F"
        val resolvedBackgroundColor = backgroundColor ?: "#FFFFFF"
        val resolvedBackgroundRepeat = backgroundRepeat ?: "no-repeat"
        val resolvedBorderColor = borderColor ?: "#000000"
        val resolvedHeight = heightDp.takeIf { it >= 0f } ?: 50f
        val resolvedFontSize = fontSizeSp.takeIf { it >= 0f } ?: 10f
        val resolvedIconWidth = iconWidthDp.takeIf { it >= 0f } ?: 24f
        val resolvedSpacing = spacingDp.takeIf { it >= 0f } ?: 3f
        val resolvedRedDotColor = redDotColor ?: "#FF0000"
        val tabPage = host as UniTabBarPageImpl
        UniTabBarPageImpl.assertMainThread("initTabBar")
        val state = tabPage.selectionState
        // Clears the old items and adds copies whose icon font states are also copied, so the
        // stored state does not share those objects with the local items list.
        state.items.clear()
        state.items.addAll(items.map { item -> item.copy(iconFont = item.iconFont?.copy()) })
        state.style = TabBarStyleState(
            resolvedColor,
            resolvedSelectedColor,
            resolvedBackgroundColor,
            backgroundImage,
            resolvedBackgroundRepeat,
            resolvedBorderColor,
            resolvedHeight,
            resolvedFontSize,
            resolvedIconWidth,
            resolvedSpacing,
            resolvedRedDotColor,
            iconFontSrc,
            midButton?.let { it.copy(iconFont = it.iconFont?.copy()) }
        )
        // Drops any pendingUpdate so it cannot be applied on top of the freshly built style.
        state.pendingUpdate = null
        // An out-of-range index becomes -1. Example: five items with selectedIndex 5 gives -1, and
        // so does any negative value.
        state.selectedIndex = selectedIndex.takeIf { it >= 0 && it < state.items.size } ?: -1
        state.initialized = true
        // The order matters for the shell: set the height first, then compute the bottom inset and
        // store it on the page and shell, make the bar visible with the second argument false,
        // render, and finally cache the parsed background color.
        tabPage.shellView.setTabBarHeight(ValueHelper.value2px(tabPage.selectionState.style.heightDp).roundToInt())
        val bottomInset = tabPage.resolveBottomInset(tabPage.navigationMode)
        tabPage.bottomInset = bottomInset
        tabPage.shellView.setTabBarBottomInset(bottomInset)
        tabPage.shellView.setTabBarVisible(true, false)
        tabPage.tabBarView.render(tabPage.selectionState)
        tabPage.tabBarBackgroundColor = ColorGradientUtils.parseColor(tabPage.selectionState.style.backgroundColor, tabPage.tabBarBackgroundColor)
        return true
    }

    /**
     * Uses osTheme when appTheme is -1; the result is true only when the effective value is 0. An
     * unknown app gives false.
     */
    @JvmStatic
    fun isDarkThemeInKotlin(appId: Int): Boolean {
        ThreadManager.checkUIThread("isDarkThemeInKotlin")
        val app = HostEngine.findAppById(appId) ?: return false
        val theme = app.appTheme
        return (if (theme == -1) app.osTheme else theme) == 0
    }

    /**
     * Loads into the app-wide map held by app.lazyMap and returns true once loading has started.
     * The result is posted onto the native main queue with a null errCode sent as 0.
     */
    @JvmStatic
    fun loadFontFaceInKotlin(appId: Int, requestId: Int, family: String, source: String): Boolean {
        ThreadManager.checkUIThread("loadFontFaceInKotlin")
        val app = HostEngine.findAppById(appId) ?: return false
        TypefaceManager.loadFontFaceFast(app, family, source, app.lazyMap.value) { result ->
            ThreadManager.runOnNativeMainQueue {
                nativeNotifyLoadFontFaceResult(appId, requestId, result.success, result.errCode ?: 0, result.errMsg)
            }
        }
        return true
    }

    /**
     * Same as loadFontFaceInKotlin, but the font goes into the page's own fontsMap, and the result
     * carries the pageId.
     */
    @JvmStatic
    fun loadPageFontFaceInKotlin(appId: Int, pageId: Int, requestId: Int, family: String, source: String): Boolean {
        ThreadManager.checkUIThread("loadPageFontFaceInKotlin")
        val app = HostEngine.findAppById(appId) ?: return false
        val page = app.findPageById(pageId) ?: return false
        TypefaceManager.loadFontFaceFast(app, family, source, (page as UniPageImpl2).fontsMap.value) { result ->
            ThreadManager.runOnNativeMainQueue {
                nativeNotifyPageLoadFontFaceResult(
                    appId,
                    pageId,
                    requestId,
                    result.success,
                    result.errCode ?: 0,
                    result.errMsg
                )
            }
        }
        return true
    }

    /**
     * Returns an "F:106602:..." string when the page has no fullscreen element, without calling
     * exitFullscreen. As with requestElementFullscreenInKotlin, the returned string reflects only
     * a callback that has run before exitFullscreen returns.
     */
    private fun exitFullscreenOnUi(appId: Int, pageId: Int): String {
        val app = HostEngine.findAppById(appId)
            ?: return "F:106603:Page is not ready or page is destroyed"
        val page = app.findPageById(pageId)
            ?: return "F:106603:Page is not ready or page is destroyed"
        val concretePage = page as UniPageImpl2
        if (concretePage.fullscreenElement == null) {
            return "F:106602:Page does not contain a fullscreen element"
        }
        var result = "F:106602:Page does not contain a fullscreen element"
        concretePage.exitFullscreen(
            ExitFullscreenOptions(
                success = { result = "S:" },
                fail = { error -> result = "F:${error.errCode}:${error.errMsg}" },
                complete = null
            )
        )
        return result
    }

    @JvmStatic
    fun exitFullscreenInKotlin(appId: Int, pageId: Int): String {
        // An empty string means block threw or the wait was interrupted; the other results are the
        // encoded strings from exitFullscreenOnUi.
        return runStringOnUi("exitFullscreenInKotlin appId:$appId pageId:$pageId") {
            exitFullscreenOnUi(appId, pageId)
        }
    }

    /**
     * Must run on the UI thread, as it does through runBooleanOnUi. False means the page or scroll
     * view was not found.
     */
    private fun scrollLeftOnUi(appId: Int, pageId: Int, elementId: Int, value: Float): Boolean {
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) ?: return false
        val view = (page as UniPageImpl2).nativeViewManager.value.getView(elementId) as? UniNativeScrollViewImpl ?: return false
        view.scrollLeft(value)
        return true
    }

    // Eight floats per touch: identifier, clientX/Y, pageX/Y, screenX/Y, force.
    @JvmStatic private fun packTouchPoints(event: UniTouchEvent): FloatArray {
        val result = FloatArray((event.touches.size + event.changedTouches.size) * 8)
        var index = 0
        fun write(point: UniTouch) {
            result[index++] = point.identifier.toFloat()
            result[index++] = point.clientX.toFloat()
            result[index++] = point.clientY.toFloat()
            result[index++] = point.pageX.toFloat()
            result[index++] = point.pageY.toFloat()
            result[index++] = point.screenX.toFloat()
            result[index++] = point.screenY.toFloat()
            result[index++] = point.force?.toFloat() ?: 0f
        }
        event.touches.forEach(::write)
        event.changedTouches.forEach(::write)
        return result
    }

    /**
     * A Boolean is returned as is. A Number counts as true when its toInt() is nonzero, so 0.5 is
     * false. A String is true only for "true" in any case, so "1" is false. Anything else,
     * including null, gives defaultValue.
     */
    private fun readBoolean(value: Any?, defaultValue: Boolean): Boolean {
        if (value is Boolean) return value
        if (value is Number) return value.toInt() != 0
        if (value is String) return value.equals("true", ignoreCase = true)
        return defaultValue
    }

    /**
     * Looks the page up in pagesById and logs a warning for a missing app or a page that is not a
     * TabBarHost. Every tab bar entry point returns false on the null result, except
     * getTabBarHeightInKotlin, which returns -1.
     */
    @JvmStatic private fun findTabBarPage(appId: Int, pageId: Int): TabBarHost? {
        val app = HostEngine.findAppById(appId)
        if (app == null) {
            UniLog.w("JSCBridge", "TabBar bridge failed: app not found, appId=$appId, pageId=$pageId")
            return null
        }
        val host = app.pageManager.pagesById[pageId] as? TabBarHost
        if (host == null) {
            UniLog.w("JSCBridge", "TabBar bridge failed: page is missing or not TabBar, appId=$appId, pageId=$pageId")
        }
        return host
    }

    /**
     * Null or blank input gives null before parsing, and a parse that yields null also gives null,
     * so callers receive null options rather than an error.
     */
    @JvmStatic private fun parseOptionsJson(optionsJson: String?): Map<String, Any?>? {
        if (optionsJson == null || optionsJson.isBlank()) return null
        return JSON.parseType<UTSJSONObject>(optionsJson)?.toMap()
    }
}
