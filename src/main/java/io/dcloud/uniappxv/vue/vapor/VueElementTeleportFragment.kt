/*
 * Keeps a teleport's child nodes either in place, just before the fragment's own end anchor, or
 * moved into a resolved target element. A render effect reads the `to`, `disabled` and `defer`
 * props and calls handlePropsUpdate when the disabled state flips or the target changes while
 * enabled. handlePropsUpdate mounts in place or into the target, and hands target work to a
 * post-flush job when deferred or when the parent is not connected. mountState records where the
 * nodes sit, so later mounts move them instead of inserting them again. Removal tears down the
 * children, the target markers and the fragment's own markers.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uts.and
import io.dcloud.uts.or

open class VueElementTeleportFragment(
  open var vueInstance: VueElement,
  open var page: UniPage,
  open var props: TeleportRawProps,
  open var rawSlots: ((UniSharedData?) -> Any?)?,
  anchor: UniElement? = null
) : VaporFragment<UniElement>(BlockVector<UniElement>()) {

  /**
   * Captured at construction so initChildren, which may run later from a scheduled job, renders
   * the children under the same instance and scope.
   */
  open var renderInstance: VaporComponentInstance? = null
  open var childrenScope: EffectScope? = null
  open var placeholder: UniElement? = null
  /**
   * targetStart and targetAnchor are empty comments appended to the target; target-mounted
   * children go before targetAnchor.
   */
  open var targetStart: UniElement? = null
  open var targetAnchor: UniElement? = null
  open var childrenInitialized = false
  open var isDisabled = false
  open var resolvedProps: TeleportProps = TeleportProps()
  /**
   * location is none, main or target; mount uses it to choose between a first insert and a move.
   */
  open var mountState: TeleportMountState<UniElement> = TeleportMountState()
  open var mountToTargetJob: SchedulerJob? = null

  init {
    // parent() is taken from this anchor's parent element, so nothing mounts until the anchor
    // itself has been inserted.
    this.anchor = vueInstance.resolveFragmentAnchor(
      this.page,
      anchor,
      "teleport end"
    )
    this.renderInstance = this.vueInstance.currentInstance
    this.childrenScope = this.vueInstance.getCurrentScope()
    // If the children already sit in the target, re-placing the markers is enough; otherwise props
    // are re-evaluated now that the anchor has a parent.
    this.insert = { parent, currentAnchor ->
      val wasTarget = this.mountState.location == TeleportMountLocation.target
      if (this.placeholder == null) {
        // Created once and reused when the fragment is inserted again.
        this.placeholder = if (this.vueInstance.__DEV__) {
          this.page.createComment("teleport start")
        } else {
          this.page.createComment("")
        }
      }
      this.vueInstance.insert(
        this.placeholder!!,
        parent,
        currentAnchor
      )
      this.vueInstance.insert(
        this.anchor!!,
        parent,
        currentAnchor
      )
      if (!wasTarget) {
        this.handlePropsUpdate()
      }
    }
    // dispose runs first, while mountState still names the container that holds the nodes.
    this.remove = { _ ->
      this.dispose()
      if (this.anchor != null) {
        this.vueInstance.remove(this.anchor!!, this.anchor!!.parentElement)
        this.anchor = null
      }
      if (this.placeholder != null) {
        this.vueInstance.remove(this.placeholder!!, this.placeholder!!.parentElement)
        this.placeholder = null
      }
    }
    this.vueInstance.renderEffect(
      { doCollect ->
        val oldTo = this.resolvedProps.to
        val oldDisabled = this.isDisabled
        this.resolvedProps.to = this.props.to?.invoke()
        // A missing getter counts as false for both disabled and defer.
        this.resolvedProps.disabled = if (this.props.disabled != null) this.props.disabled!!.invoke() else false
        this.resolvedProps.defer = if (this.props.defer != null) this.props.defer!!.invoke() else false
        this.isDisabled = this.vueInstance.isTeleportDisabled(this.resolvedProps)
        // On the first run oldDisabled is false, so disabled=true triggers an update; with
        // disabled=false, only a changed `to` does, e.g. old "#a" to new "#b".
        if (oldDisabled != this.isDisabled || (!this.isDisabled && oldTo != this.resolvedProps.to)) {
          this.handlePropsUpdate()
        }
      },
      RenderEffectSchedulerJobType.RENDER_EFFECT,
      UniSharedDataRunThread.DOM
    )
  }

  open fun dispose() {
    val mainLocation = this.mountState.location
    if (mainLocation == TeleportMountLocation.main) {
      // Only in-place nodes are removed here; target-mounted nodes are left to disposeTarget.
      this.vueInstance.remove(this.nodes!!, this.mountState.container)
      this.nodes = BlockVector<UniElement>()
    }
    this.disposeTarget()
    this.mountState = TeleportMountState(TeleportMountLocation.none)
  }

  open fun handlePropsUpdate() {
    val parentElement = this.parent()
    if (parentElement != null) {
      // When disabled, the children mount in place, but the target markers are still prepared
      // once, so later enabling can move the children straight into the target.
      if (this.isDisabled) {
        this.ensureChildrenInitialized()
        this.mount(parentElement, this.anchor, TeleportMountLocation.main)
        if (this.targetAnchor == null) {
          if (this.vueInstance.isTeleportDeferred(this.resolvedProps) || !parentElement.isConnected) {
            this.queueTargetUpdate()
          } else {
            this.prepareTarget()
          }
        }
      } else {
        if (this.vueInstance.isTeleportDeferred(this.resolvedProps) || !parentElement.isConnected) {
          this.queueTargetUpdate()
        } else {
          this.mountToTarget()
        }
      }
    }
  }

  open fun mountToTarget() {
    // If the target does not resolve, the children stay where they are, or stay uncreated.
    val target = this.prepareTarget()
    if (target != null) {
      this.ensureChildrenInitialized()
      this.mount(target, this.targetAnchor, TeleportMountLocation.target)
    }
  }

  open fun parent(): UniElement? {
    val anchorNode = this.anchor
    if (anchorNode != null) {
      val parentNode = anchorNode.parentElement
      if (parentNode != null) {
        return parentNode
      }
    }
    return null
  }

  open fun queueTargetUpdate() {
    // A pending job is reused unless it has been disposed
    if (this.mountToTargetJob == null || ((this.mountToTargetJob!!.flags and SchedulerJobFlags.DISPOSED) != 0)) {
      // The job clears its own reference first, so a later call builds a new job, and it does
      // nothing once remove has cleared the anchor.
      this.mountToTargetJob = SchedulerJob {
        this.mountToTargetJob = null
        if (this.anchor == null) {
          return@SchedulerJob
        }
        // isDisabled is read when the job runs, not when it was queued.
        if (this.isDisabled) {
          if (this.targetAnchor == null) {
            this.prepareTarget()
          }
        } else {
          this.mountToTarget()
        }
      }
    }
    this.vueInstance.queuePostFlushCb(this.mountToTargetJob!!)
  }

  open fun cancelMountToTarget() {
    if (this.mountToTargetJob != null) {
      // The flag is set on the job object itself, which may already be queued, and the reference
      // is dropped so the next queueTargetUpdate builds a new job.
      this.mountToTargetJob!!.flags = this.mountToTargetJob!!.flags or SchedulerJobFlags.DISPOSED
      this.mountToTargetJob = null
    }
  }

  open fun prepareTarget(): UniElement? {
    val target = this.vueInstance.resolveTeleportTarget(this.page, this.resolvedProps)
    if (target != null) {
      this.prepareTargetAnchors(target)
    }
    return target
  }

  open fun prepareTargetAnchors(target: UniElement) {
    // Markers already inside this target are kept; otherwise the old pair is removed and a new
    // start-then-anchor pair is appended to the end of the target.
    if (this.targetAnchor != null && this.targetAnchor!!.parentElement === target) {
      return
    }
    if (this.targetStart != null) {
      this.vueInstance.remove(this.targetStart!!, this.targetStart!!.parentElement)
    }
    if (this.targetAnchor != null) {
      this.vueInstance.remove(this.targetAnchor!!, this.targetAnchor!!.parentElement)
    }
    this.targetStart = this.page.createComment("")
    this.vueInstance.insert(this.targetStart!!, target, null)
    this.targetAnchor = this.page.createComment("")
    this.vueInstance.insert(this.targetAnchor!!, target, null)
  }

  /**
   * location is a Number compared against the TeleportMountLocation constants; the first mount
   * inserts, and later mounts move the same nodes with REORDER.
   */
  open fun mount(container: UniElement, anchorNode: UniElement?, location: Number) {
    if (this.mountState.location != TeleportMountLocation.none) {
      this.vueInstance.move(this.nodes!!, container, anchorNode, MoveType.REORDER)
    } else {
      this.vueInstance.insert(this.nodes!!, container, anchorNode)
    }
    this.mountState.location = location
    this.mountState.container = container
    this.mountState.anchor = anchorNode
  }

  open fun initChildren() {
    // setCurrentInstance returns the previous instance and scope, which the finally block restores
    // even if rendering throws.
    val prev = this.vueInstance.setCurrentInstance(this.renderInstance, this.childrenScope)
    try {
      // Set before the effect is created, so a re-entrant call cannot start a second children
      // effect.
      this.childrenInitialized = true
      this.vueInstance.renderEffect(
        { _ ->
          val children = if (this.rawSlots != null) {
            this.rawSlots!!.invoke(null)
          } else {
            BlockVector<UniElement>()
          }
          this.handleChildrenUpdate(children!!)
        },
        RenderEffectSchedulerJobType.RENDER_EFFECT,
        UniSharedDataRunThread.DOM
      )
    } finally {
      this.vueInstance.setCurrentInstance(prev.first, prev.second)
    }
  }

  open fun ensureChildrenInitialized() {
    if (!this.childrenInitialized) {
      this.initChildren()
    }
  }

  open fun handleChildrenUpdate(children: Any) {
    val state = this.mountState
    val parentElement = this.parent()
    // When mounted and attached, the old nodes leave the recorded container and the new ones go in
    // at the recorded anchor; otherwise they are only stored until the next mount.
    if (parentElement != null && state.location != TeleportMountLocation.none) {
      this.vueInstance.remove(this.nodes!!, state.container)
      this.nodes = children
      this.vueInstance.insert(this.nodes!!, state.container, state.anchor)
    } else {
      this.nodes = children
    }
  }

  open fun scheduleTargetDispose() {
    this.cancelMountToTarget()
    // Cancels any pending mount first, then defers the teardown of the target to the post-flush
    // queue.
    this.vueInstance.queuePostFlushCb(SchedulerJob {
      this.disposeTarget()
    })
  }

  open fun disposeTarget() {
    // Cancelled first so a queued mount cannot re-add the children to the target after teardown.
    this.cancelMountToTarget()
    val targetLocation = this.mountState.location
    if (targetLocation == TeleportMountLocation.target) {
      var container: UniElement? = null
      // The container is the parent of targetStart, or else the parent of targetAnchor, which may
      // be null.
      if (this.targetStart != null && (this.targetStart!!.parentElement.also { container = it }) != null) {
        this.vueInstance.remove(this.nodes!!, container)
      } else {
        container = this.targetAnchor?.parentElement
        this.vueInstance.remove(this.nodes!!, container)
      }
      this.nodes = BlockVector<UniElement>()
      this.mountState = TeleportMountState(TeleportMountLocation.none)
    }
    // The target markers are removed whatever the mount location was.
    if (this.targetStart != null) {
      this.vueInstance.remove(this.targetStart!!, this.targetStart!!.parentElement)
      this.targetStart = null
    }
    if (this.targetAnchor != null) {
      this.vueInstance.remove(this.targetAnchor!!, this.targetAnchor!!.parentElement)
      this.targetAnchor = null
    }
  }
}
