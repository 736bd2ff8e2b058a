/*
 * Declares a single getter for an optional EnumUniqueID observer identifier.
 */
package io.dcloud.uniappxv.json_bridge.compat

interface IObserveAble {
    fun getActionObserverID(): EnumUniqueID?
}
