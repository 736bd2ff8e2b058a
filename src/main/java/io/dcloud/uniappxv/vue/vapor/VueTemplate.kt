package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

/** What both renderers share over [Vue]: where the next block is inserted, and slots resolved with their owner. */
open class VueTemplate<N>(dev: Boolean = false) : Vue(dev) {
    open var insertionParent: N? = null
    open var insertionAnchor: N? = null

    @Suppress("UNCHECKED_CAST")
    open fun setInsertionState(parent: N?, anchor: Any? = null) {
        insertionParent = parent
        insertionAnchor = anchor as N?
    }

    /** Makes [owner] the slot owner; answers the one before. */
    open fun setCurrentSlotOwner(owner: VaporComponentInstance?): VaporComponentInstance? = replaceCurrentSlotOwner(owner)

    open fun resetInsertionState() {
        insertionParent = null
        insertionAnchor = null
    }

    @Suppress("UNCHECKED_CAST")
    open fun getCurrentInstance(): VueTemplateVaporComponentInstance<N>? =
        currentInstance as VueTemplateVaporComponentInstance<N>?

    /** Slots belong to the instance that rendered them: they render with it as the slot owner. */
    open fun normalizeRawSlots(rawSlots: RawSlots<N>?): RawSlots<N>? {
        if (rawSlots != null && !rawSlots.hasOwner) {
            rawSlots.owner = getScopeOwner()
            rawSlots.hasOwner = true
        }
        return rawSlots
    }

    open fun normalizeLooseRawSlots(rawSlots: Map<String, Any?>): RawSlots<N> {
        val slots = RawSlots<N>()
        rawSlots.forEach { value, key ->
            if (value != null) {
                slots[key] = value
            }
        }
        return normalizeRawSlots(slots)!!
    }

    /** The slot [name] of [rawSlots] (dynamic slots under "$" first, the last source winning), bound to its owner. */
    @Suppress("UNCHECKED_CAST")
    open fun getSlot(rawSlots: RawSlots<N>, name: String, runThread: Number): VaporSlotClass<N>? {
        var raw: Any? = null
        val dynamicSources = rawSlots["$"] as? UTSArray<Any?>
        if (dynamicSources != null) {
            for (i in dynamicSources.indices.reversed()) {
                val source = dynamicSources[i]
                val found: Any? = when (source) {
                    is DynamicSlotSourceClass<*> -> source.fn().lastOrNull { it.name == name }?.fn
                    is DynamicSlot<*> -> if (source.name == name) source.fn else null
                    is kotlin.collections.Map<*, *> -> source[name]
                    else -> null
                }
                if (found != null) {
                    raw = found
                    break
                }
            }
        }
        if (raw == null && name != "$") {
            raw = rawSlots[name]
        }
        val slot = when (raw) {
            null -> return null
            is VaporSlotClass<*> -> raw as VaporSlotClass<N>
            is Function0<*> -> VaporSlotClass<N> { raw() }
            else -> VaporSlotClass<N>(raw as (UniSharedData?) -> Any?)
        }
        val owner = rawSlots.owner ?: return slot
        val cached = rawSlots.wrappersCache[name]
        if (cached != null && cached.slot === slot) {
            return cached.wrapped
        }
        val wrapped = VaporSlotClass<N> { ctx ->
            val prev = replaceCurrentSlotOwner(owner)
            try {
                slot.fn(ctx)
            } finally {
                replaceCurrentSlotOwner(prev)
            }
        }
        rawSlots.wrappersCache[name] = SlotWrapperCacheItem(slot, wrapped)
        return wrapped
    }

    /** [fn] bound to the current scope owner: it renders with that owner as the slot owner. */
    open fun <T> withVaporCtx(fn: (ctx: UniSharedData?) -> T): (ctx: UniSharedData?) -> T {
        val owner = getScopeOwner()
        return { ctx ->
            val prev = replaceCurrentSlotOwner(owner)
            try {
                fn(ctx)
            } finally {
                replaceCurrentSlotOwner(prev)
            }
        }
    }
}

/** A component instance of one renderer: its rendered block and whether it renders once. */
open class VueTemplateVaporComponentInstance<N>(component: UniSharedDataComponent?) : VaporComponentInstance(component) {
    open var block: Any? = null

    /** [isOnce] under the name the renderers use. */
    var once: Boolean
        @JvmName("once") get() = isOnce
        @JvmName("once") set(value) {
            isOnce = value
        }
}
