/*
 * Top-level table, shared by all instances, that maps field ids to their decimal string keys. It
 * lets _setData queue jobs without building a string on each write. Ids below 65536 are split into
 * 256 chunks of 256 keys. The ensure function fills whole chunks on demand, and the getter reads
 * without locking, so an id must be covered by ensure before it is looked up.
 */
@file:JvmName("UniDynamicSharedDataFieldKeysKt")

package io.dcloud.uniappxv.shareddata

private const val UNI_DYNAMIC_FIELD_KEY_LIMIT = 65536

private const val UNI_DYNAMIC_FIELD_KEY_CHUNK_BITS = 8

private const val UNI_DYNAMIC_FIELD_KEY_CHUNK_SIZE = 1 shl UNI_DYNAMIC_FIELD_KEY_CHUNK_BITS

private const val UNI_DYNAMIC_FIELD_KEY_CHUNK_COUNT =
    UNI_DYNAMIC_FIELD_KEY_LIMIT / UNI_DYNAMIC_FIELD_KEY_CHUNK_SIZE

private const val UNI_DYNAMIC_FIELD_KEY_CHUNK_MASK = UNI_DYNAMIC_FIELD_KEY_CHUNK_SIZE - 1

@PublishedApi
internal val uniDynamicSharedDataFieldKeyChunks = arrayOfNulls<Array<String>>(UNI_DYNAMIC_FIELD_KEY_CHUNK_COUNT)

private val uniDynamicSharedDataFieldKeyChunksLock = Any()

// 按每组 256 个预先生成字段 id 对应的 key 字符串。
internal fun ensureUniDynamicSharedDataFieldKeys(fieldCount: Int) {
    val safeFieldCount = if (fieldCount > UNI_DYNAMIC_FIELD_KEY_LIMIT) {
        UNI_DYNAMIC_FIELD_KEY_LIMIT
    } else {
        fieldCount
    }
    if (safeFieldCount <= 0) {
        return
    }
    // For example, fieldCount 300 gives 299 ushr 8 = 1, so chunks 0 and 1 are filled with keys "0"
    // to "511".
    val lastChunkIndex = (safeFieldCount - 1) ushr UNI_DYNAMIC_FIELD_KEY_CHUNK_BITS
    for (chunkIndex in 0..lastChunkIndex) {
        if (uniDynamicSharedDataFieldKeyChunks[chunkIndex] != null) {
            continue
        }
        synchronized(uniDynamicSharedDataFieldKeyChunksLock) {
            // Checked again under the lock, so callers racing on one chunk build it only once.
            if (uniDynamicSharedDataFieldKeyChunks[chunkIndex] != null) {
                return@synchronized
            }
            val base = chunkIndex shl UNI_DYNAMIC_FIELD_KEY_CHUNK_BITS
            val keys = Array(UNI_DYNAMIC_FIELD_KEY_CHUNK_SIZE) { offset ->
                (base + offset).toString()
            }
            uniDynamicSharedDataFieldKeyChunks[chunkIndex] = keys
        }
    }
}

internal fun getUniDynamicSharedDataFieldKey(fieldId: Int): String =
    uniDynamicSharedDataFieldKeyChunks[fieldId ushr UNI_DYNAMIC_FIELD_KEY_CHUNK_BITS]!![
            fieldId and UNI_DYNAMIC_FIELD_KEY_CHUNK_MASK
    ]
