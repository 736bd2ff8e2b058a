/*
 * Keeps a fragment's child nodes either where the fragment itself was inserted ("main") or inside
 * a target view named by the reactive "to" prop. A render effect set up at construction reads the
 * to, disabled and defer props. When the disabled state flips, or the target changes while
 * enabled, it calls handlePropsUpdate. That method mounts at main, queues a post-flush mount to
 * the target when deferred, or mounts to the target at once. Children are rendered lazily by a
 * second effect under the captured component instance and scope. mountState records where the
 * nodes currently live, so later mounts move them and disposal removes them from the right
 * container.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uts.and
import io.dcloud.uts.or

open class VueNativeViewTeleportFragment(
    vueInstance: VueNativeView,
    page: UniPage,
    props: TeleportRawProps,
    rawSlots: ((ownerValue: UniSharedData?) -> Any?)?
) : VaporFragment<UniNativeBaseView>(BlockVector<UniNativeBaseView>()) {

    open lateinit var vueInstance: VueNativeView
    open lateinit var page: UniPage
    open lateinit var props: TeleportRawProps
    open var rawSlots: ((ownerValue: UniSharedData?) -> Any?)? = null
    open var renderInstance: VaporComponentInstance? = null
    open var childrenScope: EffectScope? = null
    open var childrenInitialized = false
    open var isDisabled = false
    open var resolvedProps = TeleportProps()
    /**
     * location is none, main or target; container and anchor are where nodes were last placed, and
     * they are reused when children are swapped or removed.
     */
    open var mountState = TeleportMountState<UniNativeBaseView>()
    /**
     * Cancelling only sets the DISPOSED flag on the job, so queueTargetUpdate has to check that
     * flag before reusing it.
     */
    open var mountToTargetJob: SchedulerJob? = null
    /**
     * Set on each onInsert so that a disabled teleport can go back to the position the fragment
     * was inserted at.
     */
    private var mainContainer: UniNativeBaseView? = null
    private var mainAnchor: UniNativeBaseView? = null

    init {
        this.vueInstance = vueInstance
        this.page = page
        this.props = props
        this.rawSlots = rawSlots
        // Captured now because initChildren may run later, outside construction, and must render
        // children under this same instance and scope.
        renderInstance = vueInstance.currentInstance
        childrenScope = vueInstance.getCurrentScope()
        insert = { container, anchor -> insertBridge(this, container, anchor) }
        remove = { _ -> disposeBridge(this) }

        vueInstance.renderEffect(
            { renderWhileDisabled: Boolean -> syncResolvedProps(this, renderWhileDisabled) },
            RenderEffectSchedulerJobType.RENDER_EFFECT,
            UniSharedDataRunThread.main
        )
    }

    open fun dispose() {
        // Only a main mount is removed here; a target mount is undone by disposeTarget, and either
        // way the state ends as none.
        if (mountState.location == TeleportMountLocation.main) {
            vueInstance.remove(
                nodes!!,
                mountState.container as UniNativeBaseView?
            )
            nodes = BlockVector<UniNativeBaseView>()
        }
        disposeTarget()
        mountState = TeleportMountState(
            location = TeleportMountLocation.none
        )
    }

    open fun cancelMountToTarget() {
        mountToTargetJob?.let {
            it.flags = it.flags or SchedulerJobFlags.DISPOSED
            mountToTargetJob = null
        }
    }

    open fun disposeTarget() {
        cancelMountToTarget()

        // Main-mounted nodes are left alone, so a scheduled target dispose cannot pull nodes out
        // of the main container.
        if (mountState.location == TeleportMountLocation.target) {
            vueInstance.remove(
                nodes!!,
                mountState.container as UniNativeBaseView?
            )
            nodes = BlockVector<UniNativeBaseView>()
            mountState = TeleportMountState(
                location = TeleportMountLocation.none
            )
        }
    }

    open fun ensureChildrenInitialized() {
        if (!childrenInitialized) initChildren()
    }

    open fun handlePropsUpdate() {
        // Mounting at main moves the nodes back even if they are currently on the target.
        if (isDisabled) {
            ensureChildrenInitialized()
            mount(mainContainer, mainAnchor, TeleportMountLocation.main)
            return
        }

        // A deferred teleport waits for the post-flush queue before it looks up its target.
        if (vueInstance.isTeleportDeferred(resolvedProps)) {
            queueTargetUpdate()
            return
        }

        mountToTarget()
    }

    open fun mountToTarget() {
        // "@<id>" names a native view, anything else selects an element of the page body
        val to = resolvedProps.to ?: return
        // For example "@12" looks up native view 12, while "#box" queries the body. If nothing is
        // found, the nodes stay where they are and children are not initialized.
        val target = (if (to.startsWith("@")) page.findNativeView(to.substring(1).toInt())
            else page.getBodyElement().querySelector(to)?.nativeView) ?: return
        ensureChildrenInitialized()
        mount(target, null, TeleportMountLocation.target)
    }

    open fun mount(container: UniNativeBaseView?, anchor: UniNativeBaseView?, location: Number) {
        // Nodes that are already mounted are reordered into the new container; a first mount
        // inserts them.
        if (mountState.location != TeleportMountLocation.none) {
            vueInstance.move(
                nodes!!,
                container,
                anchor,
                MoveType.REORDER
            )
        } else {
            vueInstance.insert(nodes!!, container, anchor)
        }

        mountState.location = location
        mountState.container = container
        mountState.anchor = anchor
    }

    open fun onInsert(container: UniNativeBaseView?, anchor: UniNativeBaseView?) {
        mainContainer = container
        mainAnchor = anchor
        // While the nodes sit on the target, re-inserting the fragment only records the new main
        // position for later.
        if (mountState.location == TeleportMountLocation.target) return
        handlePropsUpdate()
    }

    open fun initChildren() {
        val prev = vueInstance.setCurrentInstance(renderInstance, childrenScope)
        try {
            // The flag is set before registering, so ensureChildrenInitialized never registers a
            // second effect.
            childrenInitialized = true
            vueInstance.renderEffect(
                { oldValue: Boolean -> updateChildren(this, oldValue) },
                RenderEffectSchedulerJobType.RENDER_EFFECT,
                UniSharedDataRunThread.main
            )
        } finally {
            // Runs in finally, so the previous instance and scope are restored even if
            // renderEffect throws.
            vueInstance.setCurrentInstance(prev.first, prev.second)
        }
    }

    open fun queueTargetUpdate() {
        val existingJob = mountToTargetJob
        // Reuse the pending job unless it was disposed.
        if (existingJob == null || (existingJob.flags and SchedulerJobFlags.DISPOSED) != 0) {
            mountToTargetJob = SchedulerJob { runMountToTarget(this) }
        }
        vueInstance.queuePostFlushCb(mountToTargetJob!!)
    }

    open fun scheduleTargetDispose() {
        cancelMountToTarget()
        vueInstance.queuePostFlushCb(SchedulerJob { disposeTargetBridge(this) })
    }

    open fun handleChildrenUpdate(children: Any) {
        val state = mountState
        // Not mounted yet: the next mount call inserts whatever nodes holds by then.
        if (state.location == TeleportMountLocation.none) {
            nodes = children
            return
        }

        // The old nodes are removed from the recorded container, and the new ones are inserted at
        // the same container and anchor.
        vueInstance.remove(nodes!!, state.container)
        nodes = children
        vueInstance.insert(nodes!!, state.container, state.anchor)
    }

    private companion object {
        private fun insertBridge(fragment: VueNativeViewTeleportFragment, container: UniNativeBaseView?, anchor: UniNativeBaseView?) {
            fragment.onInsert(container, anchor)
        }

        private fun disposeBridge(fragment: VueNativeViewTeleportFragment) {
            fragment.dispose()
        }

        private fun disposeTargetBridge(fragment: VueNativeViewTeleportFragment) {
            fragment.disposeTarget()
        }

        private fun syncResolvedProps(fragment: VueNativeViewTeleportFragment, renderWhileDisabled: Boolean) {
            val prevTo = fragment.resolvedProps.to
            val prevDisabled = fragment.isDisabled

            fragment.resolvedProps.to = fragment.props.to?.invoke()
            fragment.resolvedProps.disabled = fragment.props.disabled?.invoke() ?: false
            fragment.resolvedProps.defer = fragment.props.defer?.invoke() ?: false
            fragment.isDisabled = fragment.vueInstance.isTeleportDisabled(
                fragment.resolvedProps
            )

            // For example, enabled with "to" going from "#a" to "#b" triggers an update. If "to"
            // changes while still disabled, nothing happens, because the nodes stay at main.
            val shouldUpdate = prevDisabled != fragment.isDisabled ||
                (!fragment.isDisabled && prevTo != fragment.resolvedProps.to)

            if (shouldUpdate) {
                fragment.handlePropsUpdate()
            }
        }

        private fun updateChildren(fragment: VueNativeViewTeleportFragment, oldValue: Boolean) {
            // A missing slot function or a null result becomes an empty BlockVector, so the old
            // nodes are still removed.
            fragment.handleChildrenUpdate(fragment.rawSlots?.invoke(null) ?: BlockVector<UniNativeBaseView>())
        }

        private fun runMountToTarget(fragment: VueNativeViewTeleportFragment) {
            // The job reference is cleared first, so a later queueTargetUpdate makes a fresh job.
            // If the teleport became disabled after queueing, the target mount is skipped.
            fragment.mountToTargetJob = null
            if (!fragment.isDisabled) {
                fragment.mountToTarget()
            }
        }
    }
}
