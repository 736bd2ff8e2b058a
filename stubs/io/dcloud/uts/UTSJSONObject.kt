// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: a JS object literal.
package io.dcloud.uts

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

open class UTSJSONObject() : UTSObject() {
    val map: LinkedHashMap<String, Any?> = LinkedHashMap()

    constructor(values: kotlin.collections.Map<*, *>) : this() {
        values.forEach { (k, v) -> map[k.toString()] = v }
    }

    constructor(values: UTSJSONObject) : this(values.toMap())

    /** `for (key in obj)`: its keys. */
    operator fun iterator(): Iterator<String> = map.keys.iterator()

    override operator fun get(key: String): Any? = map[key]

    open operator fun set(key: String, value: Any?) {
        map[key] = value
    }

    open fun hasOwnProperty(key: String): Boolean = map.containsKey(key)

    open fun getString(key: String): String? = map[key] as? String

    open fun getString(key: String, def: String): String = getString(key) ?: def

    open fun getNumber(key: String): Number? = map[key] as? Number

    open fun getNumber(key: String, def: Number): Number = getNumber(key) ?: def

    open fun getBoolean(key: String): Boolean? = map[key] as? Boolean

    open fun getJSON(key: String): UTSJSONObject? = map[key] as? UTSJSONObject

    /** The fields of the object, as the bridges read and rewrite them. */
    val dynamicJSONFields: MutableMap<String, Any?> get() = map

    open fun toMap(): Map<String, Any?> = Map<String, Any?>().also { it.putAll(map) }

    /** This object as a fastjson JSONObject, nested objects and arrays included. */
    open fun toJSONObject(): Any = toFastJson(this) as JSONObject

    /** Copies the fields of a fastjson object in, its nested objects and arrays as UTSJSONObject and UTSArray. */
    open fun fillJSON(source: JSONObject) {
        source.forEach { (key, value) -> map[key] = fromFastJson(value) }
    }

    private fun toFastJson(value: Any?): Any? = when (value) {
        is UTSJSONObject -> JSONObject(LinkedHashMap<String, Any?>().also { o -> value.map.forEach { (k, v) -> o[k] = toFastJson(v) } })
        is kotlin.collections.Map<*, *> -> JSONObject(LinkedHashMap<String, Any?>().also { o -> value.forEach { (k, v) -> o[k.toString()] = toFastJson(v) } })
        is Iterable<*> -> JSONArray(value.map { toFastJson(it) })
        is Array<*> -> JSONArray(value.map { toFastJson(it) })
        else -> value
    }

    private fun fromFastJson(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { it.fillJSON(value) }
        is JSONArray -> UTSArray(value.map { fromFastJson(it) })
        else -> value
    }

    open fun toJSONString(): String = JSON.stringify(this)

    override fun toString(): String = JSON.stringify(this)
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(linkedMapOf(*pairs))

/** `for (key in obj)`: the keys of an object, the indexes of an array. */
fun resolveUTSKeyIterator(value: Any?): Iterable<String> = when (value) {
    is UTSJSONObject -> value.map.keys.toList()
    is kotlin.collections.Map<*, *> -> value.keys.map { it.toString() }
    is List<*> -> value.indices.map { it.toString() }
    is UTSObject -> value.keys()
    else -> emptyList()
}

/** `for (value of obj)`: the values of an array, map or object. */
fun resolveUTSValueIterator(value: Any?): Iterator<Any?> = when (value) {
    is Iterable<*> -> value.iterator()
    is Array<*> -> value.iterator()
    is kotlin.collections.Map<*, *> -> value.entries.map { UTSArray.of(it.key, it.value) }.iterator()
    is UTSJSONObject -> value.map.values.iterator()
    else -> emptyList<Any?>().iterator()
}
