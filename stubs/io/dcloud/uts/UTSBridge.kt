// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree:
// the registry through which the JS side calls UTS modules and keeps their class instances by id.
package io.dcloud.uts

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object UTSBridge {
    private val methods = ConcurrentHashMap<String, (Number, Array<Any?>) -> Any?>()
    private val instances = ConcurrentHashMap<Int, Any>()
    private val nextId = AtomicInteger(0)

    fun registerUTSMethod(name: String, handler: (methodId: Number, args: Array<Any?>) -> Any?) {
        methods[name] = handler
    }

    fun invokeUTSMethod(name: String, methodId: Number, args: Array<Any?>): Any? {
        val handler = methods[name] ?: throw UTSError("module $name is not registered")
        return handler(methodId, args)
    }

    /** The id the JS side holds the instance by; none (null) for no instance. */
    fun registerJavaScriptClassInstance(instance: Any?): Int? {
        if (instance == null) return null
        val id = nextId.incrementAndGet()
        instances[id] = instance
        return id
    }

    fun getJavaScriptClassInstance(id: Int): Any? = instances[id]

    fun destroyInstance(instance: Any?) {
        when (instance) {
            is Number -> instances.remove(instance.toInt())
            else -> instances.entries.removeIf { it.value === instance }
        }
    }
}
