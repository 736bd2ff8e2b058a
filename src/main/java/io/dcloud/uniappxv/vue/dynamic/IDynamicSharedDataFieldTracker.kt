/*
 * Lets callers report a shared-data object together with a field id.
 */
package io.dcloud.uniappxv.vue.dynamic

interface IDynamicSharedDataFieldTracker {
    fun track(sharedData: IUniDynamicSharedData, fieldId: Int)
}
