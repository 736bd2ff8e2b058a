// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the JS JSON object.
package io.dcloud.uts

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object JSON {
    val gson = Gson()

    inline fun <reified T> parse(text: String): T? = parseType(text, object : TypeToken<T>() {}.type)

    fun <T> parseType(text: String, type: Type): T? = try {
        gson.fromJson<T>(text, type)
    } catch (e: Exception) {
        null
    }

    fun stringify(value: Any?): String = toJson(value).toString()

    fun toJson(value: Any?): JsonElement = when (value) {
        null, Unit -> JsonNull.INSTANCE
        is JsonElement -> value
        is UTSJSONObject -> JsonObject().also { o -> value.map.forEach { (k, v) -> o.add(k, toJson(v)) } }
        is kotlin.collections.Map<*, *> -> JsonObject().also { o -> value.forEach { (k, v) -> o.add(k.toString(), toJson(v)) } }
        is Iterable<*> -> JsonArray().also { a -> value.forEach { a.add(toJson(it)) } }
        is Array<*> -> JsonArray().also { a -> value.forEach { a.add(toJson(it)) } }
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> gson.toJsonTree(value)
    }
}
