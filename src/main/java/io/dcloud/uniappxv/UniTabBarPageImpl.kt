/*
 * Tab-bar shell page that hosts other pages as child items, keyed by page-id string, inside a
 * TabBarContainer with a TabBarView. childPages mirrors the shell's children, and selectionState
 * holds the selected key, index, items and visibility. A key must be appended before
 * switchSelectedChild can select it. Tab and middle-button clicks reach eventListener, child
 * mutators must run on the UI thread, and selection or offset changes post a safe-area update to
 * the selected child.
 */
package io.dcloud.uniappxv

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.Map

internal class UniTabBarPageImpl(
    pageId: Int,
    pageUrl: String,
    app: AppRuntime,
    pageProps: Map<String, Any?>?
) : UniPageImpl2(
    pageId,
    pageUrl,
    app,
    pageProps,
    PageType.TAB_BAR
), TabBarHost {
    override fun getType(): Int = 3
    /**
     * Receives ItemTap(index) for tab clicks and TabBarEventKind.DEFAULT for the middle button; it
     * is cleared on destroy.
     */
    var eventListener: EventListener? = null

    var tabBarTopInset: Int = 0
        private set

    var bottomInset: Int = 0
    var tabBarToggleCount: Int = 0

    val selectionState = TabBarConfig()
    /**
     * Insertion-ordered map from page-id string to child page, whose keys are kept in step with
     * the shell's children.
     */
    val childPages = LinkedHashMap<String, UniPageImpl2>()
    private var pendingIndex: Int = -1

    /**
     * Built during construction and installed as the page view's shell content. It must be
     * declared before tabBarView, because tabBarView's initializer hands the tab bar to it.
     */
    val shellView: TabBarContainer = TabBarContainer(
        application = HostEngine.application,
        onOffsetChanged = { refreshSelectedChild(this) }
    ).also { pageView.setShellContent(it) }

    val tabBarView: TabBarView = TabBarView(
        application = HostEngine.application,
        pageContext = app,
        onTabClick = { index: Int -> notifyTabIndex(this, index) },
        onMidButtonClick = { dispatchDefaultEvent(this) }
    ).also { shellView.setTabBarView(it) }

    /**
     * 取出当前选中 Tab 对应的子页面，并在其视图上 post 一次按当前 Activity 的刷新。
     */
    fun attachSelectedChild() {
        val key = selectionState.selectedKey ?: return
        val child = childPages[key] ?: return
        val activity = activity ?: return
        // Posting defers the update to the child's view queue, and postAttachChild checks again
        // that the child is alive and still parented here when the task runs.
        child.pageView.post { postAttachChild(child, this, activity = activity) }
    }

    fun setTabBarShown(animated: Boolean, allowInputFallback: Boolean) {
        // The animated argument is what gets stored as visibility, so an unchanged value returns
        // before any view or window work is done.
        if (selectionState.visible == animated) {
            return
        }
        selectionState.visible = animated
        shellView.setTabBarVisible(animated, allowInputFallback)
        val window = activity?.window ?: return
        // When a secondary bar color is set, it is applied alone and the method returns. Otherwise
        // the navigation bar follows the tab bar background while the tab bar is shown and the
        // page background while it is hidden.
        secondaryBarBgColor?.let { color: String ->
            applyNavigationBackground(window, navColor = color)
            return
        }
        applyNavigationBarStyle(
            window,
            navigationFrontColor = null,
            navigationBackColor = if (selectionState.visible) tabBarBackgroundColor else backgroundColor
        )
    }

    fun removeChildItem(key: String) {
        assertMainThread("removeItem")
        val child = childPages.remove(key)
        if (child != null) {
            shellView.removeChild(key)
            // The parent and detached flags are reset only if the child still points to this
            // shell; an unknown key does nothing.
            if (child.parentPage == this) {
                child.parentPage = null
                child.detached = false
            }
        }
    }

    fun appendChildItem(key: String) {
        assertMainThread("appendItem")
        if (key.isEmpty() || childPages.containsKey(key)) {
            return
        }

        // The key must parse as an int page id, so "12" looks up page 12, while "abc" yields null
        // and is logged and ignored.
        val child = key.toIntOrNull()?.let { app.pageManager.getPage(it) } as? UniPageImpl2

        if (child == null || child === this) {
            UniLog.w("UniTabBarPage", "appendItem ignored: shell=${pageId}, child=$key")
            return
        }
        // The child is linked and stored before the shell is asked to add its view, and each of
        // these steps is undone if the shell rejects it.
        child.parentPage = this
        child.detached = true
        childPages[key] = child
        if (!shellView.addChild(key, child.pageView)) {
            childPages.remove(key)
            child.parentPage = null
            child.detached = false
            UniLog.w(
                "UniTabBarPage",
                "appendItem failed: host rejected child, shell=${pageId}, child=$key"
            )
        }
    }

    fun switchSelectedChild(key: String, index: Int) {
        assertMainThread("switchSelect")
        if (!childPages.containsKey(key)) {
            UniLog.w("UniTabBarPage", "switchSelect ignored: shell=${pageId}, child=$key, index=$index")
            return
        }
        val config = selectionState
        // The index must lie within the items' indices: with three items, 0 to 2 pass and 3 is
        // logged and ignored.
        if (key.isEmpty() || index !in config.items.indices) {
            UniLog.w(
                "UniTabBarPage",
                "switchSelect ignored: invalid state, shell=${pageId}, child=$key, index=$index"
            )
            return
        }
        config.selectedKey = key
        config.selectedIndex = index

        if (!shellView.selectChild(key)) {
            UniLog.w(
                "UniTabBarPage",
                "switchSelect failed: host child missing, shell=${pageId}, child=$key, index=$index"
            )
            return
        }

        val child = childPages[key] ?: return
        // The child takes this shell's activity, which may be null, and the styling below runs
        // only if the child then has an activity.
        child.attachActivity(activity)
        val childActivity = child.activity
        if (childActivity != null) {
            child.setBodyVisibility(child.pageView.hideStatusBar)
            child.applyNavigationBarTextStyle(child.pageProps, childActivity.window)
            child.hideBottomNavigation(child.hideBottomNavigationIndicator)
            if (child.type != 2) {
                val parentTab = child.parentPage as? UniTabBarPageImpl
                val parentSelectedPage = parentTab?.run {
                    selectionState.selectedKey?.let(childPages::get)
                }
                // Since selectedKey was just set to key, a child parented by this shell counts as
                // selected and takes its own orientation.
                if (parentTab == null || parentSelectedPage === child) {
                    childActivity.setPageActivityOrientation(child.pageOrientation)
                }
            }
        }
        val pageActivity = activity
        if (pageActivity != null) {
            child.pageView.post { attachChildIfActive(child, this, pageActivity) }
        }
        // The tab bar is rendered last so that it shows the index written above.
        tabBarView.render(selectionState)
    }

    fun resolveBottomInset(statusBarHeight: Int): Int {
        val activity = activity ?: return bottomInset
        // Without an activity, the stored bottomInset is returned. Values 3, 5 and 6 give 0, and
        // every other value asks getNavigationBarInset.
        return when (statusBarHeight) {
            3, 5, 6 -> 0

            else -> {
                getNavigationBarInset(activity = activity, navbarHeight = statusBarHeight)
            }
        }
    }

    /** The system navigation bar's height under the tab bar, in px: none under three-button navigation unless it is translucent. */
    private fun getNavigationBarInset(activity: UniPageActivity, navbarHeight: Int): Int {
        if (navbarHeight == 4 && !androidThreeButtonNavigationTranslucent) return 0
        // When no root window insets are available, 0 is returned.
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return 0
        return insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
    }

    override fun onDestroy2() {
        // Returns early once destroyed is set. Otherwise children still linked here are released,
        // and both views are destroyed before the parent class's teardown.
        if (destroyed.get()) {
            return
        }
        childPages.values.forEach { child ->
            if (child.parentPage === this) {
                child.parentPage = null
                child.detached = false
            }
        }
        childPages.clear()
        eventListener = null
        pendingIndex = -1
        tabBarView.destroy()
        shellView.destroy()
        super.onDestroy2()
    }

    override fun onAttachActivity(activity: UniPageActivity) {
        childPages.values.forEach { child ->
            if (child.activity != null || child.pageId.toString() == selectionState.selectedKey) {
                child.attachActivity(activity = activity)
            }
        }
    }

    override fun onStatusBarHeightChanged(statusBarHeight: Int) {
        // The resolved inset is stored first so that resolveBottomInset can fall back to it while
        // no activity is attached.
        bottomInset = resolveBottomInset(statusBarHeight)
        shellView.setTabBarBottomInset(bottomInset)
    }

    companion object {
        private fun refreshSelectedChild(page: UniTabBarPageImpl) {
            page.attachSelectedChild()
        }

        private fun notifyTabIndex(page: UniTabBarPageImpl, index: Int) {
            page.eventListener?.onEvent(ItemTap(index))
        }

        private fun dispatchDefaultEvent(page: UniTabBarPageImpl) {
            page.eventListener?.onEvent(TabBarEventKind.DEFAULT)
        }

        fun assertMainThread(operation: String) {
            ThreadManager.checkUIThread("UniTabBarPageImpl.$operation must be called on UI thread")
        }

        private fun attachChildIfActive(
            child: UniPageImpl2,
            page: UniTabBarPageImpl,
            activity: UniPageActivity
        ) {
            // These conditions are checked when the posted task runs, because the child may have
            // been destroyed or removed between posting and running.
            if (!child.destroyed.get() && child.parentPage === page) {
                child.updateSafeAreaInsets(activity, null)
            }
        }

        private fun postAttachChild(
            child: UniPageImpl2,
            page: UniTabBarPageImpl,
            activity: UniPageActivity
        ) {
            if (!child.destroyed.get() && child.parentPage === page) {
                child.updateSafeAreaInsets(activity, null)
            }
        }
    }
}
