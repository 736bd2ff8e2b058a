/*
 * Builds a component instance for native views. Its parent is vueInstance's current instance, it
 * gets a new effect scope initialized with true, and its raw slots are normalized, with the empty
 * default RawSlots kept when normalization returns null.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent

open class VueNativeViewVaporComponentInstance(
    vueInstance: VueNativeView,
    component: UniSharedDataComponent?,
    rawSlots: RawSlots<UniNativeBaseView>? = null,
    once: Boolean = false
) : VueTemplateVaporComponentInstance<UniNativeBaseView>(component) {

    open var rawSlots: RawSlots<UniNativeBaseView> = RawSlots()

    init {
        parent = vueInstance.currentInstance
        scope = EffectScope(vueInstance)
        scope!!.initialize(true)
        this.once = once

        val slots2 = vueInstance.normalizeRawSlots(rawSlots)
        if (slots2 != null) {
            this.rawSlots = slots2
        }
    }
}
