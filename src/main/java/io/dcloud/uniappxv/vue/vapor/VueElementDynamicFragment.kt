/*
 * Renders one switchable branch of nodes in front of an anchor element. update compares the
 * incoming branch, or the instance if one is given, with the current one. On a change it stops the
 * old scope, removes the old nodes, and renders the new branch in a fresh EffectScope through
 * renderBranch. When a fallback is set and the new nodes are not a valid block, it shows the
 * fallback instead. When the anchor has no parent, nodes are built but not inserted or removed.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.vue.shared.isSame
import io.dcloud.uts.Map

open class VueElementDynamicFragment(vueInstance: VueElement, page: UniPage, anchorLabel: String = "", keyed: Boolean = false, trackSlotBoundary: Boolean = false, adoptAnchor: UniElement? = null) : DynamicFragment<UniElement>(vueInstance, page, anchorLabel, keyed, trackSlotBoundary) {

    /**
     * Without a component there are no attributes to pass through.
     */
    override fun attrs(): Map<String, Any?>? {
        val ci = component
        if (ci != null) {
            return ci._inheritAttrs
        }
        return null
    }

    init {
        this.anchor = vueInstance.resolveFragmentAnchor(page, adoptAnchor, anchorLabel)

        this.update = update@{ bfc: (BlockFnClass<UniElement>)?, providesOrSubGenericInstance: Any? ->
            val fragment = this

            // The instance argument, when present, is the identity compared; otherwise the block
            // function is.
            var branchOrSelfInstance: Any? = providesOrSubGenericInstance ?: bfc
            if (isSame(branchOrSelfInstance, fragment.current)) {
                return@update
            }
            fragment.current = branchOrSelfInstance

            val element = fragment.vueInstance as VueElement

            // The subscriber returned here is restored at the end of update.
            val prevSubscriber = element.reactivity.setActiveSub()
            val parentNode = (fragment.anchor as UniElement?)?.parentElement

            val currentScope = fragment.scope
            if (currentScope != null) {
                currentScope.stop()
                if (parentNode != null) {
                    // The old nodes are only removed when a scope existed, that is, when something
                    // was rendered before.
                    element.remove(fragment.nodes!!, parentNode)
                }
            }
            // A null bfc gives a null render, which leaves an empty BlockVector and no scope.
            fragment.renderBranch(bfc?.fn, null, parentNode, null)
            if (fragment.fallback != null && !element.isValidBlock(fragment.nodes!!)) {
                if (parentNode != null) {
                    // The branch's nodes are taken out before the fallback replaces them and the
                    // scope.
                    element.remove(fragment.nodes!!, parentNode)
                }
                val newScope = EffectScope(element)
                newScope.initialize()
                fragment.scope = newScope
                fragment.nodes =
                    fragment.runWithRenderContext(newScope) { newScope.run { fragment.fallback!!.fn.invoke(null) } }
                if (parentNode != null) {
                    element.insert(fragment.nodes!!, parentNode, fragment.anchor)
                }

            }
            element.reactivity.setActiveSub(prevSubscriber)
        }

    }

    /**
     * Builds nodes inside a new EffectScope that becomes this fragment's scope, and inserts them
     * before the anchor when a parent is given.
     */
    open fun renderBranch(
        render: ((UniSharedData?) -> Any?)?,
        transition: Any?,
        parent: UniElement?,
        instance: VueElementVaporComponentInstance?
    ) {
        val element = this.vueInstance as VueElement
        if (render == null) {
            this.scope = null
            this.nodes = BlockVector<UniElement>()
            return
        }

        val newScope = EffectScope(element)
        newScope.initialize()
        this.scope = newScope
        this.nodes = this.runWithRenderContext(
            newScope
        ) { newScope.run { render(null) } }
        if (this.keyed) {
        }
        if (parent != null) {
            // Only applies when the branch renders to a single UniElement; blocks of several nodes
            // get no fallthrough attributes.
            if (component != null && nodes is UniElement) {
                val nodeElement = this.nodes as UniElement
                // keeps the fallthrough attributes of the component applied to its single root element
                newScope.run {
                    element.renderEffect({
                        element.applyFallthroughProps(component!!, nodeElement, component!!.getInheritAttrs(element.reactivity))
                    }, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.DOM)
                }
            }
            element.insert(
                this.nodes!!,
                parent,
                this.anchor
            )
        }
    }
}
