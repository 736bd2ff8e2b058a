/*
 * Serializes page navigation and dialog show/hide through two queues, each gated by an atomic flag
 * so that at most one action of each kind runs at a time. An action keeps its flag set until its
 * completion callback clears it and drains again, so an action that never completes stalls its
 * queue. pushPage and removePage route by page kind: type 2 pages go to the dialog queue,
 * non-dialog tab bar children are handled without an activity, and other pages start or close an
 * activity through routeState. destroyPage unlinks a page from the id registry, the page stack and
 * the dialog stack together.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.runtime.UniDialogPage
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manages page navigation serialization and live page registry for an [AppRuntime].
 */
class PageManager(val host: AppRuntime) {

    /**
     * Checked by both drains; while it is true, queued actions wait for a later drain call made
     * after it is cleared.
     */
    @Volatile
    var paused = false
    /**
     * Registry of live pages by pageId; an entry is removed only for the exact instance being
     * destroyed.
     */
    val pagesById = ConcurrentHashMap<Int, UniPageImpl2>()
    val activePages = ArrayList<UniPageImpl2>()
    val dialogPages = ArrayList<PageDialog>()
    /**
     * Set from the moment a navigation action is polled until that action's completion callback
     * resets it.
     */
    val navigating = AtomicBoolean(false)
    val navQueue = ConcurrentLinkedQueue<Action>()
    val dialogQueue = ConcurrentLinkedQueue<Action>()
    val dialogBusy = AtomicBoolean(false)

    /** The top-most page: the newest dialog owned by the top page or its activity, otherwise the top page (or a tab bar's selected child). */
    fun getPage(pageId: Int): UniPageImpl2? = pagesById[pageId]

    fun topPage(): UniPageImpl2? {
        val base = activePages.lastOrNull()
        val tab0 = if (base is UniTabBarPageImpl) base else null
        // The selected tab key looks up the child; with no selection or no matching child, the tab
        // bar itself is used.
        val currentTabChild = tab0?.run {
            val idx = selectionState.selectedKey
            idx?.let { childPages[it] }
        }
        val fallback = currentTabChild ?: base

        if (base == null || dialogPages.isEmpty()) return fallback

        val baseActivity = base.activity
        // Scans dialogs newest first and skips those whose owner is not a UniPageImpl2. Example:
        // with base B and dialogs [d1 owned by B, d2 owned by A in another activity], d1 is
        // returned, because d2 matches neither B nor B's activity.
        for (i in dialogPages.size - 1 downTo 0) {
            val dialog = dialogPages[i]
            val dialogOwner = dialog.page as? UniPageImpl2 ?: continue
            if (dialogOwner === base || (baseActivity != null && dialogOwner.activity === baseActivity)) {
                return dialog
            }
        }

        return fallback
    }

    fun drainDialogQueue() {
        if (paused || dialogBusy.get() || dialogQueue.isEmpty()) return
        // The earlier checks are only a cheap exit; this compare-and-set lets just one caller
        // start an action. If another thread emptied the queue in the meantime, the flag is
        // released again.
        if (!dialogBusy.compareAndSet(false, true)) return
        val next = dialogQueue.poll()
        if (next != null) next.run() else dialogBusy.set(false)
    }

    fun drainNavQueue() {
        if (paused || navigating.get() || navQueue.isEmpty()) return
        if (!navigating.compareAndSet(false, true)) return
        val next = navQueue.poll()
        if (next != null) next.run() else navigating.set(false)
    }

    fun pushPage(
        page: UniPageImpl2,
        options: Map<String, Any?>?,
        onPresented: (() -> Unit)?,
    ) {
        // A non-dialog page inside a tab bar starts no activity; the callback runs at once and
        // nothing is queued.
        if (page.getParent() is UniTabBarPageImpl && page.getType() != 2) {
            onPresented?.invoke()
            return
        }

        val animationType = AnimationTypes.resolve(options?.get("animationType"))
        // Type 2 pages go through the dialog queue instead of the navigation queue.
        if (page.getType() == 2) {
            val action = Action { openOrDefer(page, options, animationType, onPresented) }
            synchronized(this) {
                dialogQueue.add(action)
                drainDialogQueue()
            }
            return
        }

        enqueueNav(
            Action {
                activePages += page
                val resolvedType = AnimationTypes.resolve(animationType)
                val durationMillis = ValueHelper.getLong(
                    options?.get("animationDuration"),
                    300,
                ).coerceAtLeast(0L)
                // Snap the requested duration to one of the supported steps
                val webDelay = when {
                    durationMillis <= 0L -> 0
                    durationMillis <= 100L -> 50
                    durationMillis <= 225L -> 150
                    else -> 300
                }
                host.routeState.startPageActivity(page, resolvedType, webDelay) { finishNavigation(onPresented) }
            }
        )
    }

    fun removePage(page: UniPageImpl2, options: Map<String, Any?>?, onRemoved: (() -> Unit)?) {
        // A non-dialog tab child is destroyed directly inside a navigation action, which releases
        // the flag itself because no activity close follows.
        if (page.getParent() is UniTabBarPageImpl && page.getType() != 2) {
            val action = Action {
                destroyPage(page)
                onRemoved?.invoke()
                navigating.set(false)
                drainNavQueue()
            }
            synchronized(this) {
                navQueue.add(action)
                drainNavQueue()
            }
            return
        }

        val animationType = AnimationTypes.resolve(options?.get("animationType"))
        if (page.getType() == 2) {
            enqueueDialog(Action { openDialogInternal(page, options, animationType, onRemoved) })
            return
        }

        enqueueNav(
            Action {
                activePages.remove(page)
                // An explicit duration is snapped the same way as in pushPage; without one, the
                // page's layoutDelay is used unchanged.
                val webDelay = if (options != null && options.containsKey("animationDuration")) {
                    val durationMillis = ValueHelper.getLong(
                        options["animationDuration"],
                        300,
                    ).coerceAtLeast(0L)
                    // Snap the requested duration to one of the supported steps
                    when {
                        durationMillis <= 0L -> 0
                        durationMillis <= 100L -> 50
                        durationMillis <= 225L -> 150
                        else -> 300
                    }
                } else {
                    page.layoutDelay
                }
                // onRemoved runs before the page is destroyed, and the next navigation can start
                // only after both.
                host.routeState.closePageActivity(page, animationType, webDelay, false) {
                    onRemoved?.invoke()
                    destroyPage(page)
                    navigating.set(false)
                    drainNavQueue()
                }
            }
        )
    }

    private fun removeDialog(
        dialog: PageDialog,
        options: Map<String, Any?>?,
        animationType: Int,
        onRemoved: (() -> Unit)?,
        onComplete: () -> Unit,
    ) {
        // The dialog is dropped from the stack before hiding, so topPage stops returning it during
        // the hide. The page is destroyed in the removal callback, and onComplete frees the dialog
        // queue.
        dialogPages.remove(dialog)
        dialog.hide(options, animationType, { onRemoved?.invoke(); destroyPage(dialog) }, onComplete)
    }

    fun closeDialog(dialog: PageDialog) {
        // Acts only on the instance registered under its id, so a stale or already destroyed
        // dialog is ignored. This path bypasses the dialog queue and calls no hide.
        if (pagesById[dialog.pageId] !== dialog) return
        val owner = dialog.page
        dialogPages.remove(dialog)
        owner?.removeDialogPage(dialog)
        destroyPage(dialog)
    }

    fun closeAll(detachLaunchPages: Boolean, onComplete: () -> Unit) {
        val action = Action {
            // Snapshot to avoid ConcurrentModificationException: destroying pages modifies activePages
            val snapshot = ArrayList(activePages)
            // With nothing on the stack, the remaining registered pages are destroyed and the
            // action completes at once.
            if (snapshot.isEmpty()) {
                destroyAllPages()
                onComplete()
                navigating.set(false)
                drainNavQueue()
            } else {
                // Counts finished pages so that completion runs once, when the last page is done,
                // whether it was detached synchronously or closed through an activity callback.
                // Example: with three pages, completion runs only on the third increment.
                val remaining = AtomicInteger(0)
                val total = snapshot.size
                for (page in snapshot) {
                    val launchActivity = page.activity as? AppLaunchActivity
                    if (detachLaunchPages && launchActivity != null) {
                        launchActivity.detachPagePreservingLaunchActivity(page)
                        destroyPage(page)
                        if (remaining.incrementAndGet() == total) {
                            destroyAllPages()
                            onComplete()
                            navigating.set(false)
                            drainNavQueue()
                        }
                    } else {
                        host.routeState.closePageActivity(page, 17, 0, true) {
                            destroyPage(page)
                            if (remaining.incrementAndGet() == total) {
                                destroyAllPages()
                                onComplete()
                                navigating.set(false)
                                drainNavQueue()
                            }
                        }
                    }
                }
            }
        }
        synchronized(this) {
            navQueue.add(action)
            drainNavQueue()
        }
    }

    private fun enqueueDialog(action: Action) {
        // Adding and draining under the manager's monitor keeps enqueue calls from different
        // threads from interleaving.
        synchronized(this) {
            dialogQueue.add(action)
            drainDialogQueue()
        }
    }

    private fun enqueueNav(action: Action) {
        synchronized(this) {
            navQueue.add(action)
            drainNavQueue()
        }
    }

    fun destroyPage(page: UniPageImpl2) {
        // Collect tab child pages first; they are destroyed after this page
        val children = ArrayList<UniPageImpl2>()
        if (page is UniTabBarPageImpl) {
            for (childPage in page.childPages.values) {
                children.add(childPage)
            }
        }

        val parent = page.getParent() as? UniTabBarPageImpl
        parent?.removeChildItem(page.pageId.toString())

        val diag = page as? PageDialog
        if (diag != null) {
            diag.page?.removeDialogPage(page as UniDialogPage)
        }

        activePages.remove(page)
        dialogPages.remove(page)
        // The two-argument remove leaves the entry alone if the id now maps to a different
        // instance.
        pagesById.remove(page.pageId, page)

        page.notifyClose()
        page.destroy2()

        for (child in children) {
            destroyPage(child)
        }
    }

    fun destroyAllPages() {
        val snapshot = pagesById.values.toList()
        for (page in snapshot) {
            // Skips pages already removed by an earlier recursive destroy, such as tab children
            // destroyed together with their tab bar.
            if (pagesById[page.pageId] === page) {
                destroyPage(page)
            }
        }
    }

    private fun finishNavigation(onPresented: (() -> Unit)?) {
        // The callback runs before the flag is cleared, so the next navigation cannot start ahead
        // of it.
        onPresented?.invoke()
        navigating.set(false)
        drainNavQueue()
    }

    private fun openOrDefer(
        page: UniPageImpl2,
        options: Map<String, Any?>?,
        animationType: Int,
        onPresented: (() -> Unit)?,
    ) {
        val j = page as? PageDialog
        // A type 2 page that is not a PageDialog releases the dialog flag at once so the queue
        // does not stall.
        if (j == null) {
            dialogBusy.set(false)
            drainDialogQueue()
            return
        }
        val owner = j.page as? UniPageImpl2
        if (owner != null) {
            // With an owner, the owner's dialog route decides when openDialogStep runs, and the
            // trailing callback frees the dialog queue.
            owner.enqueueDialogRoute(
                j,
                true,
                { complete -> openDialogStep(j, options, animationType, onPresented, complete) },
            ) { dialogBusy.set(false); drainDialogQueue() }
        } else {
            val complete = { dialogBusy.set(false); drainDialogQueue() }
            if (!dialogPages.contains(j)) {
                dialogPages.add(j)
            }
            j.show2(options, animationType, onPresented, complete)
        }
    }

    private fun openDialogInternal(
        page: UniPageImpl2,
        options: Map<String, Any?>?,
        animationType: Int,
        onRemoved: (() -> Unit)?,
    ) {
        val j = page as? PageDialog
        if (j == null) {
            dialogBusy.set(false)
            drainDialogQueue()
            return
        }
        val owner = j.page as? UniPageImpl2
        // While the owner is not ready, removal is deferred through the owner's dialog route;
        // otherwise the dialog is hidden immediately.
        if (owner != null && !owner.pageReady) {
            owner.enqueueDialogRoute(
                j,
                false,
                { complete -> openDialogDeferred(j, options, animationType, onRemoved, complete) },
            ) { dialogBusy.set(false); drainDialogQueue() }
        } else {
            removeDialog(j, options, animationType, onRemoved) { dialogBusy.set(false); drainDialogQueue() }
        }
    }

    private fun openDialogStep(
        dialog: PageDialog,
        options: Map<String, Any?>?,
        animationType: Int,
        onPresented: (() -> Unit)?,
        onComplete: () -> Unit,
    ) {
        // The contains check keeps a dialog that is shown again from being listed twice.
        if (!dialogPages.contains(dialog)) {
            dialogPages.add(dialog)
        }
        dialog.show2(options, animationType, onPresented, onComplete)
    }

    private fun openDialogDeferred(
        dialog: PageDialog,
        options: Map<String, Any?>?,
        animationType: Int,
        onRemoved: (() -> Unit)?,
        onComplete: () -> Unit,
    ) {
        removeDialog(dialog, options, animationType, onRemoved, onComplete)
    }
}
