// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: a JS-like array over a list.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(items: Collection<E>) : super(items)

    open val length: Number get() = size

    open fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    open fun shift(): E? = if (isEmpty()) null else removeAt(0)

    open fun includes(searchElement: E): Boolean = any { numberEquals(it, searchElement) }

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
