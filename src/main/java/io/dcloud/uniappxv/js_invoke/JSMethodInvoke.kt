/*
 * Lets Kotlin code call named JS methods of a running app and lets JS call back into Kotlin
 * lambdas or Closure objects. On the way out, invoke turns each argument into a form the native
 * layer accepts: callables are registered in a per-app AppClosureRegistry and sent as
 * ClosureReference, JSAble objects become JSObjectArgReference, and maps and iterables are
 * converted recursively. The native call runs on the main thread, and its result is normalized so
 * that numbers become Double and primitive arrays become boxed arrays. On the way in,
 * dispatchClosure finds the registered callable by appId and closureId, normalizes and optionally
 * converts the arguments, then calls it. The release overloads and clearApp free the native
 * function handles held by references and drop registries that are empty.
 */
package io.dcloud.uniappxv.js_invoke

import android.os.Looper
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uts.UTSJSONObject
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object JSMethodInvoke {
    fun interface Closure {
        fun invoke(vararg args: Any?): Any?
    }

    /**
     * Runs in dispatchClosure after argument normalization; returning null means the normalized
     * arguments are used unchanged.
     */
    fun interface ClosureArgsConverter {
        fun convert(args: Array<Any?>): Array<Any?>?
    }

    class ClosureReference(
        @JvmField val appId: Int,
        @JvmField val closureId: Int,
        val callable: Any,
    ) {
        @Volatile
        var argsConverter: ClosureArgsConverter? = null

        /**
         * Zero means there is no handle to free; every release path resets it to zero before
         * calling nativeReleaseClosureHandle.
         */
        @JvmField
        var nativeFunctionHandle: Long = 0L
    }

    class AppClosureRegistry {
        private val references = mutableMapOf<Int, ClosureReference>()
        /**
         * Ids start at 1 and only grow, so a released id is not handed out again by the same
         * registry.
         */
        private var nextClosureId = 1

        @Synchronized
        fun get(closureId: Int): ClosureReference? = references[closureId]

        @Synchronized
        fun register(appId: Int, callable: Any): ClosureReference {
            // Lookup is by identity: registering the same object twice returns the same reference
            // and id, while two distinct but equal lambdas get separate ids.
            references.entries.firstOrNull { it.value.callable === callable }?.let {
                return it.value
            }
            // Example: the first two distinct callables get ids 1 and 2; after id 1 is released,
            // the next callable gets 3.
            val closureId = nextClosureId++
            return ClosureReference(appId, closureId, callable).also {
                references[closureId] = it
            }
        }

        @Synchronized
        fun release(closureId: Int): ClosureReference? = references.remove(closureId)

        @Synchronized
        fun release(callable: Any): ClosureReference? {
            val iterator = references.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.value.callable === callable) {
                    iterator.remove()
                    return entry.value
                }
            }
            return null
        }

        @Synchronized
        fun clear(): List<ClosureReference> {
            // Copies the values before clearing so the caller can free native handles after the
            // lock is released.
            val released = references.values.toList()
            references.clear()
            return released
        }

        @Synchronized
        fun isEmpty(): Boolean = references.isEmpty()
    }

    /**
     * Sent to the native layer in place of a JSAble argument and carries only its non-zero handle.
     */
    class JSObjectArgReference(
        @JvmField val appId: Int,
        @JvmField val nativeHandle: Long,
    )

    /**
     * A registry is created lazily by registerClosure and removed when release empties it or when
     * clearApp runs.
     */
    private val appRegistries = ConcurrentHashMap<Int, AppClosureRegistry>()

    @JvmStatic
    private external fun nativeInvokeUniJSMethod(appId: Int, methodName: String, args: Array<Any?>): Any?

    @JvmStatic
    private external fun nativeRunOnMainThreadSync(task: Runnable)

    @JvmStatic
    private external fun nativeReleaseClosureHandle(handle: Long)

    @JvmStatic
    private external fun nativeClearAppJSObjectHandles(appId: Int)

    @JvmStatic
    private external fun nativeReleaseJSObjectHandle(handle: Long)

    @JvmStatic
    fun invokeUniJSMethod(appId: Int, methodName: String, args: Array<Any?>): Any? =
        nativeInvokeUniJSMethod(appId, methodName, args)

    fun registerClosure(appId: Int, callable: Any): ClosureReference {
        val registry = appRegistries.getOrPut(appId) { AppClosureRegistry() }
        return registry.register(appId, callable)
    }

    @JvmStatic
    fun dispatchClosure(appId: Int, closureId: Int, vararg args: Any?): Any? {
        // A missing registry or id throws IllegalStateException before the try, so these errors
        // are not wrapped in JSMethodInvokeException.
        val registry = appRegistries[appId] ?: error("Closure registry not found for appId=$appId")
        val reference = registry.get(closureId)
            ?: error("Closure not found for appId=$appId closureId=$closureId")

        val result = try {
            // Numbers reach the callable as Double, for example an Int 3 from native arrives as
            // 3.0.
            val normalizedArgs = args.map(::normalizeResult).toTypedArray()
            val converted = reference.argsConverter?.convert(normalizedArgs) ?: normalizedArgs
            invokeClosure(reference.callable, converted)
        } catch (throwable: Throwable) {
            throw JSMethodInvokeException(
                "Failed to invoke Kotlin closure for appId=$appId closureId=$closureId",
                throwable
            )
        }

        // Normalization runs outside the try, so an unsupported result type surfaces as a plain
        // IllegalArgumentException.
        return normalizeResult(result)
    }

    @JvmStatic
    fun getClosureId(appId: Int, closure: Any): Int {
        require(appId >= 0) { "appId must be >= 0" }
        require(closure is Closure || closure is Function<*>) {
            "Unsupported Kotlin callable type: ${closure::class.java.name}"
        }
        // Returns the existing id when this exact object is already registered.
        return registerClosure(appId, closure).closureId
    }

    @JvmStatic
    fun invoke(appId: Int, methodName: String, vararg args: Any?): Any? {
        require(appId >= 0) { "appId must be >= 0" }
        require(methodName.isNotBlank()) { "methodName must not be blank" }

        // Runs before the try, so unsupported arguments throw IllegalArgumentException directly;
        // any closures found here stay registered until release or clearApp, even if the call
        // below fails.
        val preprocessedArgs = preprocessArgsForNative(appId, args)
        return try {
            val app = HostEngine.findAppById(appId)
                ?: error("App not found for appId=$appId")
            if (!app.config.isJSEngine) {
                error("App is not running with JS engine for appId=$appId")
            }
            val rawResult = runOnMainThreadSync {
                invokeUniJSMethod(appId, methodName, preprocessedArgs)
            }
            normalizeResult(rawResult)
        } catch (throwable: Throwable) {
            // Validation errors such as an unknown app are rethrown as they are; any other failure
            // is wrapped with the method name.
            when (throwable) {
                is IllegalArgumentException, is IllegalStateException -> throw throwable
                else -> throw JSMethodInvokeException(
                    "Failed to invoke JS method '$methodName' for appId=$appId",
                    throwable
                )
            }
        }
    }

    @JvmStatic
    fun <T> invokeTyped(appId: Int, methodName: String, resultClass: Class<T>, vararg args: Any?): T {
        val result = invoke(appId, methodName, *args)
        // normalizeResult turns every number into Double, so Int and Long targets need explicit
        // narrowing: 42.0 becomes 42, and 3.9 becomes 3.
        if (result is Number) {
            when (resultClass as Class<*>) {
                Int::class.java, Int::class.javaObjectType -> return result.toInt() as T
                Long::class.java, Long::class.javaObjectType -> return result.toLong() as T
            }
        }
        // Other types go through convertToJSType and an unchecked cast, so a mismatched type shows
        // up as ClassCastException where the caller uses the value.
        return convertToJSType(result, resultClass) as T
    }

    @JvmStatic
    fun release(appId: Int, closure: Any) {
        require(appId >= 0) { "appId must be >= 0" }
        require(closure is Closure || closure is Function<*>) {
            "Unsupported Kotlin callable type: ${closure::class.java.name}"
        }

        val registry = appRegistries[appId] ?: return
        val reference = registry.release(closure) ?: return
        // The handle is copied and the field is cleared before the native call, so this path frees
        // each handle only once.
        if (reference.nativeFunctionHandle != 0L) {
            val handle = reference.nativeFunctionHandle
            reference.nativeFunctionHandle = 0L
            JSMethodInvoke.nativeReleaseClosureHandle(handle)
        }
        // Removes the app entry once its last closure is gone, so a later registerClosure starts a
        // fresh registry.
        if (appRegistries[appId]?.isEmpty() == true) {
            appRegistries.remove(appId)
        }
    }

    internal fun release(appId: Int, closureId: Int) {
        require(appId >= 0) { "appId must be >= 0" }
        require(closureId > 0) { "closureId must be > 0" }

        val registry = appRegistries[appId] ?: return
        val reference = registry.release(closureId) ?: return
        if (reference.nativeFunctionHandle != 0L) {
            val handle = reference.nativeFunctionHandle
            reference.nativeFunctionHandle = 0L
            JSMethodInvoke.nativeReleaseClosureHandle(handle)
        }
        if (appRegistries[appId]?.isEmpty() == true) {
            appRegistries.remove(appId)
        }
    }

    @JvmStatic
    fun setClosureArgsConverter(appId: Int, closure: Any, converter: ClosureArgsConverter?) {
        require(appId >= 0) { "appId must be >= 0" }
        require(closure is Closure || closure is Function<*>) {
            "Unsupported Kotlin callable type: ${closure::class.java.name}"
        }
        // Registers the closure if it is not registered yet, so setting a converter also makes it
        // dispatchable.
        val reference = registerClosure(appId, closure)
        reference.argsConverter = converter
    }

    @JvmStatic
    fun setClosureArgsConverter(appId: Int, closureId: Int, converter: ClosureArgsConverter?) {
        require(appId >= 0) { "appId must be >= 0" }
        require(closureId > 0) { "closureId must be > 0" }
        // Unlike the overload that takes a callable, this one never registers and throws when the
        // id is unknown.
        val reference = appRegistries[appId]?.get(closureId)
            ?: error("Closure not found for appId=$appId closureId=$closureId")
        reference.argsConverter = converter
    }

    internal fun getRegisteredClosure(appId: Int, closureId: Int): Any? {
        require(appId >= 0) { "appId must be >= 0" }
        require(closureId > 0) { "closureId must be > 0" }
        return appRegistries[appId]?.get(closureId)?.callable
    }

    internal fun clearApp(appId: Int) {
        // Native JS object handles are cleared first, even when the app has no closure registry.
        nativeClearAppJSObjectHandles(appId)
        val registry = appRegistries.remove(appId) ?: return
        registry.clear().forEach { reference ->
            if (reference.nativeFunctionHandle != 0L) {
                val handle = reference.nativeFunctionHandle
                reference.nativeFunctionHandle = 0L
                nativeReleaseClosureHandle(handle)
            }
        }
    }

    internal fun releaseJSObjectHandle(handle: Long) {
        if (handle == 0L) return
        nativeReleaseJSObjectHandle(handle)
    }

    internal fun extractJSObjectNativeHandle(value: Any?): Long? {
        when (value) {
            is JSAble -> return value.nativeHandle.takeIf { it != 0L }
            is Map<*, *> -> {
                // Only maps marked as jsObject count; the handle may be a number or a numeric
                // string, for example "12345" gives 12345L and "abc" gives null.
                if (value["__dc_uni_type"] != "jsObject") return null
                val handle = value["__dc_uni_nativeHandle"]
                return when (handle) {
                    is Number -> handle.toLong()
                    is String -> handle.toLongOrNull()
                    else -> null
                }
            }

            else -> return null
        }
    }

    /**
     * Conversion is recursive for arrays, iterables and maps; a Char becomes a one-character
     * String, and primitive arrays are passed through unchanged.
     */
    private fun toNativeArgument(appId: Int, value: Any?): Any? {
        return when (value) {
            null -> null
            is Boolean, is String, is Number -> value
            is Char -> value.toString()
            is JSAble -> toJSObjectArgument(appId, value)
            is Closure -> registerClosure(appId, value)
            is Function<*> -> registerClosure(appId, value)
            is Array<*> -> Array(value.size) { index -> toNativeArgument(appId, value[index]) }
            is ByteArray,
            is ShortArray,
            is IntArray,
            is LongArray,
            is FloatArray,
            is DoubleArray,
            is BooleanArray,
            is CharArray -> value
            is UTSJSONObject -> toNativeMap(appId, value.toMap())
            is Iterable<*> -> value.map { toNativeArgument(appId, it) }.toTypedArray()
            is Map<*, *> -> toNativeMap(appId, value)
            else -> throw IllegalArgumentException(
                "Unsupported JS invoke argument type: ${value::class.java.name}"
            )
        }
    }

    private fun toNativeMap(appId: Int, map: Map<*, *>): LinkedHashMap<String, Any?> {
        val result = LinkedHashMap<String, Any?>(map.size)
        for ((key, value) in map) {
            // Keys are not converted, so a map with an Int key such as 1 throws instead of
            // producing "1".
            val propertyKey = key as? String
                ?: throw IllegalArgumentException("JS invoke map keys must be String")
            result[propertyKey] = toNativeArgument(appId, value)
        }
        return result
    }

    private fun toJSObjectArgument(appId: Int, value: JSAble): JSObjectArgReference {
        val nativeHandle = value.nativeHandle
        // A JSAble with handle 0 is rejected, so the native layer never receives an empty handle.
        require(nativeHandle != 0L) {
            "JSAble argument ${value::class.java.name} has invalid nativeHandle=0"
        }
        return JSObjectArgReference(appId, nativeHandle)
    }

    internal fun preprocessArgsForNative(appId: Int, args: Array<out Any?>): Array<Any?> =
        Array(args.size) { index ->
            toNativeArgument(appId, args[index])
        }

    private fun invokeClosure(callable: Any, args: Array<Any?>): Any? {
        return when (callable) {
            is Closure -> callable.invoke(*args)
            is Function<*> -> invokeKotlinFunction(callable, args)
            else -> throw IllegalArgumentException(
                "Unsupported Kotlin callable type: ${callable::class.java.name}"
            )
        }
    }

    // Uses the "invoke" overload with the most parameters and adapts each argument to its type.
    internal fun invokeKotlinFunction(callable: Function<*>, args: Array<Any?>): Any? {
        // When several invoke overloads have the same number of parameters, the first one in
        // getMethods order is used.
        val invokeMethod = callable.javaClass.methods
            .filter { it.name == "invoke" }
            .maxByOrNull { it.parameterCount }
            ?: throw IllegalArgumentException(
                "Unsupported Kotlin function type: ${callable::class.java.name}"
            )

        invokeMethod.isAccessible = true
        // The array length follows the method's parameter count: for a two-parameter function, a
        // third argument is dropped and a missing second argument becomes null.
        val converted = Array(invokeMethod.parameterCount) { index ->
            val arg = args.getOrNull(index)
            if (arg != null) {
                convertToJSType(arg, invokeMethod.parameterTypes[index]) ?: arg
            } else {
                null
            }
        }
        return invokeMethod.invoke(callable, *converted)
    }

    /**
     * Maps numbers to Double, Unit to null and primitive arrays to boxed arrays, for example
     * IntArray [1, 2] to [1.0, 2.0]; Lists and other Iterables are not matched and throw.
     */
    internal fun normalizeResult(value: Any?): Any? {
        return when (value) {
            null -> null
            is Unit -> null
            is Boolean, is String -> value
            is Number -> value.toDouble()
            is JSAble -> {
                // JSAble results are returned as they are, after being handed to
                // JSAbleHandleWatcher.
                JSAbleHandleWatcher.watch(value)

                return value
            }

            is Array<*> -> Array(value.size) { index -> normalizeResult(value[index]) }
            is ByteArray -> Array(value.size) { index -> value[index].toDouble() }
            is ShortArray -> Array(value.size) { index -> value[index].toDouble() }
            is IntArray -> Array(value.size) { index -> value[index].toDouble() }
            is LongArray -> Array(value.size) { index -> value[index].toDouble() }
            is FloatArray -> Array(value.size) { index -> value[index].toDouble() }
            is DoubleArray -> Array(value.size) { index -> value[index] }
            is BooleanArray -> Array(value.size) { index -> value[index] }
            is CharArray -> Array(value.size) { index -> value[index].toString() }

            is Map<*, *> -> LinkedHashMap<String, Any?>(value.size).apply {
                for ((key, entryValue) in value) {
                    val propertyKey = key as? String
                        ?: throw IllegalArgumentException("JS result map keys must be String")
                    this[propertyKey] = normalizeResult(entryValue)
                }
            }

            else -> throw IllegalArgumentException(
                "Unsupported JS result type: ${value::class.java.name}"
            )
        }
    }

    /**
     * Returns the value unchanged unless the target type is JSAble and a handle can be found, in
     * which case a fresh instance is built and given that handle.
     */
    private fun convertToJSType(value: Any?, type: Class<*>): Any? {
        if (value == null) return null
        if (type.isInstance(value)) return value

        if (JSAble::class.java.isAssignableFrom(type)) {
            val nativeHandle = when (value) {
                is JSAble -> value.nativeHandle
                else -> extractJSObjectNativeHandle(value)
            }
            if (nativeHandle != null) {
                require(!type.isInterface && !Modifier.isAbstract(type.modifiers)) {
                    "JSAble target type ${type.name} must be a concrete class with a no-arg constructor"
                }
                val instance = try {
                    // Needs a no-arg constructor; its failure is rethrown as
                    // IllegalArgumentException with the target type name.
                    type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                } catch (throwable: Throwable) {
                    throw IllegalArgumentException(
                        "Failed to instantiate JSAble target type ${type.name}",
                        throwable
                    )
                }
                val jsAble = instance as? JSAble
                    ?: throw IllegalArgumentException(
                        "Target type ${type.name} does not implement JSAble"
                    )
                jsAble.nativeHandle = nativeHandle
                JSAbleHandleWatcher.watch(jsAble)

                return instance
            }
        }

        return value
    }

    /**
     * On the main thread the block runs inline; otherwise nativeRunOnMainThreadSync is expected to
     * run the task before it returns, and the atomics carry the outcome back.
     */
    internal fun <T> runOnMainThreadSync(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return block()
        }

        val resultRef = AtomicReference<T>()
        val errorRef = AtomicReference<Throwable?>()
        val executed = AtomicBoolean(false)

        nativeRunOnMainThreadSync(Runnable {
            try {
                resultRef.set(block())
            } catch (throwable: Throwable) {
                errorRef.set(throwable)
            } finally {
                executed.set(true)
            }
        })

        // Detects a native call that returned without running the task, so an empty resultRef is
        // not mistaken for a null result.
        if (!executed.get()) {
            error("Native main-thread task was not executed")
        }

        // A throwable raised on the main thread is rethrown on the calling thread as the same
        // object.
        errorRef.get()?.let { throw it }
        return resultRef.get()
    }
}
