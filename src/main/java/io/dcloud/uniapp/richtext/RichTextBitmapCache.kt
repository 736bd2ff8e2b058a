/*
 * Keeps bitmaps in one process-wide LRU cache keyed by url and sized in kilobytes, and tracks a
 * set of urls marked protected. Every read and write locks on the cache, so the set and cache
 * change together.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Bitmap
import android.util.LruCache

internal object RichTextBitmapCache {

    private val protectedUrls = mutableSetOf<String>()
    /**
     * Eviction drops a url from the protected set, so the set names only urls that were cached
     * when last checked.
     */
    private val cache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(cacheSizeKb()) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            // Cost per entry is in KB to match the KB budget from cacheSizeKb.
            return value.byteCount / 1024
        }

        override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) {
            if (evicted) {
                protectedUrls.remove(key)
            }
        }
    }

    fun get(url: String, protect: Boolean = false): Bitmap? = synchronized(cache) {
        when (val bitmap = cache[url]) {
            null -> null
            else -> {
                // Remove-then-add keeps an already protected url protected, and protect marks a
                // new one.
                if (protect || protectedUrls.remove(url)) protectedUrls.add(url)
                bitmap
            }
        }
    }

    fun put(url: String, bitmap: Bitmap, protect: Boolean) {
        synchronized(cache) {
            // Drop protected urls whose bitmaps are no longer cached.
            protectedUrls.removeAll { cache[it] == null }
            cache.put(url, bitmap)
            // LruCache.put can evict a new entry at once if it exceeds the budget, so protection
            // is added only if it stayed.
            if (protect && cache.get(url) != null) protectedUrls.add(url)
        }
    }

    private fun cacheSizeKb(): Int {
        val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024L).toInt()
        // One eighth of max heap in KB, clamped: a 256 MB heap gives 32768, and 16 MB gives 2048,
        // raised to 4096.
        return (maxMemoryKb / 8).coerceIn(4096, 32_768)
    }
}
