/*
 * Gives a type's class name, using the raw class when the type is generic.
 */
package io.dcloud.uniappxv.json_bridge.uts

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

fun Type.compatTypeName(): String {
    // List<String> gives java.util.List. Other kinds of type fall back to toString.
    return when (this) {
        is Class<*> -> name
        is ParameterizedType -> (rawType as? Class<*>)?.name ?: rawType.toString()
        else -> toString()
    }
}
