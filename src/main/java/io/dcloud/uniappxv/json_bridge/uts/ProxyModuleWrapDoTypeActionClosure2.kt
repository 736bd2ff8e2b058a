/*
 * Calls a reflected method on a given target inside a coroutine launched in the caller's scope,
 * and stores the return value in resultRef. Here the ReturnResult is held directly, not through an
 * atomic reference. A failure clears resultRef and records the formatted error.
 */
package io.dcloud.uniappxv.json_bridge.uts

import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ProxyModuleWrapDoTypeActionClosure2(
    private val resultRef: AtomicReference<Any?>,
    private val returnResult: ReturnResult,
    private val module: ProxyModule,
    private val method: Method,
    private val target: Any?,
    private val args: List<Any?>,
) : suspend (CoroutineScope) -> Job {
    override suspend fun invoke(scope: CoroutineScope): Job {
        // On failure the result is cleared and the error is reported through the ReturnResult
        val handler = CoroutineExceptionHandler { _, exception ->
            resultRef.set(null)
            returnResult.updateError(
                module.formatThrowableMessage("uts method error::", exception)
            )
        }
        return scope.launch(handler) {
            // Arguments are spread in list order, so they must match the parameters, for example a
            // two-element list for a two-parameter method.
            resultRef.set(method.invoke(target, *args.toTypedArray()))
        }
    }
}
