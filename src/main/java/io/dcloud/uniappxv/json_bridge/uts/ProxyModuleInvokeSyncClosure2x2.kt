/*
 * Runs one resolved UTS call and stores its raw outcome in resultRef for the waiting caller. It
 * reads the args list from argsRef, which must hold a Collection, and takes the first branch that
 * applies: a plain Method on target, a suspend function with target prepended as receiver, or a
 * new instance registered with UTSBridge.
 */
package io.dcloud.uniappxv.json_bridge.uts

import io.dcloud.uts.UTSBridge
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope

internal class ProxyModuleInvokeSyncClosure2x2(
    private val option: ProxyModule.InputOption?,
    private val argsRef: AtomicReference<Any?>,
    private val targetClass: Class<*>,
    private val resultRef: AtomicReference<Any?>,
    private val method: Method?,
    private val target: Any?,
    private val module: ProxyModule,
    private val function: KFunction<*>?,
) : suspend (CoroutineScope) -> Unit {
    // A method or suspend function of the instance (or static), else a new instance registered for JS
    override suspend fun invoke(scope: CoroutineScope) {
        val typedArgs = (argsRef.get() as Collection<*>).toTypedArray()
        resultRef.set(
            when {
                method != null -> method.invoke(target, *typedArgs)
                function != null -> module.getFunctionExecuteRet(function, if (target != null) arrayOf(target, *typedArgs) else typedArgs)
                option?.type == ProxyModule.TYPE_CONSTRUCTOR -> UTSBridge.registerJavaScriptClassInstance(module.newInstance(targetClass, typedArgs))
                else -> null
            }
        )
    }
}
