/*
 * Maps Long ids to UniSharedData nodes so that native code can address Kotlin nodes by number.
 * register hands out increasing ids and unregister drops the entry and zeroes its nativePtr. Every
 * other entry point resolves ids first and quietly does nothing when an id is unknown or the node
 * has the wrong type. Ids passed as values are resolved to node objects before they are stored.
 */
package io.dcloud.uniappxv.shareddata

import io.dcloud.uts.Map
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic

/**
 * 共享数据树的 native peer 注册表。
 *
 * 把 id 解析为具体的 [UniSharedData] 后委托其处理。
 */
object UniSharedDataRegistry {

    /**
     * Numbering starts at 1, so 0 is never issued, and getAndIncrement gives concurrent callers
     * distinct ids.
     */
    private val nextId = AtomicLong(1L)
    private val peers = ConcurrentHashMap<Long, UniSharedData>()

    @JvmStatic
    fun register(peer: UniSharedData): Long {
        val id = nextId.getAndIncrement()
        peers[id] = peer
        return id
    }

    @JvmStatic
    fun get(id: Long): UniSharedData? = peers[id]

    @JvmStatic
    fun unregister(id: Long) {
        // A zeroed nativePtr makes the page's async render and flush reject immediately; an
        // unknown id does nothing.
        peers.remove(id)?.nativePtr = 0L
    }

    @JvmStatic
    fun setData(id: Long, key: String, value: Any?) {
        get(id)?._setData(key, value)
    }

    @JvmStatic
    fun setSharedData(id: Long, key: String, valueId: Long) {
        get(id)?._setData(key, get(valueId))
    }

    @JvmStatic
    fun setDataByFieldId(id: Long, fieldId: Int, value: Any?) {
        // Only the three dynamic node types take field-id updates; every other node ignores them.
        when (val node = get(id)) {
            is UniDynamicSharedDataPage -> node._setData(fieldId, value)
            is UniDynamicSharedDataComponent -> node._setData(fieldId, value)
            is UniDynamicSharedData -> node._setData(fieldId, value)
        }
    }

    @JvmStatic
    fun setSharedDataByFieldId(id: Long, fieldId: Int, valueId: Long) {
        val value = get(valueId)
        when (val node = get(id)) {
            is UniDynamicSharedDataPage -> node._setData(fieldId, value)
            is UniDynamicSharedDataComponent -> node._setData(fieldId, value)
            is UniDynamicSharedData -> node._setData(fieldId, value)
        }
    }

    @JvmStatic
    fun setVForData(id: Long, valueIds: LongArray?) {
        // A null or empty id array clears the list. Unknown ids are dropped, so [1, 99, 3] with 99
        // unregistered yields two nodes.
        val resolved = if (valueIds == null || valueIds.isEmpty()) {
            emptyArray<UniSharedData>()
        } else {
            valueIds.toList().mapNotNull { get(it) }.toTypedArray()
        }
        (get(id) as? UniSharedDataVFor<UniSharedData>)?.data = resolved
    }

    @JvmStatic
    fun setVForDirty(id: Long, value: UniSharedDataVForDirty) {
        (get(id) as? UniSharedDataVFor<*>)?.setDirty(value)
    }

    @JvmStatic
    fun setVForUpdate(id: Long, value: Array<UniSharedDataVForUpdate>?) {
        (get(id) as? UniSharedDataVFor<*>)?.update = value ?: emptyArray()
    }

    @JvmStatic
    fun setVForMount(id: Long, value: Array<UniSharedDataVForMount>?) {
        (get(id) as? UniSharedDataVFor<*>)?.mount = value ?: emptyArray()
    }

    @JvmStatic
    fun setVForUnmount(id: Long, value: Array<UniSharedDataVForUnmount>?) {
        (get(id) as? UniSharedDataVFor<*>)?.unmount = value ?: emptyArray()
    }

    @JvmStatic
    fun setInheritAttrs(id: Long, attrs: Map<String, Any?>) {
        (get(id) as? UniSharedDataComponent)?.setInheritAttrs(attrs)
    }

    @JvmStatic
    fun setReady(id: Long) {
        get(id)?._setReady()
    }

    @JvmStatic
    fun renderAsync(id: Long, promiseToken: Long) {
        (get(id) as? UniSharedDataPage)?._renderAsync(promiseToken)
    }

    @JvmStatic
    fun flushTextLayouts(id: Long, data: IntArray) {
        (get(id) as? UniSharedDataPage)?._flushTextLayouts(data)
    }

    @JvmStatic
    fun flushJobsAsync(id: Long, promiseToken: Long) {
        (get(id) as? UniSharedDataPage)?._flushJobsAsync(promiseToken)
    }
}
