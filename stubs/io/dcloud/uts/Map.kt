// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the JS Map.
package io.dcloud.uts

open class Map<K, V>() : LinkedHashMap<K, V>() {
    constructor(values: kotlin.collections.Map<out K, V>) : this() {
        putAll(values)
    }

    constructor(entries: Iterable<Iterable<Any?>>) : this() {
        @Suppress("UNCHECKED_CAST")
        for (entry in entries) {
            val kv = entry.toList()
            put(kv[0] as K, kv.getOrNull(1) as V)
        }
    }

    open fun set(key: K, value: V): Map<K, V> {
        put(key, value)
        return this
    }

    open fun delete(key: K): Boolean {
        val had = containsKey(key)
        remove(key)
        return had
    }

    open fun has(key: K): Boolean = containsKey(key)

    /**
     * Runs over a copy of the entries, so entries the callback adds are not visited, unlike a JS
     * Map.
     */
    open fun forEach(callback: (V, K) -> Unit) {
        for ((k, v) in entries.toList()) callback(v, k)
    }
}

fun <K, V> _uM(vararg pairs: Pair<K, V>): Map<K, V> = Map<K, V>().also { it.putAll(pairs) }

fun <K, V> utsMapOf(vararg pairs: Pair<K, V>): Map<K, V> = Map<K, V>().also { it.putAll(pairs) }
