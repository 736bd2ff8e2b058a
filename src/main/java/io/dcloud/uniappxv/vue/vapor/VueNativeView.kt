/*
 * Builds and maintains a tree of UniNativeBaseView nodes for Vapor templates. Each create method
 * first reads and clears the pending insertion parent and anchor, then builds a native node,
 * component instance, BlockVector or fragment, and inserts it there only when a parent was
 * pending. Reactive forms (dynamic components, if branches, keyed fragments, slots and lists) do
 * their work inside renderEffect, so later runs replace or patch the content held by a fragment,
 * while ONCE flags run that work a single time. Lists keep old and new BlockVectors in a
 * CreateForEnv and diff them by key or by position; the recycling form instead applies the mount,
 * unmount and update lists carried by a UniSharedDataVFor. insert, move and remove recurse through
 * the same block shapes, and component setup swaps the current instance and active subscriber,
 * then restores both.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.shareddata.UniSharedDataVForMount
import io.dcloud.uniappxv.shareddata.UniSharedDataVForUnmount
import io.dcloud.uniappxv.shareddata.UniSharedDataVForUpdate
import io.dcloud.uniappxv.vue.shared.isSame
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.resolveUTSValueIterator
import io.dcloud.uts.shr
import io.dcloud.uts.times
import io.dcloud.uts.toString

/**
 * 基于 UniNativeBaseView 的 Vapor 渲染实现。
 */
open class VueNativeView : VueTemplate<UniNativeBaseView> {

    /**
     * The __DEV__ flag is passed to the base class. In the methods here it only decides whether
     * fragments get a debug label such as "if" or "slot", or an empty string.
     */
    constructor(__DEV__: Boolean = false) : super(__DEV__) {}

    /**
     * 创建 native view 子组件。
     * @param component 组件
     * @param rawProps 原始 props
     * @param rawSlots 原始 slots
     * @param isSingleRoot 是否单根节点
     * @param once 是否 once 组件
     * @return 组件实例
     */
    open fun createComponent(
        component: UniSharedDataComponent?,
        rawProps: Any? = null,
        rawSlots: Map<String, Any?>? = null,
        isSingleRoot: Boolean = false,
        once: Boolean = false
    ): VueNativeViewVaporComponentInstance {
        // 处于 once slot 中时强制为 once
        val reassignedOnce = inOnceSlot || once
        // The pending parent and anchor are read before resetInsertionState clears them, so
        // nothing created while the component sets up is inserted into this parent. The component
        // itself is placed there by mountComponent at the end.
        val parentAnchor = insertionParent
        val parentAnchor2 = insertionAnchor
        resetInsertionState()

        // 创建组件实例
        val normalizedSlots = when (rawSlots) {
            is RawSlots<*> -> normalizeRawSlots(rawSlots as RawSlots<UniNativeBaseView>)
            // When there are no slots, normalizedSlots stays null. RawSlots go through
            // normalizeRawSlots, and any other map goes through normalizeLooseRawSlots.
            null -> null
            else -> normalizeLooseRawSlots(rawSlots)
        }
        // The once flag handed to the instance is already forced to true inside a once slot, so a
        // component created there is once even if its caller passed false.
        val instance = VueNativeViewVaporComponentInstance(this, component, normalizedSlots, reassignedOnce)

        // initialize runs before setupComponent, which then renders the component into
        // instance.block.
        instance.initialize()

        // The current slot owner is set to null while the component renders, and the previous
        // owner is put back afterwards, so the outer owner is unchanged when this call returns.
        val prevOwner = setCurrentSlotOwner(null)
        setupComponent(instance, component)
        setCurrentSlotOwner(prevOwner)

        // 注册 onScopeDispose 用于卸载组件
        onScopeDispose({
            // The dispose hook calls unmountComponent without a parent node, so it only stops the
            // instance scope and marks it unmounted; it removes no nodes itself.
            unmountComponent(instance)
        }, true)

        // mountComponent — 插入到父容器
        mountComponent(instance, parentAnchor, parentAnchor2)
        // mountComponent sets isMounted even when parentAnchor is null. In that case insert finds
        // no UniNativeView parent, and plain nodes in the block are not placed.
        return instance
    }

    /**
     * 字符串组件或空组件创建普通元素，否则创建组件。
     */
    open fun createComponentWithFallback(
        page: UniPage,
        comp: Any?,
        rawProps: Any? = null,
        rawSlots: Map<String, Any?>? = null,
        isSingleRoot: Boolean = false,
        once: Boolean = false
    ): Any {
        // A string names a plain native element; for example, "text" leads to
        // createPlainElement(page, "text", ...). A null component falls back to a "view" element,
        // and anything else must be a UniSharedDataComponent.
        if (UTSAndroid.`typeof`(comp) == "string") {
            return createPlainElement(page, comp as String, rawProps, rawSlots, isSingleRoot, once)
        }
        if (comp == null) {
            return createPlainElement(page, "view", rawProps, rawSlots, isSingleRoot, once)
        }
        return createComponent(comp as UniSharedDataComponent, rawProps, rawSlots, isSingleRoot, once)
    }

    /**
     * 创建动态组件。非 ONCE 模式下 getter 每次更新时重新求值。
     */
    open fun createDynamicComponent(
        page: UniPage,
        getter: () -> UniSharedDataComponent?,
        rawProps: Any?,
        rawSlots: Map<String, Any?>?,
        flags: Number
    ): VueNativeViewDynamicFragment {
        // As in the other create methods, the pending parent and anchor are captured and cleared
        // first. The fragment built here is inserted only at the end, after the once run or the
        // effect has been started.
        val parentAnchor = insertionParent
        val parentAnchor2 = insertionAnchor
        resetInsertionState()

        // flags is a bit set. For example, flags holding both the ONCE and SINGLE_ROOT bits give
        // once = true and isSingleRoot = true, and any bit that is absent gives false.
        val isSingleRoot = (flags and VaporDynamicComponentFlags.SINGLE_ROOT) != 0
        val once = (flags and VaporDynamicComponentFlags.ONCE) != 0
        val isSlotRoot = (flags and VaporDynamicComponentFlags.SLOT_ROOT) != 0
        val slots = when (rawSlots) {
            is RawSlots<*> -> normalizeRawSlots(rawSlots as RawSlots<UniNativeBaseView>)
            null -> null
            else -> normalizeLooseRawSlots(rawSlots)
        }

        // 创建 dynamic fragment
        val fragment = VueNativeViewDynamicFragment(this, page, if (__DEV__) "dynamic-component" else "", false, isSlotRoot)

        // 解析 getter 并更新 fragment
        val l = { _: Boolean ->
            val component = getter()
            fragment.update(BlockFnClass<UniNativeBaseView>({ _: UniSharedData? ->
                createComponentWithFallback(page, component, rawProps, slots, isSingleRoot, once)
            }), null)
        }

        // ONCE 模式直接执行一次，否则建立响应式追踪
        if (once) {
            // With ONCE, the getter is read a single time, and this method never updates the
            // fragment again.
            l(true)
        } else {
            // Otherwise, l runs as a RENDER_EFFECT job on the main thread. Each run reads the
            // getter again and hands the fragment a fresh BlockFnClass that builds the chosen
            // component: a plain element for a string, or a view for null.
            renderEffect(l, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.main)
        }

        // insert fragment 到 parent
        if (parentAnchor != null) {
            // Without a pending parent, the fragment is returned uninserted and the caller places
            // it.
            insert(fragment, parentAnchor, parentAnchor2)
        }

        return fragment
    }

    /**
     * 创建 v-for 渲染结构。非 ONCE 模式下 src 每次更新时重新求值。
     */
    open fun createFor(
        page: UniPage,
        src: () -> Any?,
        renderItem: (Any?, Any?, Number?) -> Any?,
        getKey: ((Any?, Any?, Number?) -> Any?)? = null,
        flags: Number = 0
    ): ForFragment<UniNativeBaseView> {
        // currentSlotOwner is captured at creation so that later runs of the list effect can
        // restore it while mounting new items, whatever owner is current at that moment.
        val parentAnchor = insertionParent
        val parentAnchor2 = insertionAnchor
        val parentComponent = currentSlotOwner
        resetInsertionState()

        // env holds oldBlocks (the blocks from the last render), newBlocks (being built this run),
        // the mounted flag, the current key, and the parent and parent anchor used for item
        // inserts. The fragment starts out sharing the initial oldBlocks vector.
        val env = CreateForEnv<UniNativeBaseView>()
        val fragment = ForFragment<UniNativeBaseView>(env.oldBlocks, (flags and VaporVForFlags.SLOT_ROOT) > 0)

        // When isComponent is set, items are rendered without a per-item EffectScope, and
        // disposeBlock does not stop one.
        val isComponent = (flags and VaporVForFlags.IS_COMPONENT) > 0
        val isFastRemove = (flags and VaporVForFlags.FAST_REMOVE) > 0 && !isComponent
        val isSingleNode = (flags and VaporVForFlags.IS_SINGLE_NODE) > 0
        val isFragment = (flags and VaporVForFlags.IS_FRAGMENT) > 0

        // 插入 block 的节点
        val insertBlock = { block: BaseForBlock, anchor: UniNativeBaseView? ->
            if (isSingleNode) {
                // The shape flags pick how a block's nodes are inserted: as a single native node,
                // as a fragment, or through the generic recursive insert. removeBlock makes the
                // same choice, so a block is removed the same way it was inserted.
                insertNode(block.nodes as UniNativeBaseView, env.parent, anchor)
            } else if (isFragment) {
                insertFragment(block.nodes as VaporFragment<UniNativeBaseView>, env.parent, anchor)
            } else {
                insert(block.nodes!!, env.parent, anchor)
            }
        }

        // 移除 block 的节点
        val removeBlock = { block: BaseForBlock ->
            if (isSingleNode) {
                removeNode(block.nodes as UniNativeBaseView, env.parent)
            } else if (isFragment) {
                removeFragment(block.nodes as VaporFragment<UniNativeBaseView>, env.parent)
            } else {
                remove(block.nodes!!, env.parent)
            }
        }

        // 为 source 的某一项创建并插入 block
        val mountBlock = { source: ResolvedSource, index: Number, anchor: UniNativeBaseView?, currentItem: Tuple3<Any?, Any?, Number?>?, currentKey: Any? ->
            val current = currentItem ?: getItem(source, index)
            val item = current.first
            val key = current.second
            val itemIndex = current.third
            val blockKey = if (currentKey == null && getKey != null) getKey(item, key, itemIndex) else currentKey
            env.currentKey = blockKey
            val nodes: Any?
            var scope: EffectScope? = null
            if (isComponent) {
                // blockKey, computed above, prefers a key passed in by the caller and calls getKey
                // only when none is given. For example, a MountOper from the keyed diff passes the
                // key it already computed, so getKey is not called twice for that item.
                nodes = renderItem(item, key, itemIndex)
            } else {
                // Non-component items get their own EffectScope. Running renderItem inside it
                // gathers the effects the item creates, so disposeBlock can end them all with
                // scope.stop().
                scope = EffectScope(this)
                scope.initialize()
                nodes = scope.run({ renderItem(item, key, itemIndex) })
            }
            val block = ForBlock(nodes, scope, item, key, itemIndex, blockKey)
            env.newBlocks!!.children[index] = block
            insertBlock(block, anchor)
            block
        }

        // 原地更新 block 的 item/key/index
        val updateBlock = { blockValue: Any?, item: Any?, key: Any?, index: Number? ->
            val block = blockValue as ForBlock
            if (!isSame(item, block.itemRef)) {
                // updateBlock patches a reused block in place instead of recreating it. The item
                // is replaced only when isSame reports a change, the key only when it is a number
                // or string that differs, and the index only when one is given.
                block.itemRef = item
            }
            if ((UTSAndroid.`typeof`(key) == "number" || UTSAndroid.`typeof`(key) == "string") && key != block.keyRef) {
                block.keyRef = key
            }
            if (index != null && index != block.indexRef) {
                block.indexRef = index
            }
        }

        // 停止 block 的 scope 并按需移除节点
        val disposeBlock = { blockValue: Any?, doRemove: Boolean?, fromSlice: Boolean? ->
            val block = blockValue as ForBlock
            if (!isComponent) {
                // Non-component blocks always carry a scope from mountBlock, and it is stopped
                // before the nodes are removed. A doRemove of null counts as true, so
                // disposeBlock(block, null, null) also removes the nodes.
                block.scope!!.stop()
            }
            if (doRemove == null || doRemove == true) {
                removeBlock(block)
            }
            if (fromSlice != null) {
                fromSlice == true
            }
        }

        // 对比新旧 blocks 并更新列表
        val renderList = { _: Boolean ->
            val source = normalizeSource(src())
            val newLength = source.values.length.toInt()
            val oldLength = env.oldBlocks.children.length.toInt()
            var showsFallback = false
            env.newBlocks = BlockVector<UniNativeBaseView>()
            env.newBlocks!!.children = UTSArray(newLength, "")
            val prevSub = reactivity.setActiveSub()
            if (!env.isMounted) {
                // src() was read just above, before setActiveSub() paused tracking; the previous
                // subscriber is restored at the end of the run. As a result, this effect depends
                // on the list source, and reads made while rendering items are not tracked by it.
                env.isMounted = true
                // First run: every item is mounted in source order with a null anchor.
                for (i in 0 until newLength) {
                    mountBlock(source, i, null, null, null)
                }
            } else {
                // Later runs restore the slot owner captured at creation while items are mounted,
                // then put back whatever owner was current.
                val prevOwner = setCurrentSlotOwner(parentComponent)
                // An empty old list needs no diff. A run that showed the fallback empties
                // oldBlocks, so the next run lands here and removes that fallback block from
                // fragment.nodes before mounting every new item.
                if (oldLength == 0) {
                    // 移除之前渲染的 fallback
                    if (fragment.fallback != null && fragment.nodes is BlockVector<*>) {
                        val nodes = fragment.nodes as BlockVector<*>
                        if (nodes.children.length > 0) {
                            // The fallback block sits at children[0] of fragment.nodes, where the
                            // empty-list branch below stores it.
                            val fallbackBlock = nodes.children[0]!!
                            if (fallbackBlock is BlockVector<*> && fallbackBlock.children.length > 0) {
                                remove(fallbackBlock, env.parent)
                            }
                        }
                    }
                    for (i in 0 until newLength) {
                        mountBlock(source, i, null, null, null)
                    }
                } else if (newLength == 0) {
                    // All items are gone, so each old block is disposed and its nodes removed. If
                    // a fallback exists, it is rendered, stored as the first child of
                    // fragment.nodes and inserted before the parent anchor, and showsFallback
                    // stops the end of the run from replacing fragment.nodes.
                    for (i in 0 until oldLength) {
                        disposeBlock(env.oldBlocks.children[i]!!, true, false)
                    }
                    if (fragment.fallback != null) {
                        // 列表为空时渲染 fallback
                        val fallbackBlock = fragment.fallback!!.fn(null)
                        (fragment.nodes as BlockVector<UniNativeBaseView>).children[0] = fallbackBlock
                        insert(fallbackBlock!!, env.parent, env.parentAnchor)
                        showsFallback = true
                    }
                } else if (getKey != null) {
                    // Keyed diff. Example: old keys [a,b,c,d] and new keys [a,c,b,d]. The tail
                    // scan matches d and stops at b versus c, so tailCount is 1, and headEnd,
                    // oldEnd and newEnd are all 3. The head scan keeps a in place and records new
                    // entries c at 1 and b at 2, with old entries b at 1 and c at 2.
                    val commonLength = Math.min(oldLength, newLength) as Int
                    // oldEntries hold (old key, old index) pairs, and newEntries hold (new index,
                    // item triple, key) triples. Both are filled from the front and trimmed to
                    // their counts after the scans.
                    val oldEntries = UTSArray<Tuple2<Any?, Number>>(oldLength, Tuple2<Any?, Number>(null, 0))
                    val newEntries = UTSArray<Tuple3<Number, Tuple3<Any?, Any?, Number?>, Any?>>(
                        newLength,
                        Tuple3<Number, Tuple3<Any?, Any?, Number?>, Any?>(0, Tuple3(null, null, null), null)
                    )

                    // 从尾部比对 key 相同的 block
                    var tailCount = 0
                    // Scanning from the end reuses matching tail blocks without building a map. It
                    // stops at the first key mismatch, and commonLength keeps it inside both
                    // lists; getKey receives the (item, key, index) triple that getItem returns.
                    while (tailCount < commonLength) {
                        val newIndex = newLength - tailCount - 1
                        val item = getItem(source, newIndex)
                        val key = getKey(item.first, item.second, item.third)
                        val oldBlock = env.oldBlocks.children[oldLength - tailCount - 1]!!
                        if ((oldBlock as ForBlock).key != key) {
                            break
                        }
                        updateBlock(oldBlock, item.first, item.second, item.third)
                        env.newBlocks!!.children[newIndex] = oldBlock
                        tailCount++
                    }
                    // headEnd bounds the position-by-position comparison. Through oldEnd and
                    // newEnd, the tail blocks already placed are left out of every later step.
                    val headEnd = commonLength - tailCount
                    val oldEnd = oldLength - tailCount
                    val newEnd = newLength - tailCount
                    var newCount = 0
                    var oldCount = 0

                    // 头部按位置比对，收集 key 不同的新旧项
                    for (i in 0 until headEnd) {
                        val item = getItem(source, i)
                        val key = getKey(item.first, item.second, item.third)
                        val oldBlock = env.oldBlocks.children[i]!!
                        val oldKey = (oldBlock as ForBlock).key
                        // An equal key at the same position keeps the block where it is. A
                        // mismatch sends both sides into the entry lists, to be matched by key
                        // further down.
                        if (oldKey == key) {
                            env.newBlocks!!.children[i] = oldBlock
                            updateBlock(oldBlock, item.first, item.second, item.third)
                        } else {
                            newEntries[newCount] = Tuple3(i, item, key)
                            oldEntries[oldCount] = Tuple2(oldKey, i)
                            oldCount++
                            newCount++
                        }
                    }
                    // Old blocks between the head and the matched tail become candidates for
                    // reuse, and new positions in the same range become entries to match.
                    for (i in headEnd until oldEnd) {
                        val oldBlock = env.oldBlocks.children[i]!!
                        oldEntries[oldCount] = Tuple2((oldBlock as ForBlock).key, i)
                        oldCount++
                    }
                    for (i in headEnd until newEnd) {
                        val item = getItem(source, i)
                        val key = getKey(item.first, item.second, item.third)
                        newEntries[newCount] = Tuple3(i, item, key)
                        newCount++
                    }
                    // The entry arrays were allocated at full length and are cut to the number of
                    // entries actually filled.
                    newEntries.length = newCount
                    oldEntries.length = oldCount

                    // oldIndexByKey maps each unmatched old key to its old index. If two old
                    // blocks share a key, the later one in oldEntries wins.
                    val oldIndexByKey = Map<Any?, Number>()
                    for (entry in resolveUTSValueIterator(oldEntries)) {
                        val pair = entry as Tuple2<Any?, Number>
                        oldIndexByKey.set(pair.first, pair.second)
                    }

                    // 从后向前生成移动/挂载操作
                    val operations = UTSArray<BaseOper>(newEntries.length, BaseOper(0))
                    var operationCount = 0
                    var mountCount = 0
                    for (j in newEntries.length.toInt() - 1 downTo 0) {
                        val entry = newEntries[j]
                        val index = entry.first
                        val item = entry.second
                        val key = entry.third
                        // A key found among the unmatched old blocks is taken out of the map, and
                        // its block is reused at the new index as a MoveOper; a key not found
                        // becomes a MountOper. In the example, b yields MoveOper(2) first, then c
                        // yields MoveOper(1).
                        val oldIndex = oldIndexByKey.get(key)
                        if (oldIndex != null) {
                            oldIndexByKey.delete(key)
                            val block = env.oldBlocks.children[oldIndex]
                            env.newBlocks!!.children[index] = block
                            updateBlock(block, item.first, item.second, item.third)
                            operations[operationCount] = MoveOper(index, block as ForBlock)
                            operationCount++
                        } else {
                            mountCount++
                            operations[operationCount] = MountOper(index, source, item, key)
                            operationCount++
                        }
                    }

                    // 卸载未被复用的旧 block
                    val remaining = resolveUTSValueIterator(oldIndexByKey)
                    // Keys still in the map were claimed by no new entry, so their blocks are
                    // disposed. Map entries iterate as [key, index] pairs, which is why the index
                    // is read at [1].
                    while (remaining.hasNext()) {
                        val oldIndex = (remaining.next() as UTSArray<*>)[1] as Number
                        disposeBlock(env.oldBlocks.children[oldIndex], null, null)
                    }

                    // When every operation is a mount, no old block moves. Each new block goes
                    // before the nodes of the block at index + 1, or before the parent anchor at
                    // the last position. Example: old [a] and new [x,a] keep a through the tail
                    // scan, leaving one MountOper at 0 that is anchored before a.
                    if (operationCount == mountCount) {
                        // 只有挂载操作
                        for (k in 0 until operations.length.toInt()) {
                            val operation = operations[k] as MountOper
                            val mountSource = operation.source!!
                            val index = operation.index
                            val item = operation.item!!
                            val key = operation.key
                            val anchor = if (index < newLength - 1) {
                                normalizeNativeAnchor((env.newBlocks!!.children[index + 1] as ForBlock).nodes)
                            } else {
                                env.parentAnchor
                            }
                            mountBlock(mountSource, index, anchor, item, key)
                        }
                    } else if (operations.length > 0) {
                        // 将保留的旧 block 串成链表
                        var nextBlock: ForBlock? = env.oldBlocks.children[0] as ForBlock
                        var lastBlock: BaseForBlock? = null
                        var i = 0
                        while (i < oldLength) {
                            val block = env.oldBlocks.children[i] as ForBlock
                            if (oldIndexByKey.has(block.key)) {
                                i++
                                continue
                            }
                            block.prevAnchor = nextBlock
                            i++
                            nextBlock = if (i < env.oldBlocks.children.length) {
                                env.oldBlocks.children[i] as ForBlock
                            } else {
                                null
                            }
                            if (lastBlock != null) {
                                lastBlock.next = block
                                block.prev = lastBlock
                            }
                            lastBlock = block
                        }

                        // Operations are applied from the highest new index down. A mount before
                        // an existing position is inserted before the next block's nodes and
                        // linked in front of it. A move is inserted only when the block is not
                        // already linked directly before its new successor. In the example,
                        // MoveOper(2) for b finds next = d, and b.next is c, so b is inserted
                        // before d.
                        for (entry in resolveUTSValueIterator(operations)) {
                            val operation = entry as BaseOper
                            val index = operation.index
                            if (index < newLength - 1) {
                                val next: BaseForBlock = env.newBlocks!!.children[index + 1] as ForBlock
                                if (operation is MountOper) {
                                    moveLink(mountBlock(source, index, normalizeNativeAnchor(next.nodes), operation.item!!, operation.key), next.prev, next)
                                } else {
                                    val move = operation as MoveOper
                                    if (move.block.next !== next) {
                                        insertBlock(move.block, normalizeNativeAnchor(next.nodes))
                                        moveLink(move.block, next.prev, next)
                                    }
                                }
                            } else if (operation is MountOper) {
                                // The last position has no successor, so a mount there goes before
                                // the parent anchor and becomes the new tail of the links.
                                val block: BaseForBlock = mountBlock(source, index, env.parentAnchor, operation.item, operation.key)
                                moveLink(block, lastBlock, null)
                                lastBlock = block
                            } else {
                                // A block moved to the last position is reinserted only when
                                // something follows it in the links. It goes before the nodes of
                                // nextBlock, or before the parent anchor when nextBlock is null,
                                // and becomes the tail.
                                val move = operation as MoveOper
                                if (move.block.next != null) {
                                    val anchor = if (nextBlock != null) normalizeNativeAnchor(nextBlock.nodes) else env.parentAnchor
                                    insertBlock(move.block, anchor)
                                    moveLink(move.block, lastBlock, null)
                                    lastBlock = move.block as ForBlock
                                }
                            }
                        }

                        // 清理链表信息
                        for (entry in resolveUTSValueIterator(env.newBlocks!!.children)) {
                            // The link fields matter only during this pass and are cleared on
                            // every new block, so the next diff starts without leftover links.
                            val block: BaseForBlock = entry as ForBlock
                            block.prevAnchor = null
                            block.next = null
                            block.prev = null
                        }
                    }
                } else {
                    // 无 key：按位置复用
                    val commonLength = Math.min(newLength, oldLength) as Int
                    // Without getKey, blocks are reused by position and only their item is
                    // updated. For example, old length 3 and new length 5 reuse positions 0 to 2
                    // and mount 3 and 4; old 5 and new 3 reuse 0 to 2 and dispose 3 and 4.
                    for (i in 0 until commonLength) {
                        val item = getItem(source, i).first
                        val block = env.oldBlocks.children[i]!!
                        env.newBlocks!!.children[i] = block
                        updateBlock(block, item, null, null)
                    }
                    for (i in oldLength until newLength) {
                        mountBlock(source, i, null, null, null)
                    }
                    for (i in newLength until oldLength) {
                        disposeBlock(env.oldBlocks.children[i]!!, null, null)
                    }
                }
                setCurrentSlotOwner(prevOwner)
            }
            if (!showsFallback) {
                // Unless the fallback is showing, this run's blocks become oldBlocks for the next
                // diff, and fragment.nodes is replaced by a vector wrapping them. While the
                // fallback shows, oldBlocks is emptied so the next run takes the empty-old branch.
                env.oldBlocks = env.newBlocks!!
                val nodes = BlockVector<UniNativeBaseView>()
                nodes.children.push(env.newBlocks)
                fragment.nodes = nodes
            } else {
                env.oldBlocks = BlockVector<UniNativeBaseView>()
            }
            reactivity.activeSub = prevSub
        }

        // once 模式同步执行一次
        if ((flags and VaporVForFlags.ONCE) != 0) {
            // ONCE renders the list a single time with no effect, so later changes to src are not
            // picked up. Otherwise renderList runs as a V_FOR effect on the main thread.
            renderList(true)
        } else {
            renderEffect(renderList, RenderEffectSchedulerJobType.V_FOR, UniSharedDataRunThread.main)
        }

        // insert fragment 到 parent
        if (parentAnchor != null) {
            insert(fragment, parentAnchor, parentAnchor2)
        }

        return fragment
    }

    /**
     * 为 v-for 源的每一项生成 slot
     */
    open fun <T> createForSlots(rawSource: Any?, getSlot: (Any?, Any?, Number?) -> T): UTSArray<T> {
        // Each item of the normalized source is passed to getSlot as the (item, key, index) triple
        // from getItem, and the results come back in source order. A null source yields an empty
        // array.
        val elements = UTSArray<T>()
        if (rawSource != null) {
            val normalizedSource = normalizeSource(rawSource)
            val length = normalizedSource.values.length.toInt()
            for (index in 0 until length) {
                val item = getItem(normalizedSource, index)
                elements.push(getSlot(item.first, item.second, item.third))
            }
        }

        return elements
    }

    /**
     * 创建 if 分支块。ONCE 模式直接渲染分支，否则通过 dynamic fragment 响应条件变化。
     */
    open fun createIf(
        page: UniPage,
        condition: () -> Any?,
        b1: (UniSharedData?) -> Any?,
        b2: ((UniSharedData?) -> Any?)? = null,
        flags: Number = VaporBlockShape.SINGLE_ROOT
    ): Any {
        val parentAnchor = insertionParent
        val parentAnchor2 = insertionAnchor
        resetInsertionState()

        var block: Any
        val once = (flags and VaporIfFlags.ONCE) != 0
        if (once) {
            // 非响应式条件：直接创建分支 block，无需 effect
            block = if (isTruthy(condition())) {
                b1(null)!!
            } else if (b2 != null) {
                b2(null)!!
            } else {
                BlockVector<UniNativeBaseView>()
            }
        } else {
            // The branch index sits above INDEX_SHIFT in flags, and each if gets two consecutive
            // keys. Example: index 3 gives indexBase 4, so the true branch updates with key 4 and
            // the false branch with key 5. Index 0 means hasIndex is false and updates pass a null
            // key.
            val index = flags shr VaporIfFlags.INDEX_SHIFT
            val hasIndex = index > 0
            // 每个分支的 key 基数
            val indexBase: Number = if (hasIndex) (index - 1) * 2 else 0
            val isSlotRoot = (flags and VaporIfFlags.SLOT_ROOT) != 0
            block = VueNativeViewDynamicFragment(this, page, if (__DEV__) "if" else "", hasIndex, isSlotRoot)
            // Both branch wrappers are built once and reused on every run. A run whose condition
            // keeps the same truthiness therefore hands the fragment the same wrapper and the same
            // key.
            val trueBranch = BlockFnClass<UniNativeBaseView>(b1)
            val falseBranch = if (b2 != null) BlockFnClass<UniNativeBaseView>(b2) else null

            // 渲染副作用：条件变化时替换分支
            renderEffect({ _: Boolean ->
                val truthy = isTruthy(condition())
                (block as VueNativeViewDynamicFragment).update(
                    if (truthy) trueBranch else falseBranch,
                    if (hasIndex) indexBase + (if (truthy) 0 else 1) else null
                )
            }, RenderEffectSchedulerJobType.V_IF, UniSharedDataRunThread.main)
        }

        // The result is either the plain branch block or the dynamic fragment, and it is inserted
        // like any other block.
        if (parentAnchor != null) {
            insert(block, parentAnchor, parentAnchor2)
        }

        return block
    }

    /**
     * 创建动态 key 片段
     */
    open fun createKeyedFragment(
        page: UniPage,
        key: (() -> Any?)?,
        render: (UniSharedData?) -> Any?
    ): Any {
        // The fragment is created in key mode, and each effect run evaluates key and passes it to
        // the fragment with the same render wrapper. A null key function gives a null key on every
        // run.
        val parentAnchor = insertionParent
        val parentAnchor2 = insertionAnchor
        resetInsertionState()

        // 创建动态 fragment（key 模式）
        val fragment = VueNativeViewDynamicFragment(this, page, if (__DEV__) "keyed" else "", true)

        // 将 block function 转换为 BlockFnClass
        val blockFnClass = BlockFnClass<UniNativeBaseView>(render)

        // 渲染副作用：key 变化时 update fragment
        renderEffect({ _: Boolean ->
            fragment.update(blockFnClass, key?.invoke())
        }, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.main)

        if (parentAnchor != null) {
            insert(fragment, parentAnchor, parentAnchor2)
        }

        return fragment
    }

    /**
     * 创建普通 native view 元素，并渲染默认 slot。
     */
    open fun createPlainElement(
        page: UniPage,
        comp: String,
        rawProps: Any? = null,
        rawSlots: Map<String, Any?>? = null,
        isSingleRoot: Boolean = false,
        once: Boolean = false
    ): Any {
        val parentAnchor = insertionParent
        val parentAnchor2 = insertionAnchor
        resetInsertionState()

        // The host element comes from the page and is marked in its ext map with "$root" set to
        // isSingleRoot.
        val hostElement: UniNativeBaseView = page.createNativeView()

        // 设置 $root 标记
        hostElement.ext().set("\$root", isSingleRoot)

        // 处理默认 slot 内容
        if (rawSlots != null) {
            // Slot maps are normalized the same way as for components, and only the "default" slot
            // is rendered into the host element.
            val normalizedSlots: RawSlots<UniNativeBaseView> = if (rawSlots is RawSlots<*>) {
                normalizeRawSlots(rawSlots as RawSlots<UniNativeBaseView>)!!
            } else {
                normalizeLooseRawSlots(rawSlots)
            }
            // Slots carrying a "$" entry are looked up inside an effect, and a dynamic fragment
            // swaps their content as the last child of the host. Otherwise the default slot is
            // rendered one time, and nothing is added when it is missing.
            if (normalizedSlots.has("$")) {
                // 动态 fragment 管理 slot
                val dynamicFragment = VueNativeViewDynamicFragment(this, page, if (__DEV__) "slot" else "")

                // 渲染副作用：slot 变化时 update fragment
                renderEffect({ _: Boolean ->
                    val slot = getSlot(normalizedSlots, "default", UniSharedDataRunThread.main)
                    dynamicFragment.update(slot, null)
                }, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.main)

                // slot fragment 插入到 host element 内（anchor 为 null，追加到末尾）
                insert(dynamicFragment, hostElement, null)
            } else {
                // 静态 default slot 内容
                val slot = getSlot(normalizedSlots, "default", UniSharedDataRunThread.main)
                if (slot != null) {
                    insert(slot.fn(null)!!, hostElement, null)
                }
            }
        }

        // 插入到 parent（如果有）
        if (parentAnchor != null) {
            // The host is inserted into the pending parent only after its slot content is
            // attached.
            insert(hostElement, parentAnchor, parentAnchor2)
        }

        return hostElement
    }

    /**
     * 创建可回收的 v-for 渲染结构。移除的 block 按 type 放入回收池，挂载时优先复用。
     * 列表更新依据 UniSharedDataVFor 提供的 unmount/mount/update 信息。
     */
    open fun createRecycleFor(
        page: UniPage,
        recycleContext: NativeViewRecycleContext?,
        src: () -> Any?,
        renderItem: (Any?, Any?, Number?) -> Any?,
        getKey: ((Any?, Any?, Number?) -> Any?)? = null,
        getType: ((Any?, Any?, Number?) -> Any?)? = null,
        flags: Number = 0
    ): ForFragment<UniNativeBaseView> {
        val parentAnchor = insertionParent
        val parentAnchor2 = insertionAnchor
        val parentComponent = currentSlotOwner
        resetInsertionState()

        // This variant keeps the same env shape but does not diff. It applies the index lists
        // supplied with a UniSharedDataVFor source and keeps removed blocks in a pool per type.
        val env = CreateForEnv<UniNativeBaseView>()

        val forFragment = ForFragment<UniNativeBaseView>(env.oldBlocks)

        val isFastRemove = (flags and VaporVForFlags.FAST_REMOVE) > 0
        val isComponent = (flags and VaporVForFlags.IS_COMPONENT) > 0

        val context = recycleContext ?: NativeViewRecycleContext()

        // 回收池：type -> 待复用的 block
        val recyclePool = Map<Any?, UTSArray<RecycleForBlock>>()

        // 回收 block 到回收池
        val recycleBlock = { block: RecycleForBlock ->
            val type = block.type
            if (UTSAndroid.`typeof`(type) == "string") {
                // Only string types are pooled; a block with any other type is not kept after
                // disposal.
                if (!recyclePool.has(type)) {
                    recyclePool.set(type, UTSArray())
                }
                recyclePool.get(type)!!.push(block)
            }
        }

        // 从回收池中取出可复用的 block
        val reuseBlock = { type: Any?, item: Any?, key: Any?, index: Number?, blockKey: Any? ->
            var reused: RecycleForBlock? = null
            if (UTSAndroid.`typeof`(type) == "string" && recyclePool.has(type)) {
                // Each pool acts as a stack: the most recently recycled block of the type is
                // taken, and its item, key, index and block key are overwritten. Example: if
                // blocks A then B of type "row" are recycled, the next "row" mount reuses B.
                val pool = recyclePool.get(type)!!
                if (pool.length > 0) {
                    val block = pool[pool.length - 1] as RecycleForBlock
                    pool.length = pool.length - 1
                    block.itemRef = item
                    block.keyRef = key
                    block.indexRef = index
                    block.key = blockKey
                    reused = block
                }
            }
            reused
        }

        // create
        val mountBlock = { source: ResolvedSource, index: Number, anchor: UniNativeBaseView?, currentItem: Tuple3<Any?, Any?, Number?>?, currentKey: Any? ->
            val current = currentItem ?: getItem(source, index)
            val item = current.first
            val key = current.second
            val itemIndex = current.third
            val blockKey = if (getKey != null) {
                // blockKey comes from getKey when given. Otherwise a numeric key becomes its
                // base-10 string (for example, 7 becomes "7"), and any other key falls back to the
                // passed currentKey.
                getKey(item, key, itemIndex)
            } else if (UTSAndroid.`typeof`(key) == "number") {
                (key as Number).toString(10)
            } else {
                currentKey
            }
            val type = getType!!(item, key, itemIndex)
            val reused = reuseBlock(type, item, key, itemIndex, blockKey)
            if (reused != null) {
                // A reused block is stored at the new index with its existing nodes and scope, and
                // renderItem is not called for it.
                env.newBlocks!!.children[index] = reused
                reused
            } else {
                env.currentKey = blockKey
                var scope: EffectScope? = null
                val nodes: Any?
                if (isComponent) {
                    nodes = renderItem(item, key, itemIndex)
                } else {
                    // New non-component blocks render inside their own EffectScope, which
                    // disposeBlock stops before the block goes to the pool.
                    scope = EffectScope(this)
                    scope.initialize()
                    nodes = scope.run({ renderItem(item, key, itemIndex) })
                }
                val block = RecycleForBlock(nodes, scope, item, key, itemIndex, blockKey, type)
                env.newBlocks!!.children[index] = block
                insert(block.nodes!!, env.parent, anchor)
                block
            }
        }

        // dispose：移除节点并放入回收池
        val disposeBlock = { blockValue: Any?, doRemove: Boolean?, fromSlice: Boolean? ->
            val block: ForBlock = blockValue as RecycleForBlock
            if (!isComponent) {
                // Disposal stops the scope. When doRemove is null or true, it removes the nodes
                // with a null parent and keepalive set. It always passes the block to
                // recycleBlock.
                block.scope!!.stop()
            }
            if (doRemove == null || doRemove == true) {
                remove((blockValue as VaporFragment<UniNativeBaseView>).nodes!!, null, true)
            }
            recycleBlock(block as RecycleForBlock)
            if (fromSlice != null) {
                fromSlice == true
            }
        }

        val renderList: (Boolean) -> Unit = render@{ _ ->
            val rawSource = src()
            val source = normalizeSource(rawSource)
            val newLength = source.values.length.toInt()
            val prevSub = reactivity.setActiveSub()
            // The first run mounts every item into a new vector. Later runs patch the list only
            // from the change lists of a UniSharedDataVFor source.
            if (!env.isMounted) {
                env.isMounted = true
                env.newBlocks = BlockVector<UniNativeBaseView>()
                env.newBlocks!!.children = UTSArray(newLength, "")
                for (i in 0 until newLength) {
                    mountBlock(source, i, null, null, null)
                }
            } else {
                val prevOwner = setCurrentSlotOwner(parentComponent)
                // A source that is not a UniSharedDataVFor supplies empty change lists, so such
                // runs return early and keep the previous blocks.
                val vFor = if (rawSource is UniSharedDataVFor<*>) rawSource else null
                val unmount = if (vFor != null) vFor.unmount else emptyArray<UniSharedDataVForUnmount>()
                val update = if (vFor != null) vFor.update else emptyArray<UniSharedDataVForUpdate>()
                val mount = if (vFor != null) vFor.mount else emptyArray<UniSharedDataVForMount>()

                // 无变化时跳过
                if (unmount.size == 0 && mount.size == 0 && update.size == 0) {
                    // The early return must restore the slot owner and the active subscriber
                    // itself, because it skips the restoring code at the end.
                    setCurrentSlotOwner(prevOwner)
                    reactivity.activeSub = prevSub
                    return@render
                }
                env.newBlocks = BlockVector<UniNativeBaseView>()
                env.newBlocks!!.children = UTSArray(newLength, "")
                // Unmounts run before mounts, so blocks freed in this pass are already pooled when
                // new items of the same type look for one. Updates then copy surviving blocks from
                // their old index to their new one.
                for (item in unmount) {
                    disposeBlock(env.oldBlocks.children[item.index]!!, item.doRemove, false)
                }
                for (item in mount) {
                    mountBlock(source, item.index, null, null, null)
                }
                for (item in update) {
                    env.newBlocks!!.children[item.index] = env.oldBlocks.children[item.oldIndex]
                }
                setCurrentSlotOwner(prevOwner)
            }
            // Every run that gets here makes newBlocks the new oldBlocks and wraps them as the
            // fragment's nodes.
            env.oldBlocks = env.newBlocks!!
            val nodes = BlockVector<UniNativeBaseView>()
            nodes.children.push(env.newBlocks)
            forFragment.nodes = nodes
            reactivity.activeSub = prevSub
        }
        // There is no ONCE path here: the list is driven by a V_FOR effect on the main thread.
        renderEffect(renderList, RenderEffectSchedulerJobType.V_FOR, UniSharedDataRunThread.main)

        // insert fragment 到 parent
        if (parentAnchor != null) {
            insert(forFragment, parentAnchor, parentAnchor2)
        }

        return forFragment
    }

    /**
     * 创建 slot 渲染（支持 fallback 与 getSlotProps）。
     */
    open fun createSlot(
        page: UniPage,
        name: String,
        getSlotProps: (() -> UniSharedData?)? = null,
        fallback: ((UniSharedData?) -> Any?)? = null,
        flags: Number = 0
    ): Any {
        // fallbackFn starts as the given fallback and is replaced below by a wrapped version for
        // ONCE slots.
        var fallbackFn = fallback
        val parentAnchor = insertionParent
        val parentAnchor2 = insertionAnchor
        resetInsertionState()

        // Slots come from the current scope owner, which must be a
        // VueNativeViewVaporComponentInstance. The fragment built for them is then marked as a
        // slot fragment.
        val rawSlots: RawSlots<UniNativeBaseView> = (getScopeOwner() as VueNativeViewVaporComponentInstance).rawSlots
        val isSlotRoot = (flags and VaporSlotFlags.SLOT_ROOT) != 0

        // 创建动态 fragment 容器
        val dynamicFragment = VueNativeViewDynamicFragment(this, page, if (__DEV__) "slot" else "", false, isSlotRoot)
        dynamicFragment.isSlot = true

        val once = (flags and VaporSlotFlags.ONCE) != 0
        // ONCE 模式下 fallback 在 once slot 中渲染
        if (once && fallback != null) {
            // In ONCE mode, the fallback runs inside withOnceSlot, the same wrapper that is
            // applied to the slot content below.
            fallbackFn = { data: UniSharedData? ->
                withOnceSlot { fallback(data) }
            }
        }
        val fallbackBlockFn = if (fallbackFn != null) BlockFnClass<UniNativeBaseView>(fallbackFn) else null

        // 仅在 slot 变化时重建包装（注入 slot props，ONCE 模式下在 once slot 中渲染）
        var cachedSlot: VaporSlotClass<UniNativeBaseView>? = null
        var cachedWrapper: VaporSlotClass<UniNativeBaseView>? = null
        // wrapSlot rebuilds its wrapper only when a different slot object arrives, so effect runs
        // that find the same slot pass the same wrapper to the fragment. The wrapper calls
        // getSlotProps each time the content renders, not when the wrapper is built.
        val wrapSlot = { slot: VaporSlotClass<UniNativeBaseView> ->
            if (slot !== cachedSlot) {
                cachedSlot = slot
                val slotGetter = slot.fn
                cachedWrapper = VaporSlotClass<UniNativeBaseView>({ _: UniSharedData? ->
                    val props = if (getSlotProps != null) getSlotProps() else null
                    if (once) {
                        withOnceSlot { slotGetter(props) }
                    } else {
                        slotGetter(props)
                    }
                })
            }
            cachedWrapper!!
        }

        // 解析 slot 并更新 fragment，未命中时使用 fallback
        val wrapperRender = {
            val slot = getSlot(rawSlots, name, UniSharedDataRunThread.main)
            dynamicFragment.update(if (slot != null) wrapSlot(slot) else fallbackBlockFn, null)
        }
        // The slot is resolved inside an effect only when the slot is not ONCE and the slot map
        // carries "$"; otherwise the slot or fallback is resolved one time. A missing slot with no
        // fallback updates the fragment with null.
        if (!once && rawSlots.has("$")) {
            renderEffect({ _: Boolean ->
                wrapperRender()
            }, RenderEffectSchedulerJobType.RENDER_EFFECT, UniSharedDataRunThread.main)
        } else {
            wrapperRender()
        }

        // slot fragment 插入到 parent
        if (parentAnchor != null) {
            insert(dynamicFragment, parentAnchor, parentAnchor2)
        }

        return dynamicFragment
    }

    /**
     * 创建 static for（常量循环数量）
     */
    open fun createStaticFor(
        source: Int,
        renderItem: (Any?, Any?, Number?) -> Any?
    ): BlockVector<UniNativeBaseView> {
        val parentAnchor = insertionParent
        val parentAnchor2 = insertionAnchor
        resetInsertionState()

        val block = BlockVector<UniNativeBaseView>()
        // source is a constant count. renderItem receives a 1-based value as the item, the 0-based
        // position as the key, and a null index. Example: source 3 makes the calls (1,0), (2,1)
        // and (3,2); a source of 0 or less leaves the vector empty.
        if (source > 0) {
            block.children = UTSArray(source, "")
            for (i in 0 until source) {
                block.children[i] = renderItem(i + 1, i, null)
            }
        }

        // insert block to parent
        if (parentAnchor != null) {
            insert(block, parentAnchor, parentAnchor2)
        }

        return block
    }

    /**
     * 创建 teleport 容器。
     */
    open fun createTeleport(
        page: UniPage,
        props: TeleportRawProps,
        rawSlots: ((UniSharedData?) -> Any?)?
    ): VueNativeViewTeleportFragment {
        val parentAnchor = insertionParent
        val parentAnchor2 = insertionAnchor
        resetInsertionState()

        val fragment = VueNativeViewTeleportFragment(this, page, props, rawSlots)

        // Disposal depends on how the teleport was created. With a pending parent, its target is
        // disposed directly; otherwise disposal goes through scheduleTargetDispose.
        if (parentAnchor != null) {
            onScopeDispose({
                fragment.disposeTarget()
            }, true)
        } else {
            onScopeDispose({
                fragment.scheduleTargetDispose()
            }, true)
        }

        if (parentAnchor != null) {
            insert(fragment, parentAnchor, parentAnchor2)
        }

        return fragment
    }

    /**
     * 获取当前实例。
     */
    override fun getCurrentInstance(): VueNativeViewVaporComponentInstance? = (getCurrentGenericInstance() as VueNativeViewVaporComponentInstance?)

    /**
     * 将 block 插入 parent。处理 UniNativeBaseView、组件实例、BlockVector 和 VaporFragment。
     */
    open fun insert(block: Any, parent: UniNativeBaseView?, insertionAnchor: UniNativeBaseView? = null) {
        // Strings are skipped. A component that is already mounted has its existing block inserted
        // again, and an unmounted one is mounted. BlockVector children are each inserted in order
        // before the same anchor, so they keep their relative order.
        if (UTSAndroid.`typeof`(block) == "string") {
            return
        }
        if (block is UniNativeBaseView) {
            insertNode(block, parent, insertionAnchor)
            return
        }
        if (isVaporComponent(block)) {
            // component
            val child = block as VueNativeViewVaporComponentInstance
            if (child.isMounted) {
                insert(child.block!!, parent, insertionAnchor)
                return
            }
            mountComponent(child, parent, insertionAnchor)
            return
        }
        if (block is BlockVector<*>) {
            for (item in resolveUTSValueIterator(block.children)) {
                insert(item!!, parent, insertionAnchor)
            }
        } else {
            insertFragment(block as VaporFragment<UniNativeBaseView>, parent, insertionAnchor)
        }
    }

    /**
     * 插入 VaporFragment 到 parent。使用 frag.insert 闭包或递归 frag.nodes。
     */
    open fun insertFragment(frag: VaporFragment<UniNativeBaseView>, parent: UniNativeBaseView?, insertionAnchor: UniNativeBaseView? = null) {
        // A fragment with its own insert closure handles placement itself, but only when a parent
        // exists. With no parent, only a teleport fragment is told, through onInsert(null,
        // anchor), and other fragments are left alone. Fragments without a closure insert their
        // nodes recursively.
        if (frag.insert != null) {
            if (parent != null) {
                frag.insert!!.invoke(parent, insertionAnchor)
                return
            }
            if (frag is VueNativeViewTeleportFragment) {
                frag.onInsert(null, insertionAnchor)
            }
            return
        }
        this.insert(frag.nodes!!, parent, insertionAnchor)
    }

    /**
     * 插入单个 UniNativeBaseView 节点。
     */
    open fun insertNode(node: UniNativeBaseView, parent: UniNativeBaseView?, insertionAnchor: UniNativeBaseView? = null) {
        // Only a UniNativeView parent takes children. With a null parent or any other kind, the
        // node is not inserted and no error is raised.
        if (parent is UniNativeView) {
            parent.insertBefore(node, insertionAnchor)
        }
    }

    /**
     * 判断 block 是否有效。递归检查 UniNativeBaseView / 组件实例 / BlockVector / VaporFragment。
     */
    open fun isValidBlock(block: Any?): Boolean {
        // A block is valid when it holds at least one native node somewhere: components are
        // checked through their block, vectors through their children, and fragments through their
        // nodes. Example: a BlockVector holding only an empty BlockVector is invalid.
        if (block is UniNativeBaseView) {
            return true
        }
        if (isVaporComponent(block)) {
            return isValidBlock((block as VueNativeViewVaporComponentInstance).block!!)
        }
        if (block is BlockVector<*>) {
            if (block.children.length == 0) {
                return false
            }
            for (child in resolveUTSValueIterator(block.children)) {
                if (isValidBlock(child!!)) {
                    return true
                }
            }
            return false
        }
        if (block is VaporFragment<*>) {
            return isValidBlock(block.nodes!!)
        }
        return false
    }

    /**
     * 通过 insert + 设置 isMounted 标记来挂载组件。
     */
    open fun mountComponent(instance: VueNativeViewVaporComponentInstance, parent: UniNativeBaseView?, anchor: UniNativeBaseView? = null) {
        // isMounted is set after insert, so insert's component branch mounts the instance the
        // first time and afterwards reinserts its block.
        insert(instance.block!!, parent, anchor)
        instance.isMounted = true
    }

    /**
     * 移动 block 到新位置。递归处理所有子节点。
     */
    open fun move(block: Any, parent: UniNativeBaseView?, insertionAnchor: UniNativeBaseView? = null, moveType: Number = MoveType.LEAVE) {
        // move mirrors insert but recurses through move, and an unmounted component is mounted
        // rather than moved. moveType is only passed on to the recursive calls.
        if (UTSAndroid.`typeof`(block) == "string") {
            return
        }
        if (block is UniNativeBaseView) {
            if (parent != null && parent is UniNativeView) {
                parent.insertBefore(block, insertionAnchor)
            }
            return
        }
        if (isVaporComponent(block)) {
            val child = block as VueNativeViewVaporComponentInstance
            if (child.isMounted) {
                move(child.block!!, parent, insertionAnchor, moveType)
                return
            }
            mountComponent(child, parent, insertionAnchor)
            return
        }
        if (block is BlockVector<*>) {
            for (item in resolveUTSValueIterator(block.children)) {
                move(item!!, parent, insertionAnchor, moveType)
            }
            return
        }
        // VaporFragment
        val frag: VaporFragment<UniNativeBaseView> = if (block is VueNativeViewDynamicFragment) {
            block
        } else {
            block as VaporFragment<UniNativeBaseView>
        }
        // A fragment's anchor node is moved first and then used as the anchor for its contents, so
        // the contents land just before it in the new parent.
        var parentAnchor = insertionAnchor
        if (frag.anchor != null) {
            move(frag.anchor!!, parent, parentAnchor, moveType)
            parentAnchor = frag.anchor as UniNativeBaseView?
        }
        if (frag.insert != null) {
            if (parent != null) {
                frag.insert!!.invoke(parent, parentAnchor)
                return
            }
            if (frag is VueNativeViewTeleportFragment) {
                frag.onInsert(null, parentAnchor)
            }
            return
        }
        this.move(frag.nodes!!, parent, parentAnchor, moveType)
    }

    /**
     * 从 parent 中移除 block。
     */
    open fun remove(block: Any, parent: UniNativeBaseView? = null, keepalive: Boolean = false) {
        // keepalive is passed to every recursive call. Components go through unmountComponent with
        // the same parent, which removes their block when that parent is non-null.
        if (block is UniNativeBaseView) {
            removeNode(block, parent, keepalive)
            return
        }
        if (isVaporComponent(block)) {
            // component
            unmountComponent(block as VueNativeViewVaporComponentInstance, parent, keepalive)
            return
        }
        if (block is BlockVector<*>) {
            for (item in resolveUTSValueIterator(block.children)) {
                remove(item!!, parent, keepalive)
            }
            return
        }
        removeFragment(
            if (block is VueNativeViewDynamicFragment) block else block as VaporFragment<UniNativeBaseView>,
            parent,
            keepalive
        )
    }

    /**
     * 移除 fragment。优先使用 frag.remove 闭包，回退递归 frag.nodes。
     */
    open fun removeFragment(frag: VaporFragment<UniNativeBaseView>, parent: UniNativeBaseView?, keepalive: Boolean = false) {
        // The fragment's remove closure runs first or, when there is none, its nodes are removed;
        // then its anchor node goes. A dynamic fragment also has its scope stopped, so its effects
        // end with it.
        if (frag.remove != null) {
            frag.remove!!.invoke(parent)
        } else {
            this.remove(frag.nodes!!, parent, keepalive)
        }
        if (frag.anchor != null) {
            removeNode(frag.anchor as UniNativeBaseView, parent, keepalive)
        }
        if (frag is VueNativeViewDynamicFragment) {
            frag.scope?.stop()
        }
    }

    /**
     * 移除单个 UniNativeBaseView 节点。
     */
    open fun removeNode(node: UniNativeBaseView, parent: UniNativeBaseView?, keepalive: Boolean = false) {
        // As with insertNode, a null parent or one that is not a UniNativeView means nothing is
        // removed.
        if (parent is UniNativeView) {
            parent.removeChild(node)
        }
    }

    /**
     * 在组件实例上下文中渲染组件并保存其 block。
     * @param instance instance
     * @param component component
     */
    open fun setupComponent(instance: VueNativeViewVaporComponentInstance, component: UniSharedDataComponent?) {
        // setCurrentInstance returns the previous instance state as a pair, and both parts are
        // restored after rendering, so nested setups unwind to the right instance.
        val prevInstance = setCurrentInstance(instance)

        // 渲染时暂停依赖追踪
        val prevSub = reactivity.setActiveSub()

        // The active subscriber is restored before the instance, so the outer effect resumes
        // tracking once this render finishes.
        if (component != null) {
            instance.block = component._renderNativeView()
        } else {
            instance.block = null
        }
        reactivity.activeSub = prevSub
        setCurrentInstance(prevInstance.first, prevInstance.second)
    }

    /**
     * 卸载组件：停止 scope，并在给出 parentNode 时移除其 block。
     * @param parentNode 组件 block 所在的父节点
     */
    open fun unmountComponent(instance: VueNativeViewVaporComponentInstance, parentNode: UniNativeBaseView? = null, keepalive: Boolean = false) {
        // The scope is stopped at most once: only for an instance that is mounted and not yet
        // marked unmounted, and never when keepalive is set. Nodes are removed only when
        // parentNode is given; the dispose hook in createComponent passes none, so it stops the
        // scope without touching nodes.
        if (instance.isMounted && !instance.isUnmounted && !keepalive) {
            instance.scope?.stop()
            instance.isUnmounted = true
        }
        if (parentNode != null) {
            remove(instance.block!!, parentNode, keepalive)
        }
    }
}
