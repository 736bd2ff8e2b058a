/*
 * Swaps the native-view block this fragment shows whenever its key changes. The update hook set at
 * construction forwards to update2, which tears down the previous branch's effect scope and nodes,
 * renders the new branch in a fresh scope and inserts it before the anchor. If the result is not a
 * valid block, update2 renders the fallback instead. The companion helpers turn null render
 * results into an empty BlockVector.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.vue.shared.isSame

open class VueNativeViewDynamicFragment(
    vueInstance: VueNativeView,
    page: UniPage,
    anchorLabel: String = "",
    keyed: Boolean = false,
    trackSlotBoundary: Boolean = false
) : DynamicFragment<UniNativeBaseView>(
    vueInstance,
    page,
    anchorLabel,
    keyed,
    trackSlotBoundary
) {

    init {
        // Calls through the inherited update property reach update2 with the render block and key.
        update = { render, key -> updateFromRender(this, render, key) }
    }

    open fun update2(render: BlockFnClass<UniNativeBaseView>?, newKey: Any? = null) {
        val view = vueInstance as VueNativeView
        // With no explicit key the render block itself is the identity, so calling update(r, null)
        // twice with the same r returns early the second time.
        val key = newKey ?: render
        if (isSame(key, current)) return
        // The key is recorded before rendering, so the next call compares against it even if this
        // branch renders nothing.
        current = key

        // Clear the active subscriber while switching branches; restored at the end.
        val prev = view.reactivity.setActiveSub()
        // Within this method scope and nodes are assigned together, so when an old scope exists
        // its nodes are non-null and can be detached after its effects stop.
        if (scope != null) {
            scope!!.stop()
            view.remove(nodes!!, null)
        }

        val renderBranch = render
        if (renderBranch != null) {
            // Each branch gets its own scope, so the next switch stops only this branch's effects.
            val renderScope = EffectScope(view).also { it.initialize() }
            scope = renderScope
            // Rendering inside the scope ties effects created during render to it.
            nodes = runWithRenderContext(renderScope) {
                runRenderInScope(renderScope, this, renderBranch)
            }
            view.insert(nodes!!, null, anchor)
        } else {
            scope = null
            // A null render leaves an empty block, which the fallback check below can replace.
            nodes = BlockVector<UniNativeBaseView>()
        }

        // Render the fallback when the rendered block is not valid.
        if (fallback != null && !view.isValidBlock(nodes!!)) {
            view.remove(nodes!!, null)
            // A null render left no scope, so one is created here and the fallback's effects are
            // stopped on the next switch.
            if (scope == null) {
                scope = EffectScope(view).also { it.initialize() }
            }
            nodes = runWithRenderContext(scope) {
                renderFallbackInScope(this)
            }
            view.insert(nodes!!, null, anchor)
        }

        view.reactivity.setActiveSub(prev)
    }

    private companion object {
        fun updateFromRender(fragment: VueNativeViewDynamicFragment, bfc: BlockFnClass<UniNativeBaseView>?, o: Any?) {
            fragment.update2(bfc, o)
        }

        fun renderFallback(fragment: VueNativeViewDynamicFragment): Any {
            // A null fallback result becomes an empty block, so nodes is never null.
            return fragment.fallback!!.fn(null) ?: BlockVector<UniNativeBaseView>()
        }

        fun invokeRender(bfc: BlockFnClass<UniNativeBaseView>, fragment: VueNativeViewDynamicFragment): Any {
            val fn = bfc.fn
            return fn(null) ?: BlockVector<UniNativeBaseView>()
        }

        fun runRenderInScope(scope: EffectScope, fragment: VueNativeViewDynamicFragment, bfc: BlockFnClass<UniNativeBaseView>): Any {
            return scope.run {
                invokeRender(bfc, fragment)
            } ?: BlockVector<UniNativeBaseView>()
        }

        fun renderFallbackInScope(fragment: VueNativeViewDynamicFragment): Any {
            // The scope is non-null here because update2 ensures one before rendering the
            // fallback.
            return fragment.scope!!.run {
                renderFallback(fragment)
            } ?: BlockVector<UniNativeBaseView>()
        }
    }
}
