// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the JS JSON object.
package io.dcloud.uts

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object JSON {
    /** Objects parsed as UTSJSONObject come out with their fields, nested objects and arrays as UTSJSONObject and UTSArray. */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(UTSJSONObject::class.java, JsonDeserializer<UTSJSONObject?> { json, _, _ -> fromJson(json) as? UTSJSONObject })
        .create()

    inline fun <reified T> parse(text: String): T? = parseType(text, object : TypeToken<T>() {}.type)

    /** Without a type: objects and arrays come out as UTSJSONObject and UTSArray; null when [text] is no JSON. */
    @JvmName("parseAny")
    fun parse(text: String): Any? = try {
        // Gson's parser is lenient here, taking unquoted keys and single quotes that JS JSON.parse
        // rejects.
        fromJson(com.google.gson.JsonParser.parseString(text))
    } catch (e: Exception) {
        null
    }

    inline fun <reified T> parseType(text: String): T? = parseType(text, object : io.dcloud.uts.gson.reflect.TypeToken<T>() {}.type)

    fun <T> parseType(text: String, type: Type): T? = try {
        gson.fromJson<T>(text, type)
    } catch (e: Exception) {
        null
    }

    fun fromJson(json: JsonElement): Any? = when {
        json.isJsonObject -> UTSJSONObject().also { o -> json.asJsonObject.entrySet().forEach { (k, v) -> o[k] = fromJson(v) } }
        json.isJsonArray -> UTSArray(json.asJsonArray.map { fromJson(it) })
        json.isJsonNull -> null
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.asJsonPrimitive.isNumber -> json.asString.let { it.toIntOrNull() ?: it.toLongOrNull() ?: it.toDouble() }
        else -> json.asString
    }

    /** The object that [text] holds, or null when it holds none or is no JSON. */
    fun parseObject(text: String): UTSJSONObject? = parse<UTSJSONObject>(text)

    /**
     * NaN and Infinity are written as such; JS writes null for them.
     */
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
