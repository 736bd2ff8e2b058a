/*
 * Coroutine exception handler that turns an uncaught failure into an error on the shared
 * ReturnResult, which returnResult must hold. The message gets the "uts method error::" prefix
 * and, through formatThrowableMessage, the text of any InvocationTargetException's cause.
 */
package io.dcloud.uniappxv.json_bridge.uts

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class ProxyModuleInvokeSyncInvokeSuspendInlinedCoroutineExceptionHandlerClosure2x1(
    key: CoroutineExceptionHandler.Key,
    private val resultRef: AtomicReference<Any?>,
    private val returnResult: AtomicReference<Any?>,
    private val module: ProxyModule,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    // On failure the result is cleared and the error is reported through the ReturnResult
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        resultRef.set(null)
        (returnResult.get() as ReturnResult).updateError(
            module.formatThrowableMessage("uts method error::", exception)
        )
    }
}
