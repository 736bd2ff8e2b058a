/*
 * Builds a component instance from a component and its raw slots. When a VueElement is given, the
 * instance takes its current instance as parent and gets a new EffectScope, and the slots are
 * normalized through that element.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent

open class VueElementVaporComponentInstance(
  component: UniSharedDataComponent?,
  rawSlots: RawSlots<UniElement>? = null,
  vueInstance: VueElement? = null,
  once: Boolean = false
) : VueTemplateVaporComponentInstance<UniElement>(component) {

  open var rawSlots: RawSlots<UniElement> = RawSlots()

  init {
    if (vueInstance != null) {
      this.parent = vueInstance.currentInstance
      this.scope = EffectScope(vueInstance)
      this.scope!!.initialize(true)
    }

    this.once = once

    var finalRawSlots: RawSlots<UniElement>? = rawSlots
    if (vueInstance != null) {
      finalRawSlots = vueInstance.normalizeRawSlots(finalRawSlots)
    }

    // If no slots remain after normalization, the empty default is kept.
    if (finalRawSlots != null) {
      this.rawSlots = finalRawSlots
    }
  }
}
