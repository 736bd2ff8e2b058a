/*
 * Provides test triggers that deliberately crash the app process or freeze its main thread, so
 * crash and ANR monitoring can be exercised. Both kinds are scheduled on the main Looper through a
 * Handler. Inputs are clamped: negative crash delays become zero, and ANR blocks are raised to at
 * least five seconds.
 */
package uts.sdk.modules.xtfUmeng

import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.system.OsConstants

import io.dcloud.uts.console

import kotlin.ranges.coerceAtLeast

internal object XtfUmengNativeTest {
    private const val DEFAULT_ANR_BLOCK_MILLIS = 20_000L
    private const val MIN_ANR_BLOCK_MILLIS = 5_000L

    fun triggerProcessCrash() {
        triggerProcessCrashWithDelay(0)
    }

    fun triggerProcessCrashWithDelay(delayMillis : Number) {
        // Negative delays are clamped, e.g. -300 becomes 0 and the crash is posted without delay;
        // fractions are truncated by toLong().
        val safeDelayMillis = delayMillis.toLong().coerceAtLeast(0)
        val mainHandler = Handler(Looper.getMainLooper())
        val crashRunnable = Runnable {
            try {
                // Raises SIGSEGV in its own process so native crash capture fires; if sending the
                // signal throws, the process is killed instead.
                Process.sendSignal(Process.myPid(), OsConstants.SIGSEGV)
            } catch (e: Throwable) {
                Process.killProcess(Process.myPid())
            }
        }

        if (safeDelayMillis > 0) {
            mainHandler.postDelayed(crashRunnable, safeDelayMillis)
            return
        }

        mainHandler.post(crashRunnable)
    }

    fun triggerMainThreadAnr() {
        triggerMainThreadAnrWithBlockMillis(DEFAULT_ANR_BLOCK_MILLIS)
    }

    fun triggerMainThreadAnrWithBlockMillis(blockMillis : Number) {
        val longDuration = blockMillis.toLong()
        // Blocks shorter than MIN_ANR_BLOCK_MILLIS are raised to it, e.g. 1200 becomes 5000; the
        // no-argument trigger uses 20000.
        val safeBlockMillis = if (longDuration < MIN_ANR_BLOCK_MILLIS) MIN_ANR_BLOCK_MILLIS else longDuration
        val mainHandler = Handler(Looper.getMainLooper())
        // Sleeping inside a posted task blocks the main Looper for the whole duration, so input
        // and UI messages queue up behind it.
        mainHandler.post {
            console.log("xtf-umeng: start ANR test, blocking main thread for ${safeBlockMillis}ms")
            SystemClock.sleep(safeBlockMillis)
            console.log("xtf-umeng: end ANR test")
        }
    }
}
