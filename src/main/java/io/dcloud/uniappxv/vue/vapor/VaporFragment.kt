package io.dcloud.uniappxv.vue.vapor

open class VaporFragment<UniNodeType> (nodes: Any) {
	lateinit var nodes: Any
	var anchor: UniNodeType? = null
	var fallback: BlockFnClass<UniNodeType>? = null
	var insert: ((el: UniNodeType, parent: UniNodeType) -> Unit)? = null
	var remove: ((el: UniNodeType) -> Unit)? = null
	var trackSlotBoundary: Boolean = false

	init {
		this.nodes = nodes
	}
}
