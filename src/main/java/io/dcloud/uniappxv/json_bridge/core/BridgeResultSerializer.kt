/*
 * Turns any return value into a JSON string plus a map of raw ArrayBuffer payloads keyed by id.
 * serialize makes a fresh SerializationState and an identity set of the containers being
 * descended, then toJsonValue walks the value recursively. Scalars pass through, bridge objects
 * become small maps tagged with "__uni_type", and containers are rebuilt child by child. Any other
 * object goes through serializeBean, which reads its properties by reflection from lists cached
 * per class. Buffer ids come from BridgeArrayBufferIdRegistry when known, otherwise from a
 * process-wide negative counter.
 */
package io.dcloud.uniappxv.json_bridge.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniappxv.js_invoke.JSAble
import io.dcloud.uniappxv.js_invoke.ensureUniPageJSHandle
import io.dcloud.uniappxv.json_bridge.uts.ReturnResult
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import kotlin.reflect.KProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible
import java.nio.ByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object BridgeResultSerializer {
    /**
     * Per-call state: payloads gathered so far and the id already given to each ArrayBuffer
     * instance, matched by identity.
     */
    class SerializationState {
        val buffers = linkedMapOf<Int, ByteBuffer>()
        val assignedBufferIds = IdentityHashMap<ArrayBuffer, Int>()

        // Buffers unknown to the registry get negative temporary ids.
        fun resolveBufferId(value: ArrayBuffer): Int {
            // One instance keeps one id within a call. Example: a process's first two unregistered
            // buffers get -1 and -2, and a later call continues at -3 because the counter is
            // shared.
            assignedBufferIds[value]?.let { return it }
            val registeredId = BridgeArrayBufferIdRegistry.find(value)
            val bufferId = registeredId ?: nextTempBufferId.getAndDecrement()
            assignedBufferIds[value] = bufferId
            return bufferId
        }
    }

    data class SerializableMembers(
        val properties: Map<String, KProperty1<Any, *>>,
    )

    /**
     * A class named with one of these prefixes ends the superclass walk; if the type itself
     * matches, it has no properties and serializes as an empty object.
     */
    private val ignoredClassPrefixes = arrayOf(
        "java.",
        "javax.",
        "kotlin.",
        "android.",
        "androidx.",
        "org.json.",
        "com.alibaba.fastjson.",
    )

    private val nextTempBufferId = AtomicInteger(-1)
    /**
     * Property lists per class, built once and shared across calls and threads.
     */
    private val membersCache = ConcurrentHashMap<Class<*>, SerializableMembers>()

    fun serialize(value: Any?): BridgeInvokeResult {
        val buffers = SerializationState()
        /**
         * Identity-based, so two equal but distinct collections are not mistaken for a cycle.
         */
        val path = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        val json = JSON.toJSONString(toJsonValue(value, buffers, path))
        return BridgeInvokeResult(
            json = json,
            buffers = buffers.buffers.takeIf { it.isNotEmpty() },
        )
    }

    private fun serializeJSAble(value: JSAble): LinkedHashMap<String, String> {
        // A UniPage needs its JS-side handle looked up; zero means none exists, and check then
        // throws IllegalStateException.
        val handle = if (value is UniPage) {
            val pageHandle = ensureUniPageJSHandle(value)
            check(pageHandle != 0L) {
                "UniPage appId=${value.appId} pageId=${value.pageId} has no matching JS object"
            }
            pageHandle
        } else {
            value.nativeHandle
        }
        return linkedMapOf(
            "__uni_type" to "JSAble",
            "value" to handle.toString(),
        )
    }

    private fun toJsonValue(
        value: Any?,
        buffers: SerializationState?,
        path: MutableSet<Any>,
    ): Any? {
        // The org.json NULL sentinel becomes a real JSON null.
        if (value == org.json.JSONObject.NULL) return null
        if (value == null ||
            value is String ||
            value is Number ||
            value is Boolean
        ) {
            return value
        }
        if (value is Char) return value.toString()
        if (value is Enum<*>) return value.name
        // Looked up before every type test in the when, so a value known as a callback is always
        // sent as its callback id.
        val callbackId = UTSCallback.findCallbackId(value)
        return when {
            callbackId != null -> {
                linkedMapOf(
                    "__uni_type" to "UTSCallback",
                    "value" to callbackId.toInt(),
                )
            }
            value is ReturnResult -> toJsonValue(value.toJSON(), buffers, path)
            value is ArrayBuffer -> {
                if (buffers == null) return value
                val bufferId = buffers.resolveBufferId(value)
                // Each id's payload is stored once; later references to the same buffer emit only
                // the tag.
                if (!buffers.buffers.containsKey(bufferId)) {
                    // duplicate gives its own position and limit, so clear can widen them to the
                    // full capacity without moving the caller's buffer. Example: capacity 8 with
                    // position 3 still exports 8 bytes.
                    val payloadBuffer = value.toByteBuffer().duplicate()
                    payloadBuffer.clear()
                    // A direct buffer is passed on sharing its memory; a heap buffer is copied
                    // into a new direct one, and flip leaves position 0 and limit at the bytes
                    // written.
                    val directBuffer = if (payloadBuffer.isDirect) {
                        payloadBuffer
                    } else {
                        ByteBuffer.allocateDirect(payloadBuffer.remaining()).apply {
                            put(payloadBuffer)
                            flip()
                        }
                    }
                    buffers.buffers[bufferId] = directBuffer
                }
                linkedMapOf(
                    "__uni_type" to "Arraybuffer",
                    "value" to bufferId,
                )
            }
            // UniElement and ComponentPublicInstance are tested before JSAble, so an object
            // matching both gets the more specific tag.
            value is UniElement -> {
                linkedMapOf(
                    "__uni_type" to "UniElement",
                    "pageId" to value.uniPage.pageId,
                    "nodeId" to value.nodeId,
                )
            }
            value is ComponentPublicInstance -> {
                linkedMapOf(
                    "__uni_type" to "ComponentPublicInstance",
                    "pageId" to value.pageId,
                    "nodeId" to value.nodeId,
                    "uid" to value.uid,
                )
            }
            value is JSAble -> {
                serializeJSAble(value)
            }
            value is UTSJSONObject -> toJsonValue(value.toJSONObject(), buffers, path)
            value is JSONObject -> {
                // A container already on the path is a cycle and becomes an empty container. Since
                // path.remove runs in finally, only ancestors count, and a child shared by two
                // siblings is written twice. Example: an object holding itself under "self" gives
                // {"self":{}}.
                if (!path.add(value)) return JSONObject()
                try {
                    JSONObject().apply {
                        value.entries.forEach { (key, childValue) ->
                            put(key, toJsonValue(childValue, buffers, path))
                        }
                    }
                } finally {
                    path.remove(value)
                }
            }
            value is JSONArray -> {
                if (!path.add(value)) return JSONArray()
                try {
                    JSONArray(value.map { childValue -> toJsonValue(childValue, buffers, path) })
                } finally {
                    path.remove(value)
                }
            }
            value is org.json.JSONObject -> {
                if (!path.add(value)) return JSONObject()
                try {
                    JSONObject().apply {
                        val childValues = value.keys()
                        while (childValues.hasNext()) {
                            val key = childValues.next()
                            put(key, toJsonValue(value.opt(key), buffers, path))
                        }
                    }
                } finally {
                    path.remove(value)
                }
            }
            value is org.json.JSONArray -> {
                if (!path.add(value)) return JSONArray()
                try {
                    JSONArray(
                        ArrayList<Any?>(value.length()).apply {
                            repeat(value.length()) { index ->
                                add(toJsonValue(value.opt(index), buffers, path))
                            }
                        },
                    )
                } finally {
                    path.remove(value)
                }
            }
            value is Map<*, *> -> {
                if (!path.add(value)) return linkedMapOf<String, Any?>()
                try {
                    LinkedHashMap<String, Any?>().apply {
                        // Keys become their toString; null keys are dropped, and keys with the
                        // same string keep the last value.
                        value.forEach { (key, childValue) ->
                            if (key != null) {
                                put(key.toString(), toJsonValue(childValue, buffers, path))
                            }
                        }
                    }
                } finally {
                    path.remove(value)
                }
            }
            value is UTSArray<*> -> serializeIterable(value, buffers, path)
            value is Iterable<*> -> serializeIterable(value, buffers, path)
            value is Array<*> -> {
                if (!path.add(value)) return emptyList<Any?>()
                try {
                    value.map { childValue -> toJsonValue(childValue, buffers, path) }
                } finally {
                    path.remove(value)
                }
            }
            // Primitive arrays hold no references, so they become boxed lists with no cycle check;
            // a CharArray becomes one-character strings.
            value is ByteArray -> value.toList()
            value is ShortArray -> value.toList()
            value is IntArray -> value.toList()
            value is LongArray -> value.toList()
            value is FloatArray -> value.toList()
            value is DoubleArray -> value.toList()
            value is BooleanArray -> value.toList()
            value is CharArray -> value.map { childValue -> childValue.toString() }
            value.javaClass.isArray -> {
                if (!path.add(value)) return emptyList<Any?>()
                try {
                    val length = java.lang.reflect.Array.getLength(value)
                    ArrayList<Any?>(length).apply {
                        repeat(length) { index ->
                            add(toJsonValue(java.lang.reflect.Array.get(value, index), buffers, path))
                        }
                    }
                } finally {
                    path.remove(value)
                }
            }
            else -> serializeBean(value, buffers, path)
        }
    }

    private fun serializeBean(
        value: Any,
        buffers: SerializationState?,
        path: MutableSet<Any>,
    ): Any? {
        if (
            value is String ||
            value is Number ||
            value is Boolean ||
            value is Char ||
            value is Enum<*> ||
            value.javaClass.isPrimitive
        ) {
            return value
        }
        // Unlike containers, a cyclic object is written as null.
        if (!path.add(value)) return null
        return try {
            val result = JSONObject()
            getSerializableMembers(value.javaClass).properties.forEach { (propertyName, property) ->
                runCatching {
                    property.isAccessible = true
                    result[propertyName] = toJsonValue(property.get(value), buffers, path)
                }
            }
            result
        } finally {
            path.remove(value)
        }
    }

    private fun getSerializableMembers(type: Class<*>): SerializableMembers {
        membersCache[type]?.let { return it }
        val properties = linkedMapOf<String, KProperty1<Any, *>>()
        val visitedNames = hashSetOf<String>()
        val hierarchy = mutableListOf<Class<*>>()
        var current: Class<*>? = type
        var depth = 0
        // Collects at most four classes, the type and three superclasses, stopping early at Any or
        // Object or at the first ignored prefix. Example: MyResult extends Base extends a java.
        // class gives [MyResult, Base].
        while (current != null && current != Any::class.java && current != Object::class.java && depth <= 3) {
            val name = current.name
            if (ignoredClassPrefixes.none { prefix -> name.startsWith(prefix) }) {
                hierarchy.add(current)
            } else {
                break
            }
            current = current.superclass
            depth += 1
        }

        // Subclass properties come first and visitedNames drops later ones with the same name, so
        // the most derived declaration wins; a class whose reflection fails adds nothing.
        hierarchy.forEach { clazz ->
            runCatching { clazz.kotlin.declaredMemberProperties }.getOrDefault(emptyList())
                .forEach { property ->
                    val name = property.name
                    if (
                        name == "Companion" ||
                        name.startsWith("$") ||
                        name.endsWith("\$delegate") ||
                        !visitedNames.add(name)
                    ) {
                        return@forEach
                    }
                    @Suppress("UNCHECKED_CAST")
                    properties[name] = property as KProperty1<Any, *>
                }
        }
        // putIfAbsent followed by a re-read makes concurrent callers return the first cached
        // instance.
        return SerializableMembers(properties = properties.toMap()).also { resolved ->
            membersCache.putIfAbsent(type, resolved)
        }.let { resolved ->
            membersCache[type] ?: resolved
        }
    }

    private fun serializeIterable(
        value: Iterable<*>,
        buffers: SerializationState?,
        path: MutableSet<Any>,
    ): List<Any?> {
        // A cyclic iterable becomes an empty list.
        if (!path.add(value)) return emptyList<Any?>()
        return try {
            value.map { childValue -> toJsonValue(childValue, buffers, path) }
        } finally {
            path.remove(value)
        }
    }

}
