// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: a JS-like array over a list.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(items: Collection<E>) : super(items)
    constructor(vararg items: E) : super(items.asList())

    /** `new Array(length).fill(value)`. */
    constructor(length: Number, value: E) : super(java.util.Collections.nCopies(length.toInt(), value))

    /** `a.length`; setting it cuts the array or grows it with holes (null). */
    @Suppress("UNCHECKED_CAST")
    open var length: Number
        get() = size
        set(value) {
            val n = value.toInt()
            while (size > n) removeAt(size - 1)
            while (size < n) add(null as E)
        }

    open fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    open fun shift(): E? = if (isEmpty()) null else removeAt(0)

    /**
     * NaN never matches here because Double == is false for NaN, while JS includes finds NaN.
     */
    open fun includes(searchElement: E): Boolean = any { numberEquals(it, searchElement) }

    /** `a[i] = v`: writing at or past the end grows the array, holes hold null. */
    @Suppress("UNCHECKED_CAST")
    override fun set(index: Int, element: E): E {
        while (size < index) add(null as E)
        if (index == size) {
            add(element)
            return null as E
        }
        return super.set(index, element)
    }

    /** `a[i]`: past either end answers null, as JS answers undefined. */
    @Suppress("UNCHECKED_CAST")
    operator fun get(index: Number): E = getOrNull(index.toInt()) as E

    operator fun set(index: Number, element: E) {
        set(index.toInt(), element)
    }

    open fun pop(): E? = if (isEmpty()) null else removeAt(size - 1)

    open fun unshift(vararg items: E): Number {
        addAll(0, items.asList())
        return size
    }

    open fun join(separator: String): String = joinToString(separator) { it?.toString() ?: "" }

    open fun reverse(): UTSArray<E> {
        java.util.Collections.reverse(this)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    open fun sort(): UTSArray<E> {
        // Nulls sort first here, while JS sort puts undefined last.
        sortWith(compareBy { it?.toString() })
        return this
    }

    open fun sort(compareFn: (a: E, b: E) -> Number): UTSArray<E> {
        // A NaN result counts as greater than zero here, while JS treats it as 0 and leaves the
        // pair's order unchanged.
        sortWith { a, b -> compareFn(a, b).toDouble().compareTo(0.0) }
        return this
    }

    open fun slice(start: Number = 0, end: Number = size): UTSArray<E> {
        fun at(i: Int) = if (i < 0) maxOf(size + i, 0) else minOf(i, size)
        val s = at(start.toInt())
        val e = at(end.toInt())
        return if (s < e) UTSArray(subList(s, e).toList()) else UTSArray()
    }

    open fun splice(start: Number): UTSArray<E> = splice(start, size)

    open fun splice(start: Number, deleteCount: Number): UTSArray<E> = splice(start, deleteCount, *arrayOf<Any?>() as Array<E>)

    open fun splice(start: Number, deleteCount: Number, vararg items: E): UTSArray<E> {
        val s = start.toInt().let { if (it < 0) maxOf(size + it, 0) else minOf(it, size) }
        val n = deleteCount.toInt().coerceIn(0, size - s)
        val removed = UTSArray(subList(s, s + n).toList())
        subList(s, s + n).clear()
        addAll(s, items.asList())
        return removed
    }

    open fun some(predicate: (E) -> Boolean): Boolean = any(predicate)

    open fun some(predicate: (E, Number) -> Boolean): Boolean = withIndex().any { predicate(it.value, it.index) }

    open fun <R> map(transform: (E) -> R): UTSArray<R> = UTSArray(mapTo(ArrayList(size), transform))

    companion object {
        fun <E> of(vararg items: E): UTSArray<E> = UTSArray(items.asList())

        fun <T> from(source: Iterable<T>): UTSArray<T> = UTSArray(source.toList())

        fun isArray(value: Any?): Boolean = value is UTSArray<*>

        fun <E> fromNative(list: List<E>): UTSArray<E> = UTSArray(list)

        fun <T, R> from(source: Iterable<T>, map: (T, Number) -> R): UTSArray<R> =
            UTSArray(source.mapIndexed { i, v -> map(v, i) })
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray(items.asList())

fun <E> utsArrayOf(vararg items: E): UTSArray<E> = UTSArray(items.asList())
