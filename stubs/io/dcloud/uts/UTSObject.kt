// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the base of UTS classes.
package io.dcloud.uts

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

open class UTSObject {
    override fun toString(): String = JSON.stringify(this)
}
