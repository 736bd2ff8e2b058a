// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree (the third-party plugin
// modules): the JS timers of UTS code, run on the main looper; and the task dispatchers of UTSAndroid.getDispatcher.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = ConcurrentHashMap<Int, Runnable>()
private val nextTimerId = AtomicInteger(0)

/** Runs [callback] once after [delay] ms; answers the id that clearTimeout takes. */
fun setTimeout(callback: () -> Unit, delay: Number = 0): Number {
    val id = nextTimerId.incrementAndGet()
    val run = Runnable { if (timers.remove(id) != null) callback() }
    timers[id] = run
    timerHandler.postDelayed(run, delay.toLong().coerceAtLeast(0))
    return id
}

fun clearTimeout(id: Number?) {
    if (id == null) return
    timers.remove(id.toInt())?.let { timerHandler.removeCallbacks(it) }
}

/** Runs [callback] every [delay] ms until clearInterval. */
fun setInterval(callback: () -> Unit, delay: Number = 0): Number {
    val id = nextTimerId.incrementAndGet()
    val period = delay.toLong().coerceAtLeast(1)
    val run = object : Runnable {
        override fun run() {
            if (!timers.containsKey(id)) return
            timerHandler.postDelayed(this, period)
            callback()
        }
    }
    timers[id] = run
    timerHandler.postDelayed(run, period)
    return id
}

fun clearInterval(id: Number?) = clearTimeout(id)

/** A thread that UTS code hands tasks to: "main" is the main looper, any other name a background thread. */
class UTSTaskDispatcher(private val name: String) {
    fun async(task: (param: Any?) -> Unit, param: Any? = null) {
        if (name == "main") {
            if (Looper.myLooper() == Looper.getMainLooper()) task(param) else timerHandler.post { task(param) }
        } else {
            background.execute { task(param) }
        }
    }

    companion object {
        private val background = Executors.newCachedThreadPool()
    }
}
