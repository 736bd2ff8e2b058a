// Stand-in for DCloud's UTS runtime (io.dcloud.uts.gson.reflect, its copy of Gson), written from its callers in this tree:
// a subclass captures its type argument, as `object : TypeToken<T>() {}.type` in JSON.parseType.
package io.dcloud.uts.gson.reflect

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class TypeToken<T> protected constructor() {
    /**
     * A subclass with no type argument fails here with a ClassCastException, unlike Gson's
     * TypeToken, which throws its own exception reporting the missing type argument.
     */
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
