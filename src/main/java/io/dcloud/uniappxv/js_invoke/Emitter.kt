/*
 * Each public method rejects a blank event name, resolves the app id of the current HostEngine
 * app, and forwards to JSMethodInvoke.invoke with the JS method name. on and once first obtain a
 * closure id and attach an argument converter that turns JSAble arguments into UTSJSONObject
 * snapshots. If the JS call fails, they release the registration and rethrow the error. off
 * accepts nothing, a closure id, or the function object itself.
 */
package io.dcloud.uniappxv.js_invoke

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uts.UTSJSONObject
import kotlin.jvm.internal.Ref

/**
 * Bridges the JS-side emitter methods (`$on` / `$once` / `$off` / `$emit`) of the
 * current app. [on] and [once] return the numeric closure id, which can later be
 * handed to [off] for deregistration.
 */
object Emitter {
    fun on(eventName: String, callback: Function<*>): Number {
        require(eventName.isNotBlank()) { "eventName must not be blank" }
        val appId = resolveAppId()
        val closureId = JSMethodInvoke.getClosureId(appId, callback)
        return try {
            // Each JSAble argument becomes a UTSJSONObject built from ProxyJSAble(handle).toMap(),
            // and every other argument passes through unchanged. The converter is attached before
            // $on, so it is already in place for any delivery.
            JSMethodInvoke.setClosureArgsConverter(appId, closureId, JSMethodInvoke.ClosureArgsConverter { args ->
                args.map { arg ->
                    if (arg is JSAble) UTSJSONObject(ProxyJSAble(arg.nativeHandle).toMap()) else arg
                }.toTypedArray()
            })
            JSMethodInvoke.invoke(appId, "\$on", eventName, callback)
            closureId
        } catch (e: Throwable) {
            // If the converter setup or $on throws, the callback is released, so no registered
            // closure is left behind without a returned id.
            JSMethodInvoke.release(appId, callback)
            throw e
        }
    }

    fun once(eventName: String, callback: Function<*>): Number {
        require(eventName.isNotBlank()) { "eventName must not be blank" }
        val appId = resolveAppId()
        // One-shot wrapper: releases its own registration once the callback has run.
        val wrapperRef = Ref.ObjectRef<JSMethodInvoke.Closure>()
        val wrapper = JSMethodInvoke.Closure { args ->
            try {
                invokeFunction(callback, args)
            } finally {
                // Because this is in finally, the wrapper is released after its first run even
                // when the callback throws.
                JSMethodInvoke.release(appId, wrapperRef.element)
            }
        }
        wrapperRef.element = wrapper
        // This id belongs to the wrapper, not to callback. Passing the original callback to off
        // would therefore name a different object than the one given to $once.
        val closureId = JSMethodInvoke.getClosureId(appId, wrapper)
        return try {
            JSMethodInvoke.setClosureArgsConverter(appId, closureId, JSMethodInvoke.ClosureArgsConverter { args ->
                args.map { arg ->
                    if (arg is JSAble) UTSJSONObject(ProxyJSAble(arg.nativeHandle).toMap()) else arg
                }.toTypedArray()
            })
            JSMethodInvoke.invoke(appId, "\$once", eventName, wrapperRef.element)
            closureId
        } catch (e: Throwable) {
            JSMethodInvoke.release(appId, wrapperRef.element)
            throw e
        }
    }

    fun off(eventName: String, callback: Any? = null) {
        require(eventName.isNotBlank()) { "eventName must not be blank" }
        val appId = resolveAppId()
        when (callback) {
            // With no callback, $off receives only the event name, and nothing is released
            // locally.
            null -> JSMethodInvoke.invoke(appId, "\$off", eventName)
            is Number -> {
                // An id that is no longer registered returns silently, without calling $off.
                val closureId = callback.toInt()
                val handler = JSMethodInvoke.getRegisteredClosure(appId, closureId) ?: return
                JSMethodInvoke.invoke(appId, "\$off", eventName, handler)
                JSMethodInvoke.release(appId, closureId)
            }
            is JSMethodInvoke.Closure, is Function<*> -> {
                JSMethodInvoke.invoke(appId, "\$off", eventName, callback)
                JSMethodInvoke.release(appId, callback)
            }
            else -> throw IllegalArgumentException(
                "Unsupported emitter callback type: ${callback::class.java.name}"
            )
        }
    }

    fun emit(eventName: String, vararg args: Any?) {
        require(eventName.isNotBlank()) { "eventName must not be blank" }
        val appId = resolveAppId()
        JSMethodInvoke.invoke(appId, "\$emit", eventName, *args)
    }

    /**
     * This throws IllegalStateException when there is no current app, so every method fails before
     * reaching JS.
     */
    private fun resolveAppId(): Int =
        HostEngine.getCurrentApp()?.id
            ?: error("Emitter requires an active UniApp to resolve appId")

    private fun invokeFunction(function: Function<*>, args: Array<out Any?>): Any? {
        // This picks the public invoke overload with the most parameters. Arguments are then
        // padded with null or truncated to fit it. For example, a two-parameter function called
        // with one argument gets (a, null), and one called with three arguments gets only the
        // first two.
        val method = function.javaClass.methods
            .filter { it.name == "invoke" }
            .maxByOrNull { it.parameterCount }
            ?: throw IllegalArgumentException(
                "Unsupported Kotlin function type: ${function.javaClass.name}"
            )
        // Reflective calls can be refused when the declaring lambda class is not public.
        method.isAccessible = true
        val remapped = Array(method.parameterCount) { index -> args.getOrNull(index) }
        return method.invoke(function, *remapped)
    }
}
