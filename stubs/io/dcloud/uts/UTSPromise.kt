// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the JS Promise.
// Callbacks run on the thread that settles the promise; a value that is itself a promise is adopted.
package io.dcloud.uts

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

open class UTSPromise<T>() {
    private var state = 0 // 0 pending, 1 fulfilled, 2 rejected
    private var value: Any? = null
    private val waiting = ArrayList<() -> Unit>()

    constructor(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) : this() {
        try {
            executor({ settle(1, it) }, { settle(2, it) })
        } catch (e: Throwable) {
            settle(2, e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun settle(newState: Int, result: Any?) {
        // Only a UTSPromise is adopted here, while a JS promise also adopts any other object that
        // has a then method.
        if (newState == 1 && result is UTSPromise<*>) {
            (result as UTSPromise<Any?>).listen({ settle(1, it) }, { settle(2, it) })
            return
        }
        val callbacks = synchronized(this) {
            if (state != 0) return
            state = newState
            value = result
            waiting.toList().also { waiting.clear() }
        }
        callbacks.forEach { it() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun listen(onFulfilled: (T) -> Unit, onRejected: (Any?) -> Unit) {
        val run = { if (state == 1) onFulfilled(value as T) else onRejected(value) }
        synchronized(this) {
            if (state == 0) {
                waiting.add(run)
                return
            }
        }
        // A JS promise never runs a then callback inside the then call, but here an already
        // settled promise runs it at once, on the caller's thread, before then returns.
        run()
    }

    private fun <R> chain(onFulfilled: ((T) -> Any?)?, onRejected: ((Any?) -> Any?)?): UTSPromise<R> {
        val next = UTSPromise<R>()
        listen({ v ->
            try {
                next.settle(1, if (onFulfilled != null) onFulfilled(v) else v)
            } catch (e: Throwable) {
                next.settle(2, e)
            }
        }, { e ->
            try {
                if (onRejected != null) next.settle(1, onRejected(e)) else next.settle(2, e)
            } catch (t: Throwable) {
                next.settle(2, t)
            }
        })
        return next
    }

    open fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = chain(onFulfilled, null)

    open fun <R> then(onFulfilled: (T) -> R, onRejected: (Any?) -> R): UTSPromise<R> = chain(onFulfilled, onRejected)

    open fun <R> `catch`(onRejected: (Any?) -> R): UTSPromise<R> = chain(null, onRejected)

    suspend fun await(): T = suspendCoroutine { cont ->
        listen({ cont.resume(it) }, { cont.resumeWithException(it as? Throwable ?: UTSError(it.toString())) })
    }

    companion object {
        fun <T> resolve(value: T? = null): UTSPromise<T> = UTSPromise<T>().also { it.settle(1, value) }
    }
}

suspend fun <T> await(promise: UTSPromise<T>): T = promise.await()

/** Runs an async function: its result, or the promise it returns, settles the promise. */
fun <T> wrapUTSPromise(block: suspend () -> Any?): UTSPromise<T> {
    val promise = UTSPromise<T>()
    GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
        try {
            promise.settle(1, block())
        } catch (e: Throwable) {
            promise.settle(2, e)
        }
    }
    return promise
}
