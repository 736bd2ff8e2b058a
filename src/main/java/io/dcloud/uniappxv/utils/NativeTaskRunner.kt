/*
 * Bridges native code and the Kotlin threads: native code calls the static dispatch methods to hop
 * onto the DOM or UI thread and drain the pending tasks for a runner id. Kotlin hands Runnables to
 * native queues, and a false result tells ThreadManager to fall back to its own handlers.
 */
package io.dcloud.uniappxv.utils

import android.os.Looper

object NativeTaskRunner {

    @JvmStatic
    fun dispatchDom(runnerId: Long) {
        ThreadManager.runOnDom { nativeDrainDomTasks(runnerId) }
    }

    @JvmStatic
    fun dispatchMain(runnerId: Long) {
        ThreadManager.runOnUI { nativeDrainMainTasks(runnerId) }
    }

    @JvmStatic
    fun isDomThread(): Boolean = ThreadManager.isDomThread()

    /**
     * Looper-based main-thread test, same as ThreadManager.isUIThread.
     */
    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun runOnDomQueue(task: Runnable): Boolean = nativeRunOnDomQueue(task)

    @JvmStatic
    fun runOnMainQueue(task: Runnable): Boolean = nativeRunOnMainQueue(task)

    @JvmStatic
    fun runOnPageRenderQueue(appId: Int, pageId: Int, task: Runnable): Boolean {
        return nativeRunOnPageRenderQueue(appId, pageId, task)
    }

    @JvmStatic
    private external fun nativeDrainDomTasks(runnerId: Long)

    @JvmStatic
    private external fun nativeDrainMainTasks(runnerId: Long)

    @JvmStatic
    private external fun nativeRunOnDomQueue(task: Runnable): Boolean

    @JvmStatic
    private external fun nativeRunOnMainQueue(task: Runnable): Boolean

    @JvmStatic
    private external fun nativeRunOnPageRenderQueue(appId: Int, pageId: Int, task: Runnable): Boolean
}
