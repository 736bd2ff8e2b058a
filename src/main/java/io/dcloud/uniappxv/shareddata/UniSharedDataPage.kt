/*
 * Coordinates one page's shared-data rendering and job flushing across three lanes. The C DOM lane
 * runs on the DOM thread, the KT Element lane on the element thread, and the UI lane runs directly
 * on the calling thread. Each async call raises the page's render counter and starts a countdown
 * that every lane decrements in its finally block. The last decrement posts to the native main
 * queue, which resets flags of the touched shared data, settles the promise and releases the
 * render lock. Child scopes share their scope's page and register by vue id, so text-layout
 * batches can be routed to them.
 */
package io.dcloud.uniappxv.shareddata

import android.util.SparseArray
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.vue.reactivity.ReactiveEffect
import io.dcloud.uniappxv.vue.vueElementHandler
import io.dcloud.uniappxv.vue.vueNativeViewHandler
import io.dcloud.uts.console
import java.util.concurrent.atomic.AtomicInteger

abstract class UniSharedDataPage : UniSharedDataComponent {
    /**
     * A Long is a page id: the page is looked up through the current app's page manager and this
     * instance becomes its own scope. A UniSharedDataPage argument makes a child scope that reuses
     * that scope's page and registers in its registry. Any other type throws.
     */
    constructor(pageIdOrScope: Any, options: UniSharedDataComponentOptions) : super(null, options) {
        when (pageIdOrScope) {
            is Long -> {
                this._scope = this
                // The id is narrowed with toInt before lookup, and the page must be a
                // UniPageImpl2; a missing app, manager or page ends in the IllegalStateException
                // below.
                val page = HostEngine.currentApp?.pageManager?.getPage(pageIdOrScope.toInt()) as UniPageImpl2?
                if (page == null) {
                    throw IllegalStateException("Page with id $pageIdOrScope not found")
                }
                this._page = page
            }

            is UniSharedDataPage -> {
                this._scope = pageIdOrScope
                this._page = pageIdOrScope._page
                this._scope?._registerComponent(this)
            }

            else -> {
                throw IllegalArgumentException("Invalid argument type: expected Int or UniSharedDataPage, but got ${pageIdOrScope::class.simpleName}")
            }
        }
    }

    /**
     * Splits elapsed nanoseconds into whole milliseconds plus a zero-padded microsecond remainder,
     * e.g. 12,345,678 ns gives 12345 µs and logs "12.345ms", while 7,000 ns gives "0.007ms".
     */
    private fun logAsyncThreadCost(scene: String, lane: String, startTime: Long) {
        val costNs = System.nanoTime() - startTime
        val costUs = costNs / 1_000L
        val costMs = costUs / 1_000L
        val costUsRemainder = (costUs % 1_000L).toString().padStart(3, '0')
        UniLog.i(
            TAG,
            "$scene $lane 线程耗时 ${costMs}.${costUsRemainder}ms, app=${_page.appId}, page=${_page.pageId}, thread=${Thread.currentThread().name}"
        )
    }

    private fun logAsyncThreadSkipped(scene: String, lane: String) {
        UniLog.i(
            TAG,
            "$scene $lane 线程无任务，耗时 0.000ms, app=${_page.appId}, page=${_page.pageId}, thread=${Thread.currentThread().name}"
        )
    }

    /**
     * Keyed by each component's _vueId, and read by _flushTextLayouts to route per-component
     * layout requests.
     */
    val _componentRegistry = SparseArray<UniSharedDataComponent>()
    /**
     * Emptied by _resetAllFlags once a render or flush completes.
     */
    val _sharedDataSet = mutableSetOf<UniSharedData>()
    /**
     * Swapped for a fresh list in _flushJobsAsync before the old jobs run, so jobs queued
     * meanwhile wait for the next flush.
     */
    var _kotlinElementJobs: MutableList<ReactiveEffect<*>> = mutableListOf()
    var _nativeViewJobs: MutableList<ReactiveEffect<*>> = mutableListOf()

    open external fun nativeRenderNative()
    open external fun nativeFlushJobsNative()
    external fun nativeResolveRenderPromise(promiseToken: Long)
    external fun nativeRejectRenderPromise(promiseToken: Long, message: String?)
    external fun nativeResolveFlushJobsPromise(promiseToken: Long)
    external fun nativeRejectFlushJobsPromise(promiseToken: Long, message: String?)

    /**
     * The returned promise settles only after all three lanes have finished, whether they
     * succeeded or failed.
     */
    fun _renderAsync(promiseToken: Long) {
        // A released instance rejects at once, before the render counter is touched, so there is
        // nothing to release later.
        if (nativePtr == 0L) {
            nativeRejectRenderPromise(
                promiseToken,
                "UniSharedDataPage.nativePtr is 0: the Kotlin instance created by the C++ layer " +
                    "for JS-driven rendering has already been released"
            )
            return
        }

        // 异步渲染期间持有页面的渲染计数，结果通知后再释放
        val page = _page as? UniPageImpl2
        if (page != null) {
            // The increment is made under renderLock, and releaseRenderLock in the completion
            // block undoes it after the promise settles.
            synchronized(page.renderLock) {
                page.renderCounter.incrementAndGet()
            }
        }

        // DOM 线程 / UI 线程 / Element 线程共 3 个任务全部完成后，才通知渲染结果
        val pending = AtomicInteger(3)

        // Only the call that brings pending to zero posts the completion, so the promise settles
        // once even though three threads call this.
        val releaseAsync: () -> Unit = {
            if (pending.decrementAndGet() == 0) {
                ThreadManager.runOnNativeMainQueue {
                    try {
                        _resetAllFlags()
                        nativeResolveRenderPromise(promiseToken)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        nativeRejectRenderPromise(promiseToken, e.message)
                    } finally {
                        // 结果通知后释放渲染计数
                        page?.releaseRenderLock()
                    }
                }
            }
        }

        // Lane exceptions are only printed, and the finally block still counts the lane down, so a
        // failed lane does not block resolution.
        ThreadManager.runOnDom {
            val t0 = System.nanoTime()
            try {
                nativeRenderNative()
                _page.calculateLayout()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                logAsyncThreadCost("_renderAsync", "C DOM", t0)
                releaseAsync()
            }
        }

        ThreadManager.runOnElement {
            val t0 = System.nanoTime()
            try {
                val elementHandler = vueElementHandler
                val component = elementHandler.createComponent(this)
                // Unmounting is posted back to the element thread, which is the thread that
                // created and inserted the component.
                _page.addOnDestroyListener {
                    ThreadManager.runOnElement {
                        vueElementHandler.unmountComponent(component)
                    }
                }
                elementHandler.insert(component, _page.getBodyElement())
                elementHandler.flushPostFlushCbs()
                _page.applyPendingBindings()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                logAsyncThreadCost("_renderAsync", "KT Element", t0)
                releaseAsync()
            }
        }

        // The UI lane runs synchronously here, after the other two lanes have been posted.
        val t0 = System.nanoTime()
        try {
            val nativeViewHandler = vueNativeViewHandler
            val component = nativeViewHandler.createComponent(this)
            _page.addOnDestroyListener {
                ThreadManager.runOnUI {
                    vueNativeViewHandler.unmountComponent(component)
                }
            }
            nativeViewHandler.flushPostFlushCbs()
            _page.startRender()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            logAsyncThreadCost("_renderAsync", "UI", t0)
            releaseAsync()
        }
    }

    /**
     * Uses the same countdown pattern as _renderAsync, but the element lane exists only when
     * Kotlin element jobs are queued.
     */
    fun _flushJobsAsync(promiseToken: Long) {
        // The snapshot is taken before the nativePtr check; on that early rejection the queue is
        // left untouched.
        val kotlinElementJobs = _kotlinElementJobs
        val hasElementJobs = kotlinElementJobs.isNotEmpty()

        if (nativePtr == 0L) {
            nativeRejectFlushJobsPromise(
                promiseToken,
                "UniSharedDataPage.nativePtr is 0: the Kotlin instance created by the C++ layer " +
                    "for JS-driven rendering has already been released"
            )
            return
        }

        // 异步刷新期间持有页面的渲染计数，结果通知后再释放
        val page = _page as? UniPageImpl2
        if (page != null) {
            synchronized(page.renderLock) {
                page.renderCounter.incrementAndGet()
            }
        }

        // pending 计数初始值 = 2 + 至少有一个 Element Job 时的 1
        // 至少等待 DOM / UI 两线程完成
        val pending = AtomicInteger(if (hasElementJobs) 3 else 2)

        val releaseAsync: () -> Unit = {
            if (pending.decrementAndGet() == 0) {
                ThreadManager.runOnNativeMainQueue {
                    try {
                        _resetAllFlags()
                        nativeResolveFlushJobsPromise(promiseToken)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        nativeRejectFlushJobsPromise(promiseToken, e.message)
                    } finally {
                        // 结果通知后释放渲染计数
                        page?.releaseRenderLock()
                    }
                }
            }
        }

        if (hasElementJobs) {
            // Replacing the list before posting lets the element thread run the captured snapshot
            // while new jobs collect in the new list.
            _kotlinElementJobs = mutableListOf()
            ThreadManager.runOnElement {
                val t0 = System.nanoTime()
                try {
                    for (job in kotlinElementJobs) {
                        job.run()
                    }
                    vueElementHandler.flushPostFlushCbs()
                    _page.applyPendingBindings()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    logAsyncThreadCost("_flushJobsAsync", "KT Element", t0)
                    releaseAsync()
                }
            }
        } else {
            logAsyncThreadSkipped("_flushJobsAsync", "KT Element")
        }

        ThreadManager.runOnDom {
            val t0 = System.nanoTime()
            try {
                nativeFlushJobsNative()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                logAsyncThreadCost("_flushJobsAsync", "C DOM", t0)
                releaseAsync()
            }
        }

        val t0 = System.nanoTime()
        try {
            // The list is swapped only when non-empty; new native-view jobs queued during the loop
            // go to the fresh list.
            val jobs = _nativeViewJobs
            if (jobs.isNotEmpty()) {
                _nativeViewJobs = mutableListOf()
                for (job in jobs) {
                    job.run()
                }
            }
            vueNativeViewHandler.flushPostFlushCbs()
        } catch (e: Exception) {
            e.printStackTrace()
            // The finally block still runs after this return, so the UI lane is counted down even
            // on failure.
            return
        } finally {
            logAsyncThreadCost("_flushJobsAsync", "UI", t0)
            releaseAsync()
        }
    }

    /**
     * The data is read as flat groups of four ints: vueId, id, cssStyle, type, so its length must
     * be a multiple of four. A cssStyle of -1 asks the page itself for a layout of that type. A
     * vueId of -1 targets this instance, and any other vueId targets a registered component. For
     * example, [-1, 5, 2, 0] calls _createTextLayout(5, 2, 0) here.
     */
    fun _flushTextLayouts(data: IntArray) {
        var i = 0
        val n = data.size
        while (i < n) {
            val vueId = data[i++]
            val id = data[i++]
            val cssStyle = data[i++]
            val type = data[i++]

            if (cssStyle == -1) {
                _page.createTextLayout(type)
            } else if (vueId == -1) {
                _createTextLayout(id, cssStyle, type)
            } else {
                val component = _componentRegistry[vueId]
                if (component == null) {
                    console.error("Component with vueId $vueId not found in registry")
                    // The index has already moved past this group, so skipping leaves the next
                    // group aligned.
                    continue
                }
                component._createTextLayout(id, cssStyle, type)
            }
        }
    }

    fun _registerComponent(component: UniSharedDataComponent) {
        // A second component with the same _vueId replaces the first in the SparseArray.
        _componentRegistry.put(component._vueId, component)
    }

    fun _unregisterComponent(vueId: Int) {
        _componentRegistry.remove(vueId)
    }

    /**
     * Clears the set after resetting, so each completed render or flush starts with no tracked
     * shared data.
     */
    fun _resetAllFlags() {
        for (sharedData in _sharedDataSet) {
            sharedData._resetFlags()
        }
        _sharedDataSet.clear()
    }

    private companion object {
        private const val TAG = "UniSharedDataPage"
    }
}
