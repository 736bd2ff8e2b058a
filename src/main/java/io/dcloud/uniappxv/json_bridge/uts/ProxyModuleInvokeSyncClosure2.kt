/*
 * Launches a coroutine in the given scope. The coroutine body is a block object built from the
 * call inputs. A handler object, built from the two result references and the module, goes into
 * the launch context. The atomic references are passed on as they are and never read here, so the
 * launched code and the caller share the same holders.
 */
package io.dcloud.uniappxv.json_bridge.uts

import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ProxyModuleInvokeSyncClosure2(
    private val resultRef: AtomicReference<Any?>,
    private val returnResult: AtomicReference<Any?>,
    private val module: ProxyModule,
    private val option: ProxyModule.InputOption?,
    private val argsRef: AtomicReference<Any?>,
    private val targetClass: Class<*>,
    private val method: Method?,
    private val target: Any?,
    private val function: KFunction<*>?,
) : suspend (CoroutineScope) -> Job {
    override suspend fun invoke(scope: CoroutineScope): Job {
        val handler = ProxyModuleInvokeSyncInvokeSuspendInlinedCoroutineExceptionHandlerClosure2x1(
            CoroutineExceptionHandler,
            resultRef,
            returnResult,
            module,
        )
        // launch returns at once. The caller therefore has to wait on the returned Job before
        // anything the launched code stores is sure to be in place.
        return scope.launch(
            handler,
            block = ProxyModuleInvokeSyncClosure2x2(
                option,
                argsRef,
                targetClass,
                resultRef,
                method,
                target,
                module,
                function,
            ),
        )
    }
}
