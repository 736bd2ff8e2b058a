/*
 * Resolves a JSON call option into a reflective target and runs it inside a coroutine, handing
 * back or posting a ReturnResult. resolve reads the option and loads the class with Class.forName.
 * It revives params through GenBridgeValueConverter, fetches the instance for method calls, picks
 * a public method by name and arity, and coerces args. runCall and wrapDoTypeAction pass shared
 * AtomicReferences for the raw result, the ReturnResult and the args to a task object, start it on
 * the module scope and join it. finish then copies the raw result into the ReturnResult unless an
 * error message was recorded.
 */
package io.dcloud.uniappxv.json_bridge.uts

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import io.dcloud.uniappxv.gen_bridge.GenBridgeConvertContext
import io.dcloud.uniappxv.gen_bridge.GenBridgeValueConverter
import io.dcloud.uniappxv.json_bridge.compat.JSCallback
import io.dcloud.uniappxv.json_bridge.compat.NativeCallbackOwner
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.Continuation
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspend
import kotlin.reflect.jvm.kotlinFunction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Calls UTS code by reflection for the JSON bridge. An option names the JVM class (a UTS class, or the file
 * class of top-level functions), the function and how to call it:
 * `{"type": "static"|"method"|"constructor", "class": ..., "name": ..., "id": <instance id>, "params": [...], "keepAlive": bool}`.
 * Params are revived as in the gen bridge (UTSCallback, ArrayBuffer, UniElement markers); a callback given for a
 * function-typed parameter is called through the JSCallback with `{"id", "params"}`.
 */
class ProxyModule {
    /**
     * Parsed call option; params holds the raw JSON values before revival, and instanceId is only
     * read for the method type.
     */
    class InputOption(
        val type: String,
        val className: String,
        val methodName: String,
        val instanceId: Int,
        val params: List<Any?>,
        val keepAlive: Boolean,
    )

    /**
     * Everything one call needs after lookup: method is set only for non-suspend functions,
     * function only for suspend ones, and both are null for constructors; target is null except
     * for instance methods.
     */
    private class ResolvedCall(
        val option: InputOption,
        val targetClass: Class<*>,
        val method: Method?,
        val function: KFunction<*>?,
        val target: Any?,
        val args: List<Any?>,
    )

    /**
     * SupervisorJob keeps one failing call from cancelling the scope for later calls;
     * Dispatchers.Unconfined starts each call on the caller's thread until its first suspension.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    /**
     * Failures inside resolve, such as a missing class or method, throw out of here rather than
     * landing in the ReturnResult.
     */
    suspend fun invokeSync(options: JSONObject, callback: JSCallback?, buffers: Map<Int, ByteBuffer>?): ReturnResult {
        return runCall(resolve(options, callback, buffers))
    }

    suspend fun invokeAsync(options: JSONObject, callback: JSCallback?, buffers: Map<Int, ByteBuffer>?) {
        val call = resolve(options, callback, buffers)
        // Non-suspend methods go through wrapDoTypeAction, suspend functions and constructors
        // through runCall; either way the ReturnResult is serialized with toJSON before delivery.
        val result = (if (call.method != null) wrapDoTypeAction(call) else runCall(call)).toJSON()
        // A NativeCallbackOwner gets the result through invokeTerminal, any other callback through
        // invoke; with no callback the result is dropped.
        if (callback is NativeCallbackOwner) callback.invokeTerminal(result) else callback?.invoke(result)
    }

    private suspend fun runCall(call: ResolvedCall): ReturnResult {
        val resultRef = AtomicReference<Any?>()
        val returnResult = AtomicReference<Any?>(ReturnResult())
        val argsRef = AtomicReference<Any?>(call.args)
        // Static calls use ProxyModuleInvokeSyncClosure3 with the function in its own reference;
        // method and constructor calls use ProxyModuleInvokeSyncClosure2, which also receives the
        // option, class and target.
        val job = if (call.option.type == TYPE_STATIC) {
            ProxyModuleInvokeSyncClosure3(resultRef, returnResult, this, argsRef, call.method, AtomicReference(call.function))
                .invoke(scope)
        } else {
            ProxyModuleInvokeSyncClosure2(resultRef, returnResult, this, call.option, argsRef, call.targetClass, call.method, call.target, call.function)
                .invoke(scope)
        }
        // Joining before the reads below means the task has finished writing both references.
        job.join()
        return finish(returnResult.get() as ReturnResult, resultRef.get())
    }

    private suspend fun wrapDoTypeAction(call: ResolvedCall): ReturnResult {
        val resultRef = AtomicReference<Any?>()
        val returnResult = ReturnResult()
        // call.method is non-null here because invokeAsync sends only such calls; unlike runCall,
        // the ReturnResult is passed directly, not through a reference.
        ProxyModuleWrapDoTypeActionClosure2(resultRef, returnResult, this, call.method!!, call.target, call.args).invoke(scope).join()
        return finish(returnResult, resultRef.get())
    }

    /**
     * Example: a function returning Unit stores null, a method returning 5 stores 5; when errMsg
     * is non-empty the result is left unset.
     */
    private fun finish(returnResult: ReturnResult, result: Any?): ReturnResult {
        if (returnResult.errMsg.isEmpty()) {
            returnResult.updateJSON(if (result === Unit) null else result)
        }
        return returnResult
    }

    /**
     * A missing type defaults to static, a missing name to an empty string and missing params to
     * an empty list; a missing class fails at once with IllegalStateException.
     */
    private fun resolve(options: JSONObject, callback: JSCallback?, buffers: Map<Int, ByteBuffer>?): ResolvedCall {
        val option = InputOption(
            type = options.getString("type") ?: TYPE_STATIC,
            className = options.getString("class") ?: error("uts call without class"),
            methodName = options.getString("name").orEmpty(),
            instanceId = options.getIntValue("id"),
            params = options.getJSONArray("params") ?: JSONArray(),
            keepAlive = options.getBooleanValue("keepAlive"),
        )
        val targetClass = Class.forName(option.className)
        val context = GenBridgeConvertContext(callback, option.keepAlive, buffers)
        // BigDecimal params become Double before revival, so coerceArgs below sees a plain Number.
        val params = option.params.map { GenBridgeValueConverter.revive(if (it is BigDecimal) it.toDouble() else it, context) }
        // Constructor calls return before method lookup with uncoerced args; newInstance coerces
        // them against the chosen constructor.
        if (option.type == TYPE_CONSTRUCTOR) {
            return ResolvedCall(option, targetClass, null, null, null, params)
        }
        // Only the method type needs a receiver, looked up by instance id in UTSBridge; an
        // unregistered id fails the call.
        val target = if (option.type == TYPE_METHOD) {
            UTSBridge.getJavaScriptClassInstance(option.instanceId) ?: error("UTS instance ${option.instanceId} is not registered")
        } else null
        // Takes the first public method whose arity equals the param count, or one more with a
        // trailing Continuation; overloads of equal arity are not told apart, so foo(Int) and
        // foo(String) both match one param.
        val method = targetClass.methods.firstOrNull {
            it.name == option.methodName && (it.parameterCount == params.size ||
                it.parameterCount == params.size + 1 && it.parameterTypes.last() == Continuation::class.java)
        } ?: error("${option.className}.${option.methodName} with ${params.size} parameters not found")
        // A suspend function is kept as a KFunction for callSuspend, which supplies the
        // Continuation itself; the Method is then dropped.
        val function = method.kotlinFunction?.takeIf { it.isSuspend }
        // Coercion goes by position; for suspend functions the trailing Continuation type has no
        // matching arg and is never reached.
        return ResolvedCall(option, targetClass, method.takeIf { function == null }, function, target, coerceArgs(params, method.parameterTypes))
    }

    /** JS numbers to the parameter's number type, callbacks to the parameter's function type. */
    internal fun coerceArgs(args: List<Any?>, types: Array<Class<*>>): List<Any?> = args.mapIndexed { index, arg ->
        val type = types.getOrNull(index)
        // Example: types [int, Function1] and args [3.7, cb] give [3, a Function1 proxy], as toInt
        // truncates; args beyond the type array pass unchanged.
        when {
            type == null -> arg
            arg is Number && (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) -> arg.toInt()
            arg is Number && (type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType) -> arg.toLong()
            arg is Number && (type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType) -> arg.toFloat()
            arg is Number && (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) -> arg.toDouble()
            // Only interface function types qualify, since Proxy can implement nothing else.
            arg is UTSCallback && type.isInterface && Function::class.java.isAssignableFrom(type) -> asFunction(arg, type)
            else -> arg
        }
    }

    private fun asFunction(callback: UTSCallback, type: Class<*>): Any {
        // Reuses the proxy cached on the callback when it already implements the requested type,
        // so repeated calls share one instance.
        callback.fnJS?.takeIf { type.isInstance(it) }?.let { return it }
        // invoke forwards all arguments to the UTS callback; equals and hashCode use identity; any
        // other method, such as toString, returns a label with the callback id.
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "invoke" -> callback.invoke(*(args ?: emptyArray()))
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> "UTSCallback(${callback.callbackId})"
            }
        }.also { callback.fnJS = it }
    }

    internal fun newInstance(targetClass: Class<*>, args: Array<Any?>): Any {
        // Chooses the first public constructor by arity alone, then coerces args to its parameter
        // types.
        val constructor = targetClass.constructors.firstOrNull { it.parameterCount == args.size }
            ?: error("${targetClass.name} has no constructor with ${args.size} parameters")
        return constructor.newInstance(*coerceArgs(args.toList(), constructor.parameterTypes).toTypedArray())
    }

    /**
     * For member functions callSuspend needs the receiver as first argument, which is why callers
     * prepend the target.
     */
    suspend fun getFunctionExecuteRet(function: KFunction<*>, args: Array<Any?>): Any? = function.callSuspend(*args)

    fun formatThrowableMessage(prefix: String, throwable: Throwable): String {
        // Unwraps InvocationTargetException so the text is what the UTS code threw; a null message
        // falls back to toString, such as the exception class name.
        val error = (throwable as? InvocationTargetException)?.targetException ?: throwable
        return prefix + (error.message ?: error.toString())
    }

    companion object {
        const val TYPE_STATIC = "static"
        const val TYPE_METHOD = "method"
        const val TYPE_CONSTRUCTOR = "constructor"
    }
}

/** Drops the callbacks kept alive for UTS calls when the runtime is destroyed; returns how many. */
fun clearUTSCallbackCacheForRuntimeDestroy(): Int = GenBridgeValueConverter.clearCallbackCacheForRuntimeDestroy()
