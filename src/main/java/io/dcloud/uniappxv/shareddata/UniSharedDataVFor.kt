/*
 * Holds a shared-data list: an item array, a dirty level, and mount, unmount and update records.
 * Writing the dirty level queues jobs. Reading it through a VueReactivity registers a tracked
 * dependency. _resetFlags clears the flag, the dirty level and all three record arrays.
 */
package io.dcloud.uniappxv.shareddata

import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

open class UniSharedDataVFor<S : UniSharedData>(scope: UniSharedDataPage) : UniSharedData(scope) {
  /**
   * lateinit: reading data before the first assignment throws.
   */
  lateinit var _data: Array<S>
  var _dirty = UniSharedDataVForDirty.NONE
  lateinit var _mount: Array<UniSharedDataVForMount>
  lateinit var _unmount: Array<UniSharedDataVForUnmount>
  lateinit var _update: Array<UniSharedDataVForUpdate>
  var create: (() -> S)? = null

  override fun _resetFlags() {
    _flag0 = 0
    _dirty = UniSharedDataVForDirty.NONE
    // Gives the lateinit record arrays a value, so they can be read after a reset.
    _mount = arrayOf()
    _unmount = arrayOf()
    _update = arrayOf()
  }

  var data: Array<S>
    get() = _data
    set(value) {
      _data = value
    }

  fun setDirty(value: UniSharedDataVForDirty) {
    // An unchanged value returns early, so no duplicate job is queued.
    if (_dirty == value) {
      return
    }
    _dirty = value
    _queueJobs("_dirty")
  }

  fun getDirty(reactivity: VueReactivity): UniSharedDataVForDirty {
    reactivity.track(this, TrackOpTypes.GET, "_dirty")
    return _dirty
  }

  var mount: Array<UniSharedDataVForMount>
    get() = _mount
    set(value) {
      _mount = value
    }

  var unmount: Array<UniSharedDataVForUnmount>
    get() = _unmount
    set(value) {
      _unmount = value
    }

  var update: Array<UniSharedDataVForUpdate>
    get() = _update
    set(value) {
      _update = value
    }
}
