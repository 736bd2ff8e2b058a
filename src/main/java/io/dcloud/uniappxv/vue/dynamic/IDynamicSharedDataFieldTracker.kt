package io.dcloud.uniappxv.vue.dynamic

internal interface IDynamicSharedDataFieldTracker {
    fun track(sharedData: IUniDynamicSharedData, fieldId: Int)
}
