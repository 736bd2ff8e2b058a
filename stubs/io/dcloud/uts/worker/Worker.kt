// Stand-in for DCloud's UTS runtime (io.dcloud.uts.worker), written from its callers in this tree: a worker. Its task
// runs on a thread of its own, one message at a time; what the task posts back, and its errors, reach the main side on
// the main looper. A terminated worker delivers nothing more.
package io.dcloud.uts.worker

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSError
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class UniWorkerError(message: String) : UTSError(message)

/** The worker's side: [entry] runs first, then [onMessage] for each message the main side posts. */
abstract class WorkerTaskImpl {
    @Volatile
    internal var worker: Worker? = null

    abstract fun entry()

    open fun onMessage(message: Any) {}

    /** Sends [message] to the main side's onMessage. */
    open fun postMessage(message: Any, options: Any?) {
        worker?.deliver(message)
    }
}

/** The main side's handle on a running [WorkerTaskImpl]. */
open class Worker(private val task: WorkerTaskImpl) {
    private val thread: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "uts-worker").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    private var messageCallback: ((Any) -> Unit)? = null
    private var errorCallback: ((UniWorkerError) -> Unit)? = null
    @Volatile
    private var terminated = false

    init {
        task.worker = this
        runOnWorker { task.entry() }
    }

    open fun onMessage(callback: (Any) -> Unit) {
        messageCallback = callback
    }

    open fun onError(callback: (UniWorkerError) -> Unit) {
        errorCallback = callback
    }

    /** Sends [message] to the task's onMessage, on the worker's thread. */
    open fun postMessage(message: Any, options: Any?) {
        runOnWorker { task.onMessage(message) }
    }

    open fun terminate() {
        terminated = true
        task.worker = null
        thread.shutdown()
    }

    internal fun deliver(message: Any) {
        main.post { if (!terminated) messageCallback?.invoke(message) }
    }

    private fun runOnWorker(block: () -> Unit) {
        if (terminated) return
        thread.execute {
            try {
                block()
            } catch (e: Throwable) {
                main.post { if (!terminated) errorCallback?.invoke(UniWorkerError(e.toString())) }
            }
        }
    }
}
