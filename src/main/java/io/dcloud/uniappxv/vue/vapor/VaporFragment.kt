/*
 * Holds a fragment's nodes and anchor, plus an optional fallback and insert and remove callbacks,
 * all of which stay null until assigned.
 */
package io.dcloud.uniappxv.vue.vapor

open class VaporFragment<UniNodeType> (nodes: Any?) {
	var nodes: Any? = null
	var anchor: UniNodeType? = null
	var fallback: BlockFnClass<UniNodeType>? = null
	var insert: ((parent: UniNodeType, anchor: UniNodeType?) -> Unit)? = null
	var remove: ((parent: UniNodeType?) -> Unit)? = null
	var trackSlotBoundary: Boolean = false

	init {
		this.nodes = nodes
	}
}
