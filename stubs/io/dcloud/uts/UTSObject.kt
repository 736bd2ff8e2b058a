// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the base of UTS classes.
package io.dcloud.uts

import kotlin.reflect.full.memberProperties

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

open class UTSObject {
    /** `obj[key]`: the value of the object's property named [key]. */
    open operator fun get(key: String): Any? =
        this::class.memberProperties.firstOrNull { it.name == key }?.getter?.call(this)

    /** The object's property names, as `for (key in obj)` gives them. */
    open fun keys(): List<String> = this::class.memberProperties.map { it.name }

    override fun toString(): String = JSON.stringify(this)
}
