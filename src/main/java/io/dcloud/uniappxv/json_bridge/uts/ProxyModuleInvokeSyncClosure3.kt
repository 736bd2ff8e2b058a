/*
 * Runs a static method, or a KFunction, inside a coroutine launched in the given scope, and stores
 * the return value in resultRef. The arguments and the function are read from atomic references
 * only when the job runs, so they must be set before it starts. Any exception reaches the handler.
 * The handler clears resultRef and writes a formatted message into the ReturnResult held by
 * returnResult.
 */
package io.dcloud.uniappxv.json_bridge.uts

import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ProxyModuleInvokeSyncClosure3(
    private val resultRef: AtomicReference<Any?>,
    private val returnResult: AtomicReference<Any?>,
    private val module: ProxyModule,
    private val argsRef: AtomicReference<Any?>,
    private val method: Method?,
    private val functionRef: AtomicReference<Any?>,
) : suspend (CoroutineScope) -> Job {
    override suspend fun invoke(scope: CoroutineScope): Job {
        // On failure the result is cleared and the error is reported through the ReturnResult
        val handler = CoroutineExceptionHandler { _, exception ->
            resultRef.set(null)
            (returnResult.get() as ReturnResult).updateError(
                module.formatThrowableMessage("uts method error::", exception)
            )
        }
        return scope.launch(handler) {
            // argsRef must hold a Collection. A null or non-collection value throws inside the
            // job, and the handler reports it.
            val typedArgs = (argsRef.get() as Collection<*>).toTypedArray()
            // A null receiver works only for a static Method. When method is null, the KFunction
            // in functionRef runs through the module instead.
            resultRef.set(
                if (method != null) method.invoke(null, *typedArgs)
                else module.getFunctionExecuteRet(functionRef.get() as KFunction<*>, typedArgs)
            )
        }
    }
}
