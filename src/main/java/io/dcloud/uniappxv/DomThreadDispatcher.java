/*
 * Coroutine dispatcher that sends every dispatched block to ThreadManager's DOM thread, so
 * coroutines using it run there.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.utils.ThreadManager;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DomThreadDispatcher extends CoroutineDispatcher {

    @Override
    public void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        // Calling getClass throws NullPointerException on a null context or runnable before
        // anything is queued.
        coroutineContext.getClass();
        runnable.getClass();
        ThreadManager.INSTANCE.runOnDom(() -> runTask(runnable));
    }

    public static final void runTask(Runnable runnable) {
        runnable.run();
    }
}
