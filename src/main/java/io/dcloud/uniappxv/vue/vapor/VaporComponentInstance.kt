/*
 * Tracks a component's lifecycle flags, its effect scope and its place in a parent chain, and
 * resolves the shared root when initialize is called.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedDataComponent

open class VaporComponentInstance constructor(public var component: UniSharedDataComponent?) {
    var scope: EffectScope? = null
	var isMounted: Boolean = false
	var isUnmounted: Boolean = false
	var isOnce: Boolean = false
	var parent: VaporComponentInstance? = null
	var root: VaporComponentInstance? = null

	/**
	 * Run this only after parent is set. It copies the parent's root, so the parent must be
	 * initialized first or root ends up null. With no parent, the instance becomes its own root.
	 */
	fun initialize () {
		this.root = (if (this.parent != null) this.parent?.root else this)
	}
}
