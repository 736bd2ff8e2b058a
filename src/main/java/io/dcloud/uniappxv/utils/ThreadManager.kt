/*
 * Owns three execution contexts: a DOM HandlerThread, an element HandlerThread and the main
 * looper, with both threads started when the object is first accessed. The runOn helpers run a
 * task inline when already on the target thread and post it otherwise. The native-queue variants
 * first offer the task to NativeTaskRunner and fall back to these handlers when it returns false.
 * First access also queues StyleTransferManager.initBuffer once on the DOM thread and once on the
 * UI thread.
 */
package io.dcloud.uniappxv.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import io.dcloud.uniappxv.bridge.StyleTransferManager

object ThreadManager {
    @JvmField
    val domThread = HandlerThread("CDOMThread").apply { start() }
    @JvmField
    val domHandler = Handler(domThread.looper)
    @JvmField
    val elementThread = HandlerThread("KTElementThread", 1).apply { start() }
    @JvmField
    val elementHandler = Handler(elementThread.looper)
    @JvmField
    val uiHandler = Handler(Looper.getMainLooper())

    init {
        domHandler.post {
            initDomStyleBuffer()
        }

        uiHandler.post {
            initUIStyleBuffer()
        }
    }

    private fun initDomStyleBuffer() {
        StyleTransferManager.initBuffer()
    }

    private fun initUIStyleBuffer() {
        StyleTransferManager.initBuffer()
    }

    fun checkUIThread(tag: String) {
        if (!isUIThread()) {
            throw IllegalStateException("Operation must be called on the UI thread. Tag: $tag")
        }
    }

    /**
     * Inline execution runs the task ahead of anything already queued on that thread; posted tasks
     * run in the order posted.
     */
    fun runOnDom(task: Runnable) {
        // 通过判断当前线程，如果在DOM线程则直接执行，否则 post 到 DOM 线程
        if (isDomThread()) {
            task.run()
        } else {
            domHandler.post(task)
        }
    }

    fun runOnElement(task: Runnable) {
        // 通过判断当前线程，如果在ELEMENT线程则直接执行，否则 post 到 ELEMENT 线程
        if (isElementThread()) {
            task.run()
        } else {
            elementHandler.post(task)
        }
    }

    fun runOnUI(task: Runnable) {
        // 通过判断当前线程，如果在UI线程则直接执行，否则 post 到 UI 线程
        if (isUIThread()) {
            task.run()
        } else {
            uiHandler.post(task)
        }
    }

    fun runOnNativeDomQueue(task: Runnable) {
        if (!NativeTaskRunner.runOnDomQueue(task)) {
            runOnDom(task)
        }
    }

    fun runOnNativeMainQueue(task: Runnable) {
        if (!NativeTaskRunner.runOnMainQueue(task)) {
            runOnUI(task)
        }
    }

    /**
     * Fallback chain: page render queue, then native main queue, then the UI handler.
     */
    fun runOnPageRenderQueue(appId: Int, pageId: Int, task: Runnable) {
        if (!NativeTaskRunner.runOnPageRenderQueue(appId, pageId, task)) {
            runOnNativeMainQueue(task)
        }
    }

    /**
     * Always posts, even from the UI thread, so the task never runs inline.
     */
    fun runOnUIDelayed(task: Runnable, delayMillis: Long) {
        uiHandler.postDelayed(task, delayMillis)
    }

    fun isUIThread(): Boolean {
        // 判断当前线程是否为主线程
        return Looper.myLooper() == Looper.getMainLooper()
    }

    fun isDomThread(): Boolean {
        // 通过线程对象判断当前线程是否为 DOM 线程
        return Thread.currentThread() == domThread
    }

    fun isElementThread(): Boolean {
        // 通过线程对象判断当前线程是否为 ELEMENT 线程
        return Thread.currentThread() == elementThread
    }

}
