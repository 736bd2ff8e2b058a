/*
 * Builds and updates a tree of UniElement nodes from Vapor-style render calls: components, dynamic
 * components, `v-if`, keyed and unkeyed `v-for`, recycled lists, slots, teleports and plain
 * elements. Each create method copies `insertionParent` and `insertionAnchor` into locals and
 * calls `resetInsertionState` before rendering anything. It then builds a block or fragment and
 * either renders it once or wraps the update logic in a render effect. Finally it inserts the
 * result into the captured parent, unless the fragment adopted the given anchor. A block is a
 * UniText, a string, a UniElement, a component instance, a VaporFragment or a BlockVector, and
 * `insert`, `move`, `remove` and `isValidBlock` recurse over these shapes. Dynamic props are
 * cached in each element's `ext` map so that unchanged values are skipped and keys missing from
 * the next props map are cleared.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniCommentElement
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniTextElement
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.shareddata.UniSharedDataVForMount
import io.dcloud.uniappxv.shareddata.UniSharedDataVForUnmount
import io.dcloud.uniappxv.shareddata.UniSharedDataVForUpdate
import io.dcloud.uniappxv.vue.shared.isSame
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.and
import io.dcloud.uts.charAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.resolveUTSValueIterator
import io.dcloud.uts.shr
import io.dcloud.uts.slice
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString

/**
 * Specialises VueTemplate to UniElement nodes. Every member is open, so a subclass can replace any
 * single step of creation, insertion or removal.
 */
open class VueElement(
        dev: Boolean = false
): VueTemplate<UniElement>(dev = dev) {
    /**
     * Read by setDynamicProps to choose which `ext` entry holds the list of applied prop keys, so
     * fallthrough attributes and the element's own dynamic props track their stale keys
     * separately.
     */
    open var isApplyingFallthroughProps = false
    /**
     * The flag is true only for the length of this call, so these keys are recorded under
     * "$dprops$" instead of "$dprops".
     */
    open fun applyFallthroughProps(component: UniSharedDataComponent?, el: UniElement, attrs: Map<String, Any?>?) {
        this.isApplyingFallthroughProps = true
        this.setDynamicProps(component, el, attrs)
        this.isApplyingFallthroughProps = false
    }
    open fun createComponent(
        component: UniSharedDataComponent?,
        rawProps: Any? = null,
        rawSlots: Map<String, Any?>? = null,
        isSingleRoot: Boolean = false,
        reassignedOnce: Boolean = false
    ): VueElementVaporComponentInstance {
        // A component created inside a once-slot is treated as once even if the caller passed
        // false.
        val once = if (this.inOnceSlot) true else reassignedOnce
        val parent = if ((this.insertionParent != null)) (this.insertionParent) else (null)
        val anchor = if ((this.insertionAnchor != null)) (this.insertionAnchor) else (null)
        // The insertion target is copied first, so the mount at the end uses the parent and anchor
        // present on entry rather than any state left behind by rendering the component.
        this.resetInsertionState()
        // A RawSlots object goes through normalizeRawSlots, any other non-null map goes through
        // normalizeLooseRawSlots, and null stays null.
        val rawSlotsRef: RawSlots<UniElement>? = if (rawSlots is RawSlots<*>) {
            this.normalizeRawSlots(rawSlots as RawSlots<UniElement>)
        } else if (rawSlots != null) {
            this.normalizeLooseRawSlots(rawSlots)
        } else {
            null
        }
        val rawSlots = rawSlotsRef
        val instance = VueElementVaporComponentInstance(
            component,
            rawSlots,
            this,
            once
        )
        // The instance is initialised before the context is linked and before setup renders its
        // block.
        instance.initialize()
        if (component != null) {
            // The component's `_ctx` is the component of the current scope owner, read before
            // setupComponent switches the current instance.
            component._ctx = this.getScopeOwner()?.component
        }
        // The current slot owner is cleared while the child renders its own template and restored
        // right after, so the child does not see the outer slot owner.
        val prev = this.setCurrentSlotOwner(null)
        this.setupComponent(instance, component)
        this.setCurrentSlotOwner(prev)
        // Disposing the enclosing scope unmounts this instance.
        this.onScopeDispose(fun() {
            this.unmountComponent(instance)
        }, true)
        // Without an insertion parent the instance stays unmounted. A later `insert` of the
        // instance sees `isMounted` false and mounts it then.
        if (parent != null) {
            this.mountComponent(instance, parent, anchor)
        }
        return instance
    }
    open fun createComponentWithFallback(
            page: UniPage,
            comp: Any?,
            rawProps: Any? = null,
            rawSlots: Map<String, Any?>? = null,
            isSingleRoot: Boolean = false,
            once: Boolean = false
    ): Any {
        // A non-string null renders a plain "view" element, a non-string value is cast to
        // UniSharedDataComponent, and a string goes to createPlainElement as the tag.
        if (UTSAndroid.`typeof`(comp) != "string") {
            if (comp == null) {
                return this.createPlainElement(page, "view", rawProps, rawSlots, isSingleRoot, once)
            }
            val component = comp as UniSharedDataComponent
            return this.createComponent(component, rawProps, rawSlots, isSingleRoot, once)
        } else {
            return this.createPlainElement(page, comp as String, rawProps, rawSlots, isSingleRoot, once)
        }
    }
    open fun createDynamicComponent(
        page: UniPage,
        getter: () -> UniSharedDataComponent?,
        rawProps: Any?,
        rawSlots: Map<String, Any?>?,
        flags: Number
    ): VueElementDynamicFragment {
        val parent = if ((this.insertionParent != null)) (this.insertionParent) else (null)
        val anchor = if ((this.insertionAnchor != null)) (this.insertionAnchor) else (null)
        this.resetInsertionState()
        // Flags are a bit set. For example, SINGLE_ROOT and ONCE both set give `isSingleRoot`
        // true, `once` true and `isSlotRoot` false.
        val isSingleRoot = (flags and VaporDynamicComponentFlags.SINGLE_ROOT) != 0
        val once = (flags and VaporDynamicComponentFlags.ONCE) != 0
        val isSlotRoot = (flags and VaporDynamicComponentFlags.SLOT_ROOT) != 0
        val rawSlots: RawSlots<UniElement>? = if(rawSlots is RawSlots<*>) {
            this.normalizeRawSlots(rawSlots as RawSlots<UniElement>)
        } else if(rawSlots != null){
            this.normalizeLooseRawSlots(rawSlots)
        } else {
            null
        }
        // The fragment gets the captured anchor. If that anchor is reused as the fragment's own
        // anchor, the fragment is already placed and is not inserted again below.
        val frag = VueElementDynamicFragment(
                this,
                page,
                if (__DEV__) { "dynamic-component" } else { "" },
                false,
                isSlotRoot,
                anchor )
        // `getter` is called inside the update, so when this runs as a render effect, a change to
        // what the getter reads re-runs it. Each run hands `frag.update` a fresh block function
        // that builds either the component or the fallback element.
        val updateProps = fun(init: Boolean) {
            val component = getter()
            frag.update(BlockFnClass(fun(data: UniSharedData?): Any? {
                return this.createComponentWithFallback(page, component, rawProps, rawSlots, isSingleRoot, once)
            }), null)
        }
        // In once mode the component is resolved and rendered a single time, with no effect.
        if (once) {
            updateProps(true)
        } else {
            this.renderEffect(updateProps, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.DOM)
        }
        // The fragment is inserted only when there is a parent and the fragment did not adopt the
        // incoming anchor.
        if (parent != null && !this.isAdoptedAnchor(frag.anchor, anchor)) {
            this.insert(frag, parent, anchor)
        }
        return frag
    }
    open fun createFor(
        page: UniPage,
        src: () -> Any?,
        renderItem: (Any?, Any?, Number?) -> Any?,
        getKey: ((Any?, Any?, Number?) -> Any?)? = null,
        flags: Number = 0
    ): ForFragment<UniElement> {
        val parent = if ((this.insertionParent != null)) (this.insertionParent) else (null)
        val anchor = if ((this.insertionAnchor != null)) (this.insertionAnchor) else (null)
        // The slot owner at creation time is kept so that later re-runs of the list effect render
        // items under the same owner.
        val forInScope = this.currentSlotOwner
        this.resetInsertionState()
        val env = CreateElementForEnv()
        // A comment anchor passed in is reused; otherwise a new comment is created to mark the end
        // of the list.
        env.parentAnchor = this.resolveFragmentAnchor(page, anchor, "for")
        // An adopted anchor already sits in the tree, so its parent is known now. Otherwise
        // `env.parent` stays null until a later run reads it from the anchor.
        if (env.parentAnchor == anchor) {
            env.parent = env.parentAnchor!!.parentElement
        }
        // Decodes the list's shape from flags. `isSingleNode` and `isFragment` pick how each
        // block's nodes are inserted and removed.
        val isComp = (flags and VaporVForFlags.IS_COMPONENT) > 0
        val setKey = (flags and VaporVForFlags.FAST_REMOVE) > 0 && !isComp
        val isSingleNode = (flags and VaporVForFlags.IS_SINGLE_NODE) > 0
        val isFragment = (flags and VaporVForFlags.IS_FRAGMENT) > 0
        // The fragment starts with the same BlockVector as `env.oldBlocks`. Each reconcile
        // replaces `forFragment.nodes` with a vector holding the new blocks.
        val forFragment = ForFragment<UniElement>(
                env.oldBlocks,
                (flags and VaporVForFlags.SLOT_ROOT) > 0 )
        forFragment.anchor = env.parentAnchor!!
        val once = (flags and VaporVForFlags.ONCE) != 0
        // A single-node block goes straight to insertNode and a fragment block to insertFragment.
        // Any other shape uses the generic recursive `insert`.
        val insertOp = fun(block: BaseForBlock, before: UniElement?) {
            if (isSingleNode) {
                this.insertNode(block.nodes!! as UniElement, env.parent, before)
            } else if (isFragment) {
                this.insertFragment(
                        block.nodes!! as VaporFragment<UniElement>,
                        env.parent,
                        before
                    );
            } else {
                this.insert(block.nodes!!, env.parent, before);
            }
        }
        // Mirrors insertOp for removal. `keepalive` is false, so single nodes removed here are
        // destroyed.
        val removeOp = fun(block: BaseForBlock) {
            if (isSingleNode) {
                this.removeNode(block.nodes!! as UniElement, env.parent, false)
            } else if (isFragment) {
                this.removeFragment(
                        block.nodes!! as VaporFragment<UniElement>,
                        env.parent,
                        false
                    );
            } else {
                this.remove(block.nodes!!, env.parent, false);
            }
        }
        // Creates the block for new index `i`. During a keyed mount, `data` and `key` come
        // precomputed; otherwise the item is read from the source and the key computed.
        val createBlock = fun(
                source: ResolvedSource,
                i: Number,
                before: UniElement?,
                data: Tuple3<Any?, Any?, Number?>?,
                key: Any?): ForBlock {
            // Without an explicit position the block goes before the list's trailing comment
            // anchor, which appends it.
            val parentAnchor = before ?: env.parentAnchor!!
            val item = data ?: getItem(source, i)
            val first = item.first
            val second = item.second
            val third = item.third
            // A key passed in wins. Otherwise `getKey` is used when present, and a list without
            // `getKey` gets null keys.
            val blockKey = if (key == null && getKey != null) getKey(first, second, third) else key
            // The key being rendered is exposed through `env.currentKey` while renderItem runs.
            env.currentKey = blockKey
            val scope: EffectScope?
            val nodes: Any?
            if (isComp) {
                nodes = renderItem(first, second, third)
                scope = null
            } else {
                scope = EffectScope(this)
                scope.initialize()
                nodes = scope.run { renderItem(first, second, third) }
            }
            val block = ForBlock(nodes, scope, first, second, third, blockKey)
            env.newBlocks.children.set(i, block)
            // On the first run `env.parent` is usually null, so the nodes are not inserted here.
            // They reach the tree when the whole forFragment is inserted.
            if (env.parent != null) {
                insertOp(block, parentAnchor)
            }
            return block
        }
        // Writes a reused block's item, key and index fields only when they differ. The item is
        // compared with isSame, the key is replaced only for number or string keys, and a null
        // index leaves the old index.
        val updateBlock = fun(blockData: Any?, item: Any?, key: Any?, index: Number?) {
            val block = blockData!! as ForBlock
            if (!isSame(item, block.itemRef)) {
                block.itemRef = item
            }
            if ((UTSAndroid.`typeof`(key) == "number" || UTSAndroid.`typeof`(key) == "string") && key != block.keyRef) {
                block.keyRef = key!!
            }
            if (index != null && index != block.indexRef) {
                block.indexRef = index
            }
        }
        // Stops the block's scope for non-component lists, then removes its nodes unless
        // `doRemove` is explicitly false.
        val unmountBlock = fun(blockData: Any?, doRemove: Boolean?, withAnimation: Boolean?) {
            val block = blockData!! as ForBlock
            if (!isComp) {
                block.scope!!.stop()
            }
            if (doRemove == null || doRemove == true) {
                removeOp(block)
            }
        }
        // Runs on every source change. It reads the source, fills a new BlockVector of the new
        // length, and chooses a path: first mount, empty-to-items, items-to-empty, keyed diff or
        // positional update.
        val reconcile = fun(isInit: Boolean) {
            val source = this.normalizeSource(src())
            val newLength = source.values.length.toInt()
            val oldLength = env.oldBlocks.children.length.toInt()
            env.newBlocks = BlockVector()
            // The array is filled with "" placeholders. Each path below overwrites every index it
            // keeps or creates.
            env.newBlocks.children = UTSArray(newLength, "")
            // The previous active subscriber is saved here, after `src()` has been read, and is
            // restored at the end of reconcile.
            val prevSub = this.reactivity.setActiveSub()
            var fallbackRendered = false
            // First run: every item is created in order, and none are reused.
            if (!env.isMounted) {
                env.isMounted = true
                for (i in 0 until newLength) {
                    createBlock(source, i, null, null, null)
                }
            } else {
                // Later runs come from the scheduler, so the slot owner captured at creation is
                // put back for item rendering and restored after the update.
                val prevOwner = this.setCurrentSlotOwner(forInScope)
                // Once the forFragment has been inserted, the list's parent is the anchor's parent
                // element.
                if (env.parent == null && env.parentAnchor != null) {
                    env.parent = env.parentAnchor!!.parentElement
                }
                if (oldLength == 0) {
                    // drop the fallback content that was shown for the empty list
                    if (forFragment.fallback != null && forFragment.nodes is BlockVector<*>) {
                        val nodes = forFragment.nodes!! as BlockVector<UniElement>
                        if (nodes.children.length > 0) {
                            val fallbackNodes = nodes.children[0]!!
                            if ((fallbackNodes !is BlockVector<*> || fallbackNodes.children.length > 0) && env.parent != null) {
                                this.remove(fallbackNodes, env.parent!!)
                            }
                        }
                    }
                    // With no old blocks, every item is created at its index, each placed before
                    // the trailing anchor.
                    for (i in 0 until newLength) {
                        createBlock(source, i, null, null, null)
                    }
                } else if (newLength == 0) {
                    // Every old block is unmounted with removal.
                    for (i in 0 until oldLength) {
                        unmountBlock(env.oldBlocks.children[i]!!, true, false)
                    }
                    // The fallback is rendered into slot 0 of the fragment's node vector and
                    // inserted before the anchor. The empty-to-items path later finds and removes
                    // it there.
                    if (forFragment.fallback != null && env.parent != null) {
                        val fallbackNodes = forFragment.fallback!!.fn(null)
                        (forFragment.nodes!! as BlockVector<UniElement>).children.set(0, fallbackNodes)
                        this.insert(fallbackNodes!!, env.parent!!, env.parentAnchor!!)
                        fallbackRendered = true
                    }
                } else if (getKey != null) {
                    // Keyed diff. First, blocks whose keys match from the end are kept in place.
                    // Next, the prefix is compared position by position. Whatever is left is
                    // matched by key and becomes move or mount operations.
                    val commonLength = io.dcloud.uts.Math.min(oldLength, newLength) as Int
                    // (key, old index) of old blocks that were not matched in place
                    val pendingOld = UTSArray(oldLength, Tuple2<Any?, Number>(null, 0))
                    // (new index, item, key) of new items that were not matched in place
                    val pendingNew = UTSArray(newLength, Tuple3<Number, Tuple3<Any?, Any?, Number?>, Any?>(0, Tuple3<Any?, Any?, Number?>(null, null, null), null))
                    // match blocks with equal keys from the end
                    var endOffset = 0
                    // Example: old keys [a,b,c,d] and new keys [a,c,b,d]. Here d matches at the
                    // end (endOffset 1), then c against b breaks, so `prefixEnd`, `oldEnd` and
                    // `newEnd` are all 3.
                    while (endOffset < commonLength) {
                        val newIndex = newLength - endOffset - 1
                        val item = getItem(source, newIndex)!!
                        val key = getKey(item.first, item.second, item.third)
                        val oldBlock = env.oldBlocks.children[oldLength - endOffset - 1]!!
                        if ((oldBlock as ForBlock).key != key) {
                            break
                        }
                        updateBlock(oldBlock, item.first, item.second, item.third)
                        env.newBlocks.children.set(newIndex, oldBlock)
                        endOffset++
                    }
                    // Past this point only indices below `oldEnd` and `newEnd` are unmatched.
                    // `prefixEnd` bounds the range where old and new positions can be compared
                    // directly.
                    val prefixEnd = commonLength - endOffset
                    val oldEnd = oldLength - endOffset
                    val newEnd = newLength - endOffset
                    var newCount = 0
                    var oldCount = 0
                    // Continuing the example: index 0 keeps a. Indices 1 and 2 differ, so
                    // pendingNew gets (1,c) and (2,b), and pendingOld gets (b,1) and (c,2).
                    for (i in 0 until prefixEnd) {
                        val item = getItem(source, i)!!
                        val key = getKey(item.first, item.second, item.third)
                        val oldBlock = env.oldBlocks.children[i]!!
                        val oldKey = (oldBlock as ForBlock).key
                        if (oldKey == key) {
                            env.newBlocks.children.set(i, oldBlock)
                            updateBlock(oldBlock, item.first, item.second, item.third)
                        } else {
                            pendingNew.set(newCount, Tuple3(i, item, key))
                            pendingOld.set(oldCount, Tuple2(oldKey, i))
                            oldCount++
                            newCount++
                        }
                    }
                    // Old blocks between the prefix and the matched tail have no counterpart by
                    // position and become key-match candidates.
                    for (i in prefixEnd until oldEnd) {
                        val oldBlock = env.oldBlocks.children[i]!!
                        pendingOld.set(oldCount, Tuple2((oldBlock as ForBlock).key, i))
                        oldCount++
                    }
                    // New items between the prefix and the matched tail also wait for key
                    // matching.
                    for (i in prefixEnd until newEnd) {
                        val item = getItem(source, i)!!
                        val key = getKey(item.first, item.second, item.third)
                        pendingNew.set(newCount, Tuple3(i, item, key))
                        newCount++
                    }
                    // Both arrays were allocated for the worst case. They are cut to the entries
                    // actually filled.
                    pendingNew.length = newCount
                    pendingOld.length = oldCount
                    // Maps each unmatched old key to its old index. If two old blocks share a key,
                    // the later index is stored.
                    val keyToIndex = Map<Any?, Number>()
                    for (entry in resolveUTSValueIterator(pendingOld)) {
                        val pending = entry!! as Tuple2<Any?, Number>
                        keyToIndex.set(pending.first, pending.second)
                    }
                    // Sized for one operation per pending new item, and filled from the highest
                    // new index down.
                    val ops = UTSArray<BaseOper>(pendingNew.length, BaseOper(0))
                    var opCount = 0
                    var mountCount = 0
                    // Walking from the end means that when an operation for index n runs later,
                    // index n+1 already holds either a kept block or one mounted by an earlier
                    // operation. In the example this yields Move(2,b) and then Move(1,c).
                    for (i in pendingNew.length.toInt() - 1 downTo 0) {
                        val pending = pendingNew[i]!!
                        val index = pending.first
                        val item = pending.second
                        val key = pending.third
                        val oldIndex = keyToIndex.get(key)
                        if (oldIndex != null) {
                            // Removing the matched key leaves in `keyToIndex` only the old blocks
                            // that no new item claims.
                            keyToIndex.delete(key)
                            val reused = env.oldBlocks.children.get(oldIndex)!!
                            env.newBlocks.children.set(index, reused)
                            updateBlock(reused, item.first, item.second, item.third)
                            ops.set(opCount, MoveOper(index, reused as ForBlock))
                            opCount++
                        } else {
                            mountCount++
                            ops.set(opCount, MountOper(index, source, item, key))
                            opCount++
                        }
                    }
                    // old blocks whose keys are gone
                    for (entry in resolveUTSValueIterator(keyToIndex)) {
                        // Map iteration yields [key, value] pairs, so element 1 is the old index.
                        val oldIndex = (entry as UTSArray<*>)[1]!! as Number
                        unmountBlock(env.oldBlocks.children.get(oldIndex), null, null)
                    }
                    // If every operation is a mount, nothing moves. Each new block goes before the
                    // nodes of the block at index+1, or before the list anchor for the last index.
                    // An empty `ops` array also takes this path and does nothing.
                    if (opCount == mountCount) {
                        for (i in 0 until ops.length.toInt()) {
                            val op = ops[i]!! as MountOper
                            val item = op.item!!
                            val before: UniElement? = if (op.index < newLength - 1) {
                                normalizeAnchor((env.newBlocks.children.get(op.index + 1)!! as ForBlock).nodes)
                            } else {
                                env.parentAnchor!!
                            }
                            createBlock(op.source!!, op.index, before, item, op.key)
                        }
                    } else if (ops.length > 0) {
                        // link the kept old blocks so moved and mounted blocks can be placed between them
                        var nextOldBlock = env.oldBlocks.children[0] as ForBlock?
                        var i = 0
                        var prevBlock: BaseForBlock? = null
                        while (i < oldLength) {
                            val oldBlock = env.oldBlocks.children[i]!! as ForBlock
                            // Blocks left in `keyToIndex` were unmounted above and take no part in
                            // ordering.
                            if (keyToIndex.has(oldBlock.key)) {
                                i++
                                continue
                            }
                            oldBlock.prevAnchor = nextOldBlock
                            i++
                            nextOldBlock = if (i < env.oldBlocks.children.length) {
                                env.oldBlocks.children[i]!! as ForBlock
                            } else {
                                null
                            }
                            // Kept old blocks are chained through prev and next in their old
                            // order. This list is the current tree order that move operations
                            // compare against.
                            if (prevBlock != null) {
                                prevBlock.next = oldBlock
                                oldBlock.prev = prevBlock
                            }
                            prevBlock = oldBlock
                        }
                        for (opEntry in resolveUTSValueIterator(ops)) {
                            val op = opEntry!! as BaseOper
                            val index = op.index
                            // For a target before the last index, the block at index+1 in the new
                            // order marks the spot.
                            if (index < newLength - 1) {
                                val nextBlock = env.newBlocks.children.get(index + 1)!! as ForBlock
                                var before = normalizeAnchor(nextBlock.prevAnchor!!.nodes)
                                // A `prevAnchor` that was discarded has been removed and has no
                                // parent element, so the block's own nodes are the reference
                                // instead.
                                if (before == null || before.parentElement == null) {
                                    before = normalizeAnchor(nextBlock.nodes)
                                }
                                if (op is MountOper) {
                                    moveLink(createBlock(op.source!!, index, before, op.item!!, op.key), nextBlock.prev, nextBlock)
                                    continue
                                }
                                val moveOp = op as MoveOper
                                // A block whose next link is already the target successor is in
                                // place and is not touched. In the example, b's next is c, not d,
                                // so b is inserted before d.
                                if (moveOp.block.next != nextBlock) {
                                    insertOp(moveOp.block, before)
                                    moveLink(moveOp.block, nextBlock.prev, nextBlock)
                                }
                                continue
                            }
                            // A mount at the last index is appended before the list anchor and
                            // becomes the new tail of the chain.
                            if (op is MountOper) {
                                val newBlock: BaseForBlock = createBlock(op.source!!, index, env.parentAnchor!!, op.item!!, op.key)
                                moveLink(newBlock, prevBlock!!, null)
                                prevBlock = newBlock
                                continue
                            }
                            val moveOp = op as MoveOper
                            // A moved block with no next link is already the tail. Any other block
                            // is moved before `nextOldBlock`, or before the list anchor when that
                            // block is null or detached.
                            if (moveOp.block.next != null) {
                                var before: UniElement? = if (nextOldBlock != null) {
                                    normalizeAnchor(nextOldBlock.nodes!!)
                                } else {
                                    env.parentAnchor!!
                                }
                                if (before == null || before.parentElement == null) {
                                    before = env.parentAnchor!!
                                }
                                insertOp(moveOp.block, before)
                                moveLink(moveOp.block, prevBlock, null)
                                prevBlock = moveOp.block!! as ForBlock
                            }
                        }
                        // The temporary links are cleared so the next reconcile starts from
                        // unlinked blocks and keeps no references to old neighbours.
                        for (b in resolveUTSValueIterator(env.newBlocks.children)) {
                            val block = b!! as ForBlock
                            block.prevAnchor = null
                            block.next = null
                            block.prev = null
                        }
                    }
                } else {
                    // Without `getKey`, blocks are matched by position and only the item is
                    // refreshed. For example, 3 old and 5 new items reuse indices 0–2 and create
                    // 3–4; 5 old and 2 new reuse 0–1 and unmount 2–4.
                    val commonLength = io.dcloud.uts.Math.min(newLength, oldLength) as Int
                    for (i in 0 until commonLength) {
                        val item = getItem(source, i)
                        val oldBlock = env.oldBlocks.children[i]!!
                        env.newBlocks.children.set(i, oldBlock)
                        updateBlock(oldBlock, item.first, null, null)
                    }
                    for (i in oldLength until newLength) {
                        createBlock(source, i, null, null, null)
                    }
                    for (i in newLength until oldLength) {
                        unmountBlock(env.oldBlocks.children[i]!!, null, null)
                    }
                }
                this.setCurrentSlotOwner(prevOwner)
            }
            // After a normal update the new blocks become the old ones and are wrapped as the
            // fragment's nodes. After a fallback render the old list is emptied, so the next run
            // takes the empty-to-items path and removes the fallback.
            if (!fallbackRendered) {
                env.oldBlocks = env.newBlocks
                val nodes = BlockVector<UniElement>()
                nodes.children.push(env.newBlocks)
                forFragment.nodes = nodes
            } else {
                env.oldBlocks = BlockVector()
            }
            this.reactivity.setActiveSub(prevSub)
        }
        // In once mode the list is built a single time. Otherwise reconcile runs as a V_FOR render
        // effect.
        if (once) {
            reconcile(true)
        } else {
            this.renderEffect(reconcile, RenderEffectSchedulerJobType.V_FOR, UniSharedDataRunThread.DOM)
        }
        // The fragment is inserted unless its anchor is the adopted insertion anchor, which is
        // already in the tree.
        if (parent != null && !this.isAdoptedAnchor(env.parentAnchor, anchor)) {
            this.insert(forFragment, parent, anchor)
        }
        return forFragment
    }
    /**
     * Calls `getSlot` once per item right away, with no effect and no reconciliation. A null
     * source gives an empty array.
     */
    open fun <T> createForSlots(rawSource: Any?, getSlot: (item: Any?, key: Any?, index: Number?) -> T): UTSArray<T> {
        val res = UTSArray<T>()
        if (rawSource != null) {
            val s = this.normalizeSource(rawSource)
            for (i in 0 until s.values.length.toInt()) {
                val item = getItem(s, i)
                res.push(getSlot(item.first, item.second, item.third))
            }
        }
        return res
    }
    open fun createIf(
        page: UniPage,
        condition: () -> Any?,
        b1: (data: UniSharedData?) -> Any?,
        b2: ((data: UniSharedData?) -> Any?)? = null,
        flags: Number = VaporBlockShape.SINGLE_ROOT
    ): Any? {
        val parent = if ((this.insertionParent != null)) (this.insertionParent) else (null)
        val anchor = if ((this.insertionAnchor != null)) (this.insertionAnchor) else (null)
        this.resetInsertionState()
        var block: Any? = null
        var isAdopted = false
        // In once mode the condition is read a single time and the chosen branch rendered
        // directly. With a false condition and no else branch, the result is an empty BlockVector.
        if ((flags and VaporIfFlags.ONCE) != 0) {
            block = if (isTruthy(condition())) {
                b1(null)
            } else if (b2 != null) {
                b2(null)
            } else {
                BlockVector<UniElement>()
            };
        } else {
            // The bits above INDEX_SHIFT hold a 1-based branch-pair number n. Branch keys become
            // 2(n-1) for true and 2(n-1)+1 for false: n=3 gives 4 and 5, and n=0 means not a
            // fragment and passes null.
            val hasFragmentFlag = flags shr VaporIfFlags.INDEX_SHIFT
            val isFragment = hasFragmentFlag > 0
            val index: Number = if (isFragment) ((hasFragmentFlag - 1) * 2) else (0)
            val isSlotRoot = (flags and VaporIfFlags.SLOT_ROOT) != 0
            val fragment = VueElementDynamicFragment(
                    this,
                    page,
                    if (__DEV__) { "if" } else { "" },
                    isFragment,
                    isSlotRoot,
                    anchor)
            block = fragment
            // Adoption is checked before the effect first runs and decides whether the fragment is
            // inserted at the end.
            isAdopted = this.isAdoptedAnchor(fragment.anchor, anchor)
            // Both branch functions are wrapped once, so every effect run passes the same objects
            // to `update`.
            val b1F = BlockFnClass<UniElement>(b1)
            val b2F = if (b2 != null) {
                BlockFnClass<UniElement>(b2)
            } else {
                null
            }
            // Re-reads the condition on each run and updates the fragment with the matching
            // branch, or with null when the condition is false and there is no else branch.
            this.renderEffect({ init: Boolean ->
                val ok = isTruthy(condition())
                (block!! as VueElementDynamicFragment).update(
                        if (ok) b1F else b2F,
                        if (isFragment) index + (if (ok) 0 else 1) else null)
            }, RenderEffectSchedulerJobType.V_IF, UniSharedDataRunThread.DOM);
        }
        if (parent != null && !isAdopted) {
            this.insert(block!!, parent, anchor)
        }
        return block
    }
    open fun createKeyedFragment(
        page: UniPage,
        key: (() -> Any?)?,
        render: (data: UniSharedData?) -> Any?
    ): Any? {
        val parent = if ((this.insertionParent != null)) (this.insertionParent) else (null)
        val anchor = if ((this.insertionAnchor != null)) (this.insertionAnchor) else (null)
        this.resetInsertionState()
        // The fragment is created with its fragment flag set. Each effect run passes it the render
        // function together with the current key value.
        val frag = VueElementDynamicFragment(
                this,
                page,
                if (__DEV__) { "keyed" } else { "" },
                true,
                false,
                anchor)
        val fRef = BlockFnClass<UniElement>(render)
        // The key getter runs inside the effect, so a change to what it reads re-runs the update.
        // With no key getter, null is passed.
        this.renderEffect(
                { init: Boolean -> frag.update(fRef, if (key != null) key() else null) },
                RenderEffectSchedulerJobType.RENDER_EFFECT,
                UniSharedDataRunThread.DOM
        )
        if (parent != null && !this.isAdoptedAnchor(frag.anchor, anchor)) {
            this.insert(frag, parent, anchor);
        }
        return frag
    }
    open fun createPlainElement(
            page: UniPage,
            comp: String,
            rawProps: Any? = null,
            rawSlots: Map<String, Any?>? = null,
            isSingleRoot: Boolean = false,
            once: Boolean = false
    ): Any {
        val parent = if ((this.insertionParent != null)) (this.insertionParent) else (null)
        val anchor = if ((this.insertionAnchor != null)) (this.insertionAnchor) else (null)
        this.resetInsertionState()
        val element: UniElement = page.createViewElement()
        // Records `isSingleRoot` on the element under "$root". getRootElement checks this entry.
        element.ext.set("\$root", isSingleRoot)
        if (rawSlots != null) {
            val rawSlotMap: RawSlots<UniElement> = if (rawSlots is RawSlots<*>) this.normalizeRawSlots(rawSlots as RawSlots<UniElement>)!! else this.normalizeLooseRawSlots(rawSlots)
            // A "$" entry in the slot map marks dynamic slots. The default slot is then
            // re-resolved in a render effect and rendered through a fragment inside the element.
            if (rawSlotMap.has("$")) {
                val dynamicSlotFragment = VueElementDynamicFragment(
                    this,
                    page,
                    if (__DEV__) { "slot" } else { "" }
                )
                this.renderEffect(
                    { init: Boolean ->
                        val slot = this.getSlot(rawSlotMap, "default", UniSharedDataRunThread.DOM)
                        dynamicSlotFragment.update(slot, null)
                    },
                    RenderEffectSchedulerJobType.RENDER_EFFECT,
                    UniSharedDataRunThread.DOM
                )
                this.insert(dynamicSlotFragment, element, null)
            } else {
                // With static slots, the default slot, if any, is rendered once and its result
                // inserted into the element.
                getSlot(rawSlotMap, "default", UniSharedDataRunThread.DOM)?.let { defaultSlot ->
                    val defaultSlotVNode = defaultSlot.fn(null as UniSharedData?)
                    this.insert(defaultSlotVNode!!, element, null)
                }
            }
        }
        if (null != parent) {
            this.insert(element, parent, anchor)
        }
        return element
    }
    open fun createRecycleFor(
        page: UniPage,
        reassignedRecycleContext: ElementRecycleContext?,
        src: () -> Any?,
        renderItem: (Any?, Any?, Number?) -> Any?,
        getKey: ((Any?, Any?, Number?) -> Any?)? = null,
        getType: ((Any?, Any?, Number?) -> Any?)? = null,
        flags: Number = 0
    ): ForFragment<UniElement> {
        val parent = if ((this.insertionParent != null)) (this.insertionParent) else (null)
        val anchor = if ((this.insertionAnchor != null)) (this.insertionAnchor) else (null)
        // The slot owner at creation time is restored on later runs, as in createFor.
        val currInstance = this.currentSlotOwner
        this.resetInsertionState()
        val env = CreateElementForEnv()
        env.parentAnchor = this.resolveFragmentAnchor(page, anchor, "for")
        if (env.parentAnchor == anchor) {
            env.parent = env.parentAnchor!!.parentElement
        }
        val oldBlocks = env.oldBlocks
        val forFragment = ForFragment<UniElement>(
                oldBlocks)
        forFragment.anchor = env.parentAnchor!!
        val isComp = (flags and VaporVForFlags.IS_COMPONENT) > 0
        // Detached blocks are pooled here by type and reused by later mounts instead of being
        // rendered again.
        val context = reassignedRecycleContext ?: ElementRecycleContext()
        // detached blocks kept for reuse, grouped by type
        val blockMap = Map<Any?, UTSArray<RecycleForBlock>>()
        // Only blocks whose type is a string are pooled. Others are dropped when removed.
        val pushRecycleBlock = fun(block: RecycleForBlock) {
            val type = block.type
            if (UTSAndroid.`typeof`(type) != "string") {
                return
            }
            if (!blockMap.has(type)) {
                blockMap.set(type, UTSArray<RecycleForBlock>())
            }
            blockMap.get(type)!!.push(block)
        }
        // Takes the most recently pooled block of this type (last in, first out) and rebinds its
        // item, key, index and key name. Returns null for a non-string type or an empty pool.
        val pollRecycleBlock = fun(
                type: Any?,
                item: Any?,
                key: Any?,
                index: Number?,
                name: Any?
        ): RecycleForBlock? {
            if (UTSAndroid.`typeof`(type) != "string") {
                return null
            }
            val list = blockMap.get(type)
            if (list != null && list.length > 0) {
                val block = list.get(list.length - 1) as RecycleForBlock
                list.length = list.length - 1
                block.itemRef = item
                block.keyRef = key
                block.indexRef = index
                block.key = name
                return block
            }
            return null
        }
        val createRecycleBlock = fun(
                source: ResolvedSource,
                i: Number,
                parent: UniElement?,
                data: Tuple3<Any?, Any?, Number?>?,
                key: Any?): RecycleForBlock {
            val parentAnchor = parent ?: env.parentAnchor!!
            val item = data ?: getItem(source, i)
            // Key order: `getKey` first; else a numeric second item value as a base-10 string, so
            // 3 becomes "3"; else the key passed in.
            var _key: Any? = null
            if (getKey != null) {
                _key = getKey(item.first, item.second, item.third)
            } else if (UTSAndroid.`typeof`(item.second) == "number") {
                _key = (item.second as Number).toString(10)
            } else {
                _key = key
            }
            // `getType` must be supplied. A null `getType` fails here.
            val type = getType!!.invoke(item.first, item.second, item.third)
            val existingBlock = pollRecycleBlock(type, item.first, item.second, item.third, _key)
            // A pooled block is inserted as it is into the new slot, and renderItem is not called
            // for it.
            if (existingBlock != null) {
                env.newBlocks.children.set(i, existingBlock)
                if (env.parent != null) {
                    this.insert(existingBlock.nodes!!, env.parent, parentAnchor)
                }
                return existingBlock
            }
            env.currentKey = _key
            val scope: EffectScope? = if (isComp) {
                null
            } else {
                EffectScope(this)
            }
            val res = if (isComp) {
                renderItem(item.first, item.second, item.third)
            } else {
                scope!!.initialize()
                scope.run { renderItem(item.first, item.second, item.third) }
            }
            val block = RecycleForBlock(
                    res!!,
                    scope,
                    item.first,
                    item.second,
                    item.third,
                    _key,
                    type)
            env.newBlocks.children.set(i, block)
            if (env.parent != null) {
                this.insert(block.nodes!!, env.parent, parentAnchor)
            }
            return block
        }
        // Stops the block's scope for non-component lists and detaches its nodes with `keepalive`
        // true, so they are not destroyed, then returns the block to the pool.
        val removeRecycleBlock = fun(
                eachBlock: Any?,
                doRemove: Boolean?,
                isRecycle: Boolean?
        ) {
            val block = eachBlock!! as RecycleForBlock
            if (!isComp) {
                block.scope!!.stop()
            }
            if (doRemove == null || doRemove == true) {
                this.remove(block.nodes!!, env.parent, true)
            }
            pushRecycleBlock(block)
        }
        this.renderEffect(fun(init: Boolean) {
            val rawSource = src()
            val source = this.normalizeSource(rawSource)
            val newLength = source.values.length.toInt()
            val prevSub = this.reactivity.setActiveSub()
            // First run: creates every block, reusing nothing, since the pool starts empty.
            if (!env.isMounted) {
                env.isMounted = true
                env.newBlocks = BlockVector()
                env.newBlocks.children = UTSArray(newLength, "")
                for (i in 0 until newLength) {
                    createRecycleBlock(source, i, null, null, null)
                }
            } else {
                val prevOwner = this.setCurrentSlotOwner(currInstance)
                if (env.parent == null && env.parentAnchor != null) {
                    env.parent = env.parentAnchor!!.parentElement
                }
                // the shared data source carries the changes to apply
                val vFor = rawSource as? UniSharedDataVFor<*>
                val unmount = if (vFor != null) vFor.unmount else arrayOf<UniSharedDataVForUnmount>()
                val update = if (vFor != null) vFor.update else arrayOf<UniSharedDataVForUpdate>()
                val mount = if (vFor != null) vFor.mount else arrayOf<UniSharedDataVForMount>()
                // With nothing to apply, the slot owner and active subscriber are restored and the
                // previous blocks stay as they are.
                if (unmount.size == 0 && mount.size == 0 && update.size == 0) {
                    this.setCurrentSlotOwner(prevOwner)
                    this.reactivity.setActiveSub(prevSub)
                    return
                }
                env.newBlocks = BlockVector()
                env.newBlocks.children = UTSArray(newLength, "")
                // Unmounts run first, so their blocks are pooled before the mounts below look for
                // a block of the same type.
                for (u in unmount) {
                    removeRecycleBlock(env.oldBlocks.children.get(u.index)!!, u.doRemove, false)
                }
                for (m in mount) {
                    createRecycleBlock(source, m.index, null, null, null)
                }
                // Update entries carry surviving blocks from their old index to their new one. Any
                // new index not covered by a mount or an update keeps the "" filler.
                for (u in update) {
                    env.newBlocks.children.set(u.index, env.oldBlocks.children.get(u.oldIndex))
                }
                this.setCurrentSlotOwner(prevOwner)
            }
            env.oldBlocks = env.newBlocks
            val nodes = BlockVector<UniElement>()
            nodes.children.push(env.newBlocks)
            forFragment.nodes = nodes
            this.reactivity.setActiveSub(prevSub)
        }, RenderEffectSchedulerJobType.V_FOR, UniSharedDataRunThread.DOM);
        if (parent != null && !this.isAdoptedAnchor(env.parentAnchor, anchor)) {
            this.insert(forFragment, parent, anchor);
        }
        return forFragment
    }
    open fun createSlot(
            page: UniPage,
            name: String,
            getSlotProps: (() -> UniSharedData?)? = null,
            reassignedFallback: ((data: UniSharedData?) -> Any?)? = null,
            flags: Number = 0
    ): Any? {
        var fallback = reassignedFallback
        val parent = if ((this.insertionParent != null)) (this.insertionParent) else (null)
        val anchor = if ((this.insertionAnchor != null)) (this.insertionAnchor) else (null)
        this.resetInsertionState()
        // The scope owner must be a VueElementVaporComponentInstance. Its raw slots are the source
        // for this outlet.
        val instance = this.getScopeOwner()!! as VueElementVaporComponentInstance
        val rawSlots = instance.rawSlots
        val isSlotRoot = (flags and VaporSlotFlags.SLOT_ROOT) != 0
        val frag = VueElementDynamicFragment(
                this,
                page,
                if (__DEV__) { "slot" } else { "" },
                false,
                isSlotRoot,
                anchor);
        frag.isSlot = true
        val once = (flags and VaporSlotFlags.ONCE) != 0
        // In once mode the fallback runs inside withOnceSlot, so components it creates are marked
        // once.
        if (once && reassignedFallback != null) {
            fallback = fun(data: UniSharedData?): Any? {
                return this.withOnceSlot(fun(): Any? {
                    return reassignedFallback(data)
                })
            }
        }
        val f = if (fallback != null) {
                BlockFnClass<UniElement>(fallback)
        } else {
            null
        };
        var cacheSlot: VaporSlotClass<UniElement>? = null
        var renderedSlot: VaporSlotClass<UniElement>? = null
        // wraps a slot so that it renders with this slot outlet's props
        val resolveSlot = fun(s: VaporSlotClass<UniElement>): VaporSlotClass<UniElement> {
            if (s != cacheSlot) {
                cacheSlot = s
                val slotFn = s.fn
                renderedSlot = VaporSlotClass<UniElement>(fun(data: UniSharedData?): Any? {
                    val props = if (getSlotProps != null) {
                            getSlotProps()
                        } else {
                            null
                        };
                    if (once) {
                        return this.withOnceSlot(fun(): Any? {
                            return slotFn(props)
                        });
                    } else {
                        return slotFn(props)
                    }
                })
            }
            return renderedSlot!!
        }
        // Uses the named slot if the instance provides one, otherwise the fallback. With neither,
        // null is passed to the fragment.
        val updateSlot = fun() {
            val currSlot = this.getSlot(rawSlots, name, UniSharedDataRunThread.DOM)
            frag.update(if (currSlot != null) resolveSlot(currSlot) else f, null)
        }
        // Dynamic slots ("$" present) are re-resolved in a render effect unless in once mode.
        // Otherwise the slot is resolved a single time.
        if (!once && rawSlots.has("$")) {
            this.renderEffect(fun(init: Boolean) {
                updateSlot()
            }
    
            , RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.DOM);
        } else {
            updateSlot()
        }
        if (parent != null && !this.isAdoptedAnchor(frag.anchor, anchor)) {
            this.insert(frag, parent, anchor)
        }
        return frag
    }
    open fun createStaticFor(
            source: Int,
            renderItem: (Any?, Any?, Number?) -> Any?
    ): BlockVector<UniElement> {
        val parent = if ((this.insertionParent != null)) (this.insertionParent) else (null)
        val anchor = if ((this.insertionAnchor != null)) (this.insertionAnchor) else (null)
        this.resetInsertionState()
        val block = BlockVector<UniElement>()
        // Renders a fixed count of items with no effect. Item values are 1-based and keys 0-based:
        // a source of 3 calls renderItem(1,0,null), (2,1,null) and (3,2,null). A count of zero or
        // less gives an empty vector.
        if (source > 0) {
            block.children = UTSArray(source, "")
            for (i in 0 until source) {
                block.children[i] = renderItem(i + 1, i, null)
            }
        }
        if (null != parent) {
            this.insert(block as Any, parent, anchor)
        }
        return block
    }
    open fun createTeleport(
        page: UniPage,
        props: TeleportRawProps,
        rawSlots: ((data: UniSharedData?) -> Any?)?
    ): VueElementTeleportFragment {
        val parent = if ((this.insertionParent != null)) (this.insertionParent) else (null)
        val anchor = if ((this.insertionAnchor != null)) (this.insertionAnchor) else (null)
        this.resetInsertionState()
        val frag = VueElementTeleportFragment(this, page, props, rawSlots, anchor)
        // With an insertion parent the teleport target is disposed directly when the scope ends.
        // Without one, disposal is scheduled instead.
        if (parent != null) {
            this.onScopeDispose(fun() {
                frag.disposeTarget()
            }

            , true);
        } else {
            this.onScopeDispose(fun() {
                frag.scheduleTargetDispose()
            }

            , true);
        }
        if (parent != null) {
            this.insert(frag as Any, parent, anchor);
        }
        return frag
    }
    override fun getCurrentInstance(): VueElementVaporComponentInstance? {
        return this.getCurrentGenericInstance() as VueElementVaporComponentInstance?
    }
    open fun insert(block: Any, parent: UniElement?, insertionAnchor: UniElement? = null) {
        // Text and string blocks set the parent's text rather than inserting a node. Nothing
        // happens when the parent is null.
        if (block is UniText) {
            if (parent != null) {
                setElementText(parent, block)
            }
        } else if (UTSAndroid.`typeof`(block) === "string") {
            if (parent != null) {
                setElementText(parent, block as String)
            }
        } else if (block is UniElement) {
            this.insertNode(block, parent, insertionAnchor)
        } else if(isVaporComponent(block)) {
            val vaporIns = block as VueElementVaporComponentInstance
            if (!vaporIns.isMounted) {
                this.mountComponent(vaporIns, parent, insertionAnchor)
            } else {
                this.insert(vaporIns.block!!, parent, insertionAnchor);
            }
        } else if (block !is BlockVector<*>) {
            this.insertFragment(block as VaporFragment<UniElement>, parent, insertionAnchor)
        } else {
            // Children are inserted in order, each before the same anchor, so they end up in
            // vector order.
            for (b in resolveUTSValueIterator((block as BlockVector<UniElement>).children)) {
                this.insert(b!!, parent, insertionAnchor);
            }
        }
    }
    open fun insertFragment(frag: VaporFragment<UniElement>, parent: UniElement?, insertionAnchor: UniElement? = null) {
        var insertionAnchor = insertionAnchor
        // The fragment's anchor goes in first, and the content is then placed before it, so the
        // anchor comment follows the content.
        if (frag.anchor != null) {
            this.insertNode(frag.anchor!!, parent, insertionAnchor)
            insertionAnchor = frag.anchor
        }
        // A fragment with its own insert hook places itself. The hook is skipped when there is no
        // parent.
        if (frag.insert != null) {
            if (parent != null) frag.insert!!(parent, insertionAnchor)
            return
        }
        this.insert(frag.nodes!!, parent, insertionAnchor)
    }
    open fun insertNode(node: UniElement, parent: UniElement?, insertionAnchor: UniElement? = null) {
        // Does nothing without a parent, or when the node is the anchor itself, as with an adopted
        // anchor.
        if (parent != null && node != insertionAnchor) {
            parent.insertBefore(node, insertionAnchor)
        }
    }
    /**
     * True when the block contains at least one real element. Comments, text, strings and empty
     * vectors count as invalid; a vector counts as valid if any child is valid.
     */
    open fun isValidBlock(block: Any?): Boolean {
        if (block is UniElement) {
            return block !is UniCommentElement
        }
        if (isVaporComponent(block)) {
            val vaporIns = block as VueElementVaporComponentInstance
            return this.isValidBlock(vaporIns.block!!)
        }
        if (block is BlockVector<*>) {
            if (block.children.length == 0) {
                return false
            }
            for (b in resolveUTSValueIterator(block.children)) {
                if (this.isValidBlock(b!!)) {
                    return true
                }
            }
            return false
        }
        if (block is VaporFragment<*>) {
            return this.isValidBlock(block.nodes!!)
        }
        return false
    }
    open fun mountComponent(instance: VueElementVaporComponentInstance, parent: UniElement?, anchor: UniElement? = null) {
        this.insert(instance.block!!, parent, anchor)
        instance.isMounted = true
    }
    /**
     * Same dispatch as `insert`, but fragments and vectors recurse through `move`. A UniElement
     * requires a non-null parent here.
     */
    open fun move(block: Any, parent: UniElement?, insertionAnchor: UniElement? = null, moveType: Number = MoveType.LEAVE) {
        var insertionAnchor = insertionAnchor
        if (block is UniText) {
            if (parent != null) {
                setElementText(parent, block)
            }
        } else if (UTSAndroid.`typeof`(block) === "string") {
            if (parent != null) {
                setElementText(parent, block as String)
            }
        } else if (block is UniElement) {
            parent!!.insertBefore(block, insertionAnchor)
        } else if (isVaporComponent(block)) {
            val vaporIns = block as VueElementVaporComponentInstance
            if (!vaporIns.isMounted) {
                this.mountComponent(vaporIns, parent, insertionAnchor)
            } else {
                this.move(vaporIns.block!!, parent, insertionAnchor, moveType);
            }
        } else if (block !is BlockVector<*>) {
            // The anchor is moved first, and the content is then placed before it, keeping the
            // anchor after the content.
            if ((block as VaporFragment<UniElement>).anchor != null) {
                this.move((block as VaporFragment<UniElement>).anchor!!, parent, insertionAnchor, moveType)
                insertionAnchor = (block as VaporFragment<UniElement>).anchor
            }
            if ((block as VaporFragment<UniElement>).insert != null) {
                (block as VaporFragment<UniElement>).insert!!(parent!!, insertionAnchor)
                return
            }
            this.move((block as VaporFragment<UniElement>).nodes!!, parent, insertionAnchor, moveType)
        } else {
            for (b in resolveUTSValueIterator((block as BlockVector<UniElement>).children)) {
                this.move(b!!, parent, insertionAnchor, moveType);
            }
        }
    }
    open fun remove(block: Any, parent: UniElement? = null, keepalive: Boolean = false) {
        if (block is UniText) {
            // A text block is removed only when the parent is a UniTextElement.
            var element = parent as? UniTextElement
            if (element != null) {
                removeTextNode(element, block)
            }
        } else if (block is UniElement) {
            this.removeNode(block, parent, keepalive);
        } else if (isVaporComponent(block)) {
            this.unmountComponent(block as VueElementVaporComponentInstance, parent, keepalive);
        } else if (block !is BlockVector<*>) {
            this.removeFragment(block as VaporFragment<UniElement>, parent, keepalive);
        } else {
            for (b in resolveUTSValueIterator((block as BlockVector<UniElement>).children)) {
                this.remove(b!!, parent, keepalive);
            }
        }
    }
    /**
     * The custom remove hook, if any, replaces removal of the fragment's nodes. The anchor is
     * removed afterwards, and a dynamic fragment's effect scope is stopped.
     */
    open fun removeFragment(frag: VaporFragment<UniElement>, parent: UniElement?, keepalive: Boolean = false) {
        if (frag.remove != null) {
            frag.remove!!(parent)
        } else {
            this.remove(frag.nodes!!, parent, keepalive)
        }
        if (frag.anchor != null) {
            this.remove(frag.anchor!!, parent, keepalive);
        }
        if (frag is VueElementDynamicFragment) {
            frag.scope?.stop()
        }
    }
    /**
     * Nothing happens without a parent. Otherwise the node is detached and, unless `keepalive` is
     * set, destroyed.
     */
    open fun removeNode(node: UniElement, parent: UniElement?, keepalive: Boolean = false) {
        if (parent != null) {
            parent!!.removeChild(node);
            if (!keepalive) {
                node.destroy();
            }
        }
    }
    /**
     * An incoming comment element becomes the fragment's anchor; any other anchor gets a new
     * comment. The label text is used only in dev builds.
     */
    open fun resolveFragmentAnchor(page: UniPage, adoptAnchor: UniElement?, anchorLabel: String): UniElement {
        if (adoptAnchor is UniCommentElement) {
            return adoptAnchor as UniElement
        } else {
            return page.createComment(if (__DEV__) { anchorLabel } else { "" })
        }
    }
    open fun resolveTeleportTarget(page: UniPage, props: TeleportProps): UniElement? {
        val target = props.to
        if (target == null) {
            if (__DEV__) {
                this.isTeleportDisabled(props)
            }
            return null;
        } else {
            if (target.length == 0) {
                return null;
            } else if (target.charAt(0) == "@") {
                return page.getNodeById(target.substring(1).toInt())
            } else {
                val node = page.getBodyElement().querySelector(target)
                if (__DEV__ && node == null) {
                    this.isTeleportDisabled(props)
                }
                return node
            }
        }
    }
    open fun setDynamicProp(component: UniSharedDataComponent?, el: UniElement, key: String, value: Any?) {
        // For an event key, only function values are bound. For example, "onClick" becomes
        // "click": the third character is lowercased and the rest is kept as is.
        if (isOn(key)) {
            if (UTSAndroid.`typeof`(value) == "function" && key.length > 2) {
                val eventName = key.substring(2, 3).toLowerCase() + key.slice(3)
                onElement(el, eventName, {
                    e: UniEvent ->
                    (value!! as (e: UniEvent) -> Unit)(e)
                }, Map(_uA(
                        _uA(
                                "effect",
                                true))))
            }
        } else {
            // The last value is cached in `ext` under "$" + key. An equal value, by isSame, does
            // nothing; null removes the attribute; a string "id" also sets `el.id`.
            val o = el.ext.get("\$" + key)
            if (!isSame(o, value)) {
                el.ext.set("\$" + key, value);
                if (value != null) {
                    if (key == "id" && UTSAndroid.`typeof`(value) == "string") {
                        el.id = value as String
                    }
                    el.setAnyAttribute(key, value)
                } else {
                    el.removeAttribute(key)
                }
            }
        }
    }
    /**
     * Example: with previous keys [a,b] and new props {b,c}, a is set to null and so removed, b
     * and c are applied, and [b,c] is stored as the new key list.
     */
    open fun setDynamicProps(component: UniSharedDataComponent?, el: UniElement, props: Map<String, Any?>?) {
        val name = if (this.isApplyingFallthroughProps) {
            "\$dprops\$"
        } else {
            "\$dprops"
        };
        val prevKeys = el.ext.get(name) as UTSArray<*>?
        if (prevKeys != null) {
            for (k in resolveUTSValueIterator(prevKeys)) {
                if (props != null && props.has(k as String)) {
                    continue
                }
                this.setDynamicProp(component, el, k as String, null)
            }
        }
        val keyList = UTSArray<String>()
        if (props != null) {
            for (prop in resolveUTSValueIterator(props)) {
                val i = prop as UTSArray<Any?>
                keyList.push(i[0]!! as String)
                this.setDynamicProp(component, el, i[0]!! as String, i[1])
            }
        }
        el.ext.set(name, keyList as Any)
    }
    open fun setupComponent(instance: VueElementVaporComponentInstance, component: UniSharedDataComponent?) {
        // The previous current instance and active subscriber are saved and restored, so the
        // component renders under its own instance.
        val setCurrentInstance = this.setCurrentInstance(instance)
        val prevSub = this.reactivity.setActiveSub()
        if (component != null) {
            instance.block = component._renderKotlinElement()
        } else {
            instance.block = null
        }
        if (component != null) {
            // The search does not enter nested components, so a child component's root is not
            // taken as this one's. Each dynamic fragment passed on the way gets this component,
            // and fallthrough attributes are applied in an effect only when a root element is
            // found.
            getRootElement(instance.block!!, { fragment ->
                fragment.component = component
            }, false).let {
                maybeRef ->
                maybeRef?.let{
                    it ->
                    this.renderEffect(fun(init: Boolean) {
                        this.applyFallthroughProps(
                                component,
                                it,
                                component.getInheritAttrs(this.reactivity)
                            );
                    }

                    , RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.DOM);
                }
            }
        }
        this.reactivity.setActiveSub(prevSub)
        this.setCurrentInstance(setCurrentInstance.first, setCurrentInstance.second)
    }
    open fun unmountComponent(instance: VueElementVaporComponentInstance, parentNode: UniElement? = null, keepalive: Boolean = false) {
        // Stops the scope and marks the instance unmounted only once, and only when mounted and
        // not kept alive. When the component's `_scope` differs from the component itself, it is
        // unregistered from that page.
        if (instance.isMounted && !instance.isUnmounted && !keepalive) {
            instance.scope!!.stop()
            instance.isUnmounted = true
            if (instance.component != null) {
                val component = instance.component!!
                if (component._scope != component) {
                    val page: UniSharedDataPage? = component._scope
                    page?._unregisterComponent(component._vueId)
                }
            }
        }
        // Nodes are removed only when a parent node is given.
        if (parentNode != null) {
            this.remove(instance.block!!, parentNode, keepalive)
        }
    }
    open fun isAdoptedAnchor(fragmentAnchor: UniElement?, insertionAnchor: UniElement?): Boolean {
        // True only for a non-null insertion anchor that is also the fragment's anchor, meaning
        // the fragment reused a node already in the tree.
        return insertionAnchor != null && fragmentAnchor == insertionAnchor
    }
    companion object {
        fun getRootElement(block: Any, onDynamicFragment: ((fragment: VueElementDynamicFragment) -> Unit)? = null, recurse: Boolean = true): UniElement? {
            if (block is UniElement) {
                return block as UniElement
            } else if (recurse && isVaporComponent(block)) {
                val vaporIns = block as VueElementVaporComponentInstance
                return this.getRootElement(vaporIns.block!!, onDynamicFragment, recurse)
            } else if (block is VueElementDynamicFragment) {
                if (onDynamicFragment != null) {
                    onDynamicFragment(block)
                }
                val nodes = block.nodes!!
                if (nodes is UniElement && nodes.ext.has("\$root")) {
                    return nodes as UniElement
                }
                return this.getRootElement(nodes, onDynamicFragment, recurse)
            } else if (block is BlockVector<*>) {
                var root: UniElement? = null
                var hasCustom = false
                for (b in resolveUTSValueIterator(block.children)) {
                    if (b is UniCommentElement) {
                        hasCustom = true
                        continue
                    }
                    val subRoot = this.getRootElement(b!!, onDynamicFragment, recurse);
                    if (subRoot != null && root == null) {
                        root = subRoot
                    } else {
                        return null
                    }
                }
                if (hasCustom) {
                    return root
                }
            }
            return null
        }
    }
}
