/*
 * Turns values that come across the bridge (fastjson objects and arrays, maps, iterables, arrays)
 * into UTS runtime types, and turns UTS and map values back into fastjson. revive walks a
 * structure recursively. At each map-like node it first looks for marker fields: "__uni_type"
 * marks an ArrayBuffer or UTSCallback, and "__type__" marks a UniElement or
 * ComponentPublicInstance. It swaps the node for the live object; other nodes are rebuilt as
 * UTSJSONObject or UTSArray. ArrayBuffers are taken from the context's buffer map by id, and
 * callbacks wrap the context's callback. With keepCallbacksAlive, callbacks are shared per id
 * through a reference cache that is pruned through a ReferenceQueue and emptied on runtime
 * destroy.
 */
package io.dcloud.uniappxv.gen_bridge

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.json_bridge.compat.NativeCallbackOwner
import io.dcloud.uniappxv.json_bridge.compat.NativeCallbackRetain
import io.dcloud.uniappxv.json_bridge.core.BridgeArrayBufferIdRegistry
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

import java.lang.ref.ReferenceQueue
import java.util.concurrent.ConcurrentHashMap

internal object GenBridgeValueConverter {
    /**
     * For a generic Map, a missed direct lookup falls back to scanning for a key whose toString
     * equals name, so a non-String key still matches; a key present with a null value also
     * triggers the scan and still yields null.
     */
    private fun getField(value: Any?, name: String): Any? {
        return when (value) {
            is UTSJSONObject -> value.dynamicJSONFields[name]
            is JSONObject -> value[name]
            is Map<*, *> -> {
                value[name]
                    ?: value.entries.firstOrNull { entry -> entry.key?.toString() == name }
                        ?.value
            }

            else -> null
        }
    }

    /**
     * Numbers are truncated by toInt (2.9 gives 2); strings must parse as whole integers ("12"
     * gives 12, "1.5" gives null).
     */
    private fun getIntField(value: Any?, name: String): Int? {
        val raw = getField(value, name)
        return when (raw) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull()
            else -> null
        }
    }

    /**
     * The first marker that matches wins; otherwise a new UTSJSONObject is built with null keys
     * skipped and each value revived, leaving the source map unmodified.
     */
    private fun reviveMap(
        value: Map<*, *>,
        context: GenBridgeConvertContext?,
    ): Any {
        toArrayBuffer(value, context)?.let { return it }
        toUTSCallback(value, context)?.let { return it }
        reviveUniElement(value)?.let { return it }
        reviveComponentPublicInstance(value)?.let { return it }

        val result = UTSJSONObject()
        for ((rawKey, rawValue) in value) {
            val key = rawKey?.toString() ?: continue
            result.set(key, revive(rawValue, context))
        }
        return result
    }

    /**
     * Element converter for toJSONArray and toJSONObject, so nested UTS or collection values
     * become fastjson containers at every level.
     */
    private fun toJsonValue(value: Any?): Any? {
        return when (value) {
            is UTSJSONObject -> value.toJSONObject()
            is Map<*, *> -> toJSONObject(value)
            is UTSArray<*> -> toJSONArray(value)
            is Iterable<*> -> toJSONArray(value)
            is Array<*> -> toJSONArray(value)
            else -> value
        }
    }

    /**
     * Drains collected references first, then reports how many entries were still in the cache
     * when it was cleared.
     */
    fun clearCallbackCacheForRuntimeDestroy(): Int {
        drainCallbackRefQueue()
        val size = callbackCache.size
        callbackCache.clear()
        return size
    }

    /**
     * UTSJSONObject and UTSArray inputs are revived in place and the same instance is returned;
     * fastjson, Map, Iterable and Array inputs are copied into new UTS containers; other values
     * pass through.
     */
    fun revive(
        value: Any?,
        context: GenBridgeConvertContext?,
    ): Any? {
        return when (value) {
            null -> null
            is UTSJSONObject -> {
                toArrayBuffer(value, context)?.let { return it }
                toUTSCallback(value, context)?.let { return it }
                reviveUniElement(value)?.let { return it }
                reviveComponentPublicInstance(value)?.let { return it }
                // setValue writes each revived child back into the same object's field map.
                for (entry in value.dynamicJSONFields.entries) {
                    entry.setValue(revive(entry.value, context))
                }
                value
            }

            is UTSArray<*> -> {
                @Suppress("UNCHECKED_CAST")
                val array = value as UTSArray<Any?>
                // Indexed writes replace each element in place instead of building a new array.
                for (index in 0 until array.size) {
                    array[index] = revive(array[index], context)
                }
                array
            }

            is JSONObject -> reviveMap(value.innerMap, context)
            is JSONArray -> UTSArray<Any?>().also { array ->
                value.forEach { item -> array.add(revive(item, context)) }
            }

            is Map<*, *> -> reviveMap(value, context)
            is Iterable<*> -> UTSArray<Any?>().also { array ->
                value.forEach { item -> array.add(revive(item, context)) }
            }

            is Array<*> -> UTSArray<Any?>().also { array ->
                value.forEach { item -> array.add(revive(item, context)) }
            }

            else -> value
        }
    }

    fun reviveArgs(
        args: Iterable<*>?,
        context: GenBridgeConvertContext?,
    ): List<Any?> {
        // A null argument list yields an empty list; each argument is revived independently with
        // the same context.
        if (args == null) {
            return emptyList()
        }
        return args.map { value -> revive(value, context) }
    }

    fun toArrayBuffer(
        value: Any?,
        context: GenBridgeConvertContext?,
    ): ArrayBuffer? {
        // An existing ArrayBuffer is returned as is; otherwise the marker must be exactly
        // "Arraybuffer" with a non-negative integer id present in context.buffers.
        if (value is ArrayBuffer) {
            return value
        }
        val type = getField(value, "__uni_type")?.toString()
        if (type != "Arraybuffer") {
            return null
        }
        val id = getIntField(value, "value") ?: return null
        if (id < 0) {
            return null
        }
        val source = context?.buffers?.get(id) ?: return null
        // duplicate shares the bytes but has its own position and limit, and clear sets position 0
        // and limit to capacity, so the whole buffer is exposed whatever the source's position;
        // the new buffer is then registered under the same id.
        return ArrayBuffer.fromByteBuffer(source.duplicate().apply { clear() }).also { arrayBuffer ->
            BridgeArrayBufferIdRegistry.register(arrayBuffer, id)
        }
    }

    fun toComponentPublicInstance(value: Any?): ComponentPublicInstance? {
        return when (value) {
            is ComponentPublicInstance -> value
            is UTSJSONObject -> reviveComponentPublicInstance(value)
            is JSONObject -> reviveComponentPublicInstance(value)
            is Map<*, *> -> reviveComponentPublicInstance(value)
            else -> null
        }
    }

    /**
     * An existing JSONArray is returned without converting its elements; non-collection input
     * gives null.
     */
    fun toJSONArray(value: Any?): JSONArray? {
        return when (value) {
            null -> null
            is JSONArray -> value
            is Iterable<*> -> JSONArray().also { array ->
                value.forEach { item -> array.add(toJsonValue(item)) }
            }

            is Array<*> -> JSONArray().also { array ->
                value.forEach { item -> array.add(toJsonValue(item)) }
            }

            else -> null
        }
    }

    /**
     * Null keys are dropped; a UTSJSONObject whose conversion is not a JSONObject gives null.
     */
    fun toJSONObject(value: Any?): JSONObject? {
        return when (value) {
            null -> null
            is JSONObject -> value
            is UTSJSONObject -> value.toJSONObject() as? JSONObject
            is Map<*, *> -> JSONObject().also { result ->
                value.forEach { (rawKey, rawValue) ->
                    rawKey?.toString()?.let { key -> result[key] = toJsonValue(rawValue) }
                }
            }
            else -> null
        }
    }

    /**
     * An existing UTSArray is returned without converting its elements; other collections are
     * rebuilt through toUTSValue.
     */
    fun toUTSArray(value: Any?): UTSArray<Any?>? {
        return when (value) {
            is UTSArray<*> -> @Suppress("UNCHECKED_CAST") (value as UTSArray<Any?>)
            is Iterable<*> -> UTSArray<Any?>().also { array ->
                value.forEach { item -> array.add(toUTSValue(item)) }
            }
            is Array<*> -> UTSArray<Any?>().also { array ->
                value.forEach { item -> array.add(toUTSValue(item)) }
            }
            else -> null
        }
    }

    fun toUTSJSONObject(value: Any?): UTSJSONObject? {
        if (value is UTSJSONObject) {
            return value
        }
        // Non-UTS maps go through toJSONObject first, so nested values are fastjson-converted
        // before fillJSON copies them.
        val source = toJSONObject(value) ?: return null
        return UTSJSONObject().also { map -> map.fillJSON(source) }
    }

    /**
     * Unlike revive, no marker fields are checked, so an ArrayBuffer or callback marker map
     * becomes a plain UTSJSONObject.
     */
    fun toUTSValue(value: Any?): Any? {
        return when (value) {
            null -> null
            is UTSJSONObject -> value
            is UTSArray<*> -> value
            is ArrayBuffer -> value
            is UTSCallback -> value
            is JSONObject -> toUTSJSONObject(value)
            is JSONArray -> toUTSArray(value)
            is Map<*, *> -> toUTSJSONObject(value)
            is Iterable<*> -> toUTSArray(value)
            is Array<*> -> toUTSArray(value)
            else -> value
        }
    }

    fun toUniElement(value: Any?): UniElement? {
        return when (value) {
            is UniElement -> value
            is UTSJSONObject, is JSONObject, is Map<*, *> -> reviveUniElement(value)
            else -> null
        }
    }

    private fun reviveUniElement(value: Any?): UniElement? {
        val type = getField(value, "__type__")?.toString()
        if (type != "UniElement") {
            return null
        }
        // Missing or non-numeric ids return null silently; zero or negative ids are logged before
        // returning null.
        val pageId = getIntField(value, "pageId") ?: return null
        val nodeId = getIntField(value, "nodeId") ?: return null
        if (pageId <= 0 || nodeId <= 0) {
            UniLog.w(
                "GenBridgeValueConverter",
                "invalid UniElement marker, pageId=$pageId, nodeId=$nodeId",
            )
            return null
        }

        // The lookup uses the current app's page registry, so a page from another app or an
        // unloaded page yields null.
        val element = HostEngine.currentApp
            ?.pageManager
            ?.pagesById
            ?.get(pageId)
            ?.elementRegistry
            ?.value
            ?.findElement(nodeId)
        if (element == null) {
            UniLog.w(
                "GenBridgeValueConverter",
                "revive UniElement failed, pageId=$pageId, nodeId=$nodeId",
            )
        }
        return element
    }

    private fun toUTSCallback(
        value: Any?,
        context: GenBridgeConvertContext?,
    ): UTSCallback? {
        val type = getField(value, "__uni_type")
        if (type != "UTSCallback") {
            return null
        }

        // Only a Number is accepted here, unlike getIntField, so a string id such as "3" is
        // rejected.
        val callbackId = getField(value, "value") as? Number ?: return null
        val id = callbackId.toInt()
        if (id <= 0) {
            return null
        }
        if (context == null) {
            return null
        }
        val callback = context.callback ?: return null
        // With keepCallbacksAlive, the same id returns the same cached UTSCallback until it is
        // collected; a cleared entry is removed only if it is still the mapped reference.
        if (context.keepCallbacksAlive) {
            drainCallbackRefQueue()
            callbackCache[id]?.let { reference ->
                reference.get()?.let { return it }
                callbackCache.remove(id, reference)
            }
        }

        // Declared before the lambda so the lambda can release the retain handle that is assigned
        // after the callback exists.
        var resultRef: NativeCallbackRetain? = null
        // The payload carries the id and a copy of the params. Kept-alive callbacks always use
        // invokeAndKeepAlive; an owner that is not kept alive is invoked once that way and then
        // its retain handle is released; any other callback uses plain invoke.
        val result = UTSCallback({ resultValue ->
            val payload = linkedMapOf<String, Any?>(
                "id" to id,
                "params" to resultValue.copyOf(),
            )
            if (context.keepCallbacksAlive) {
                callback.invokeAndKeepAlive(payload)
            } else if (callback is NativeCallbackOwner) {
                callback.invokeAndKeepAlive(payload)
                resultRef?.release()
            } else {
                callback.invoke(payload)
            }
            null
        }, id)
        // Non-owner callbacks yield null, so the release in the lambda does nothing for them; the
        // flag passed is true when callbacks are not kept alive.
        resultRef = (callback as? NativeCallbackOwner)?.retainBy(result, !context.keepCallbacksAlive)
        if (context.keepCallbacksAlive) {
            drainCallbackRefQueue()
            // The reference is tied to callbackRefQueue so that, once the callback is collected,
            // drainCallbackRefQueue can drop this entry.
            callbackCache[id] = CachedGenBridgeCallbackReference(id, result, callbackRefQueue)
        }
        return result
    }

    /**
     * A new instance is built on every call; missing or non-numeric ids become empty strings and
     * uid defaults to -1, so {nodeId: 5, pageId: "3"} gives ("5", "3", -1).
     */
    private fun reviveComponentPublicInstance(value: Any?): ComponentPublicInstance? {
        val type = getField(value, "__type__")?.toString()
        if (type != "ComponentPublicInstance") {
            return null
        }
        return ComponentPublicInstance(
            getIntField(value, "nodeId")?.toString() ?: "",
            getIntField(value, "pageId")?.toString() ?: "",
            getIntField(value, "uid") ?: -1,
        )
    }

    private val callbackRefQueue = ReferenceQueue<UTSCallback>()

    /**
     * Keyed by callback id and filled only when keepCallbacksAlive is set.
     */
    private val callbackCache = ConcurrentHashMap<Int, CachedGenBridgeCallbackReference>()

    // Drops cache entries whose callbacks have already been garbage-collected.
    private fun drainCallbackRefQueue() {
        while (true) {
            val reference = callbackRefQueue.poll() as? CachedGenBridgeCallbackReference ?: break
            // The two-argument remove deletes only this exact reference, so a newer entry cached
            // under the same id survives.
            callbackCache.remove(reference.callbackId, reference)
        }
    }
}
