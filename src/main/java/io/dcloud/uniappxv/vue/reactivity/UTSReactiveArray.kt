/*
 * Wraps a raw UTSArray so that reads and writes are reported to an attached VueReactivity. Reads
 * go through reactivity._tRG or trackReactiveIterate. Mutations change toRaw(this) and then report
 * the length or each changed index, with old and new values, through _tRS. Readonly instances
 * refuse mutations. They call readonlyWarning only when __DEV__ is set, and return a neutral value
 * instead. Most members dereference reactivity with !!, so it must be assigned before use.
 */
package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uts.UTSArray
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uniappxv.vue.shared.__DEV__

/**
 * The UTSArray superclass is built empty. The elements are those of raw, kept in __v_raw.
 */
class UTSReactiveArray<T> (
    raw: UTSArray<T>,
    isReadonly: Boolean = false,
    shallow: Boolean = false,
    skip : Boolean = false,
    var reactivity: VueReactivity? = null
):UTSArray<T>(), IUTSReactive<UTSArray<T>>{
    override lateinit var __v_raw : UTSArray<T>
    override var __v_isReadonly : Boolean
    override var __v_isShallow : Boolean
    override var __v_skip : Boolean

    init {
        __v_raw = raw
        __v_isReadonly = isReadonly
        __v_isShallow = shallow
        __v_skip = skip
    }


    /**
     * Reads from __v_raw directly, fetching the element before _tRG runs. Returns whatever _tRG
     * returns, not necessarily the raw element.
     */
    override fun get(index: Int): T {
        return this.reactivity!!._tRG(__v_raw, index, __v_raw[index], __v_isReadonly, __v_isShallow)
    }

    /**
     * When readonly, returns false and leaves the array unchanged.
     */
    override fun addAll(items: Collection<T>): Boolean {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Push")
            }
            return false
        } else {
            val arr = toRaw(this)
            // After addAll, old length is new length minus items.size. For example, 3 elements
            // plus 2 items reports 3 -> 5.
            val res = arr.addAll(items)
            // track length changes
            this.reactivity!!._tRS(arr, "length" as String, arr.length.minus(items.size), arr.length)
            return res
        }
    }

    /**
     * Elements come straight from the raw iterator without _tRG; only the iteration itself is
     * registered.
     */
    override fun iterator(): MutableIterator<T> {
        val arr = toRaw(this)
        this.reactivity!!.trackReactiveIterate(arr, __v_isReadonly)
        return arr.iterator()
    }

    /**
     * Each read registers iteration tracking. This includes the size returned by readonly push and
     * unshift.
     */
    override val size: Int
        get() {
            val arr = toRaw(this)
            this.reactivity!!.trackReactiveIterate(arr, __v_isReadonly)
            return arr.size
        }

    /**
     * A writable array first passes every index to _tRG with a null value; readonly skips this. If
     * the first search fails, toRaw(element) is searched as well.
     */
    override fun includes(element: T): Boolean {
        val arr = toRaw(this)
        if (!__v_isReadonly) {
            for (i in 0..<length.toInt()) {
                this.reactivity!!._tRG(arr, i, null, __v_isReadonly, __v_isShallow)
            }
        }
        val res = arr.includes(element)
        if (!res) {
            return arr.includes(toRaw(element))
        }
        return res
    }

    /**
     * Uses the same per-index tracking as includes. A -1 result triggers a retry with
     * toRaw(element), whose result, possibly -1, is returned.
     */
    override fun indexOf(element: T): Int {
        val arr = toRaw(this)
        if (!__v_isReadonly) {
            for (i in 0..<length.toInt()) {
                this.reactivity!!._tRG(arr, i, null, __v_isReadonly, __v_isShallow)
            }
        }
        val res = arr.indexOf(element)
        if (res == -1) {
            return arr.indexOf(toRaw(element))
        }
        return res
    }

    /**
     * Iteration is registered after joining; this order has no effect on the returned string.
     */
    override fun join(separator: String): String {
        val arr = toRaw(this)
        val res = arr.join(separator)

        this.reactivity!!.trackReactiveIterate(arr, __v_isReadonly)

        return res
    }

    /**
     * Mirrors indexOf, searching from the end.
     */
    override fun lastIndexOf(element: T): Int {
        val arr = toRaw(this)
        if (!__v_isReadonly) {
            for (i in 0..<length.toInt()) {
                this.reactivity!!._tRG(arr, i, null, __v_isReadonly, __v_isShallow)
            }
        }
        val res = arr.lastIndexOf(element)

        if (res == -1) {
            return arr.lastIndexOf(toRaw(element))
        }
        return res
    }

    /**
     * Returns the raw list iterator after registering iteration.
     */
    override fun listIterator(): MutableListIterator<T> {
        val arr = toRaw(this)
        this.reactivity!!.trackReactiveIterate(arr, __v_isReadonly)
        return arr.listIterator()
    }

    /**
     * When readonly, returns null without removing anything.
     */
    override fun pop(): T? {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Pop")
            }
            return null
        } else {
            val arr = toRaw(this)
            val res = arr.pop()
            // Old length is rebuilt as the new length plus one; for example, 4 -> 3.
            this.reactivity!!._tRS(arr, "length" as String, arr.length.plus(1), arr.length)
            return res
        }
    }

    /**
     * When readonly, returns the current size unchanged.
     */
    override fun push(vararg do_not_transform_spread: T): Int {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Push")
            }
            return size
        } else {
            val arr = toRaw(this)
            // Old length is the new length minus the number pushed. Pushing 2 onto 3 elements
            // reports 3 -> 5; the raw Number result is converted to Int.
            val res = arr.push(*do_not_transform_spread)
            // track length changes
            this.reactivity!!._tRS(arr, "length" as String, arr.length.minus(do_not_transform_spread.size), arr.length)
            return res.toInt()
        }
    }

    /**
     * When readonly, returns a new empty UTSArray rather than this.
     */
    override fun reverse(): UTSArray<T> {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Reverse")
            }
            return UTSArray()
        }
        val arr = toRaw(this)
        // The snapshot taken before reversing gives triggerReorder the previous value at each
        // index.
        val old = arr.toList()
        arr.reverse()
        this.reactivity!!.trackReactiveIterate(arr, __v_isReadonly)
        triggerReorder(arr, old)
        return this
    }

    /**
     * Calls _tRS for every index with old[index] and the current value, even where the value is
     * unchanged. old must be at least as long as arr, which holds because sort and reverse keep
     * the length.
     */
    private fun triggerReorder(arr: UTSArray<T>, old: List<T>) {
        for (index in 0..<arr.length.toInt()) {
            this.reactivity!!._tRS(arr, index, old[index], arr.get(index))
        }
    }

    /**
     * The raw set returns the replaced element, which serves as both the old value reported and
     * the result. When readonly, returns the argument instead.
     */
    override fun set(index: Int, element: T): T {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Set", index)
            }
            return element
        } else {
            val arr = toRaw(this)
            val res = arr.set(index, element)
            this.reactivity!!._tRS(arr, index, res, element)
            return res
        }
    }

    /**
     * The new wrapper shares the same raw array and reactivity, so writes through either wrapper
     * reach the same storage; only the flags differ.
     */
    override fun __v_clone(isReadonly : Boolean, shallow : Boolean, skip : Boolean): UTSReactiveArray<T> {
        return UTSReactiveArray(this.__v_raw, isReadonly, shallow, skip, this.reactivity)
    }

    /**
     * Unlike reverse, iteration is registered before sorting. The pre-sort snapshot feeds
     * triggerReorder.
     */
    override fun sort(): UTSArray<T> {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Sort")
            }
            return UTSArray()
        } else {
            val arr = toRaw(this)
            this.reactivity!!.trackReactiveIterate(arr, __v_isReadonly)
            val old = arr.toList()
            arr.sort()
            triggerReorder(arr, old)
            return this
        }
    }

    /**
     * Same flow as sort(), ordering by compareFn.
     */
    override fun sort(compareFn: (a: T, b: T) -> Number): UTSArray<T> {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Sort")
            }
            return UTSArray()
        } else {
            val arr = toRaw(this)
            this.reactivity!!.trackReactiveIterate(arr, __v_isReadonly)
            val old = arr.toList()
            arr.sort(compareFn)
            triggerReorder(arr, old)
            return this
        }
    }

    /**
     * Old length is the new length plus the removed count res.length. splice(1) on 5 elements
     * leaves 1 and reports 5 -> 1.
     */
    override fun splice(start: Number): UTSArray<T> {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Splice")
            }
            return UTSArray()
        } else {
            val arr = toRaw(this)
            val res = arr.splice(start)
            // track length changes
            this.reactivity!!._tRS(arr, "length" as String, arr.length.plus(res.length), arr.length)
            return res
        }
    }

    /**
     * Chooses the IUTSReactive implementation over UTSArray's.
     */
    override fun toJSON(): Any? {
        return super<IUTSReactive>.toJSON()
    }

    override fun toLog(): Any? {
        return super<IUTSReactive>.toLog()
    }

    override fun toLogV2Simple(): Any? {
        return super<IUTSReactive>.toLogV2Simple()
    }

    /**
     * When readonly, returns the current size without inserting.
     */
    override fun unshift(vararg do_not_transform_spread: T): Int {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Unshift")
            }
            return size
        } else {
            val arr = toRaw(this)
            val oldLength = arr.length.toInt()
            val res = arr.unshift(*do_not_transform_spread)
            val newLength = arr.length.toInt()
            this.reactivity!!._tRS(arr, "length" as String, oldLength, newLength)

            // Each old index i is reported with arr[i + added], where its former element now sits,
            // as the old value and arr[i] as the new value. unshift(x) on [a,b] gives index 0 a ->
            // x and index 1 b -> a. Indexes beyond the old length are covered only by the length
            // report.
            if(oldLength != newLength) {
                for (index in 0..<oldLength) {
                    this.reactivity!!._tRS(arr,index, arr.get(newLength - oldLength + index), arr.get(index))
                }
            }
            return res.toInt()
        }
    }

    /**
     * When readonly, returns null without removing anything.
     */
    override fun shift(): T? {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Shift")
            }
            return null
        } else {
            val arr = toRaw(this)
            val oldLength = arr.length.toInt()
            val res = arr.shift()
            val newLength = arr.length.toInt()
            this.reactivity!!._tRS(arr, "length" as String, oldLength, newLength)

            // Index 0 reports the removed element as its old value, and each later index reports
            // arr[index-1], its former element. The last old slot gets null as its new value.
            // [a,b,c] gives a -> b, b -> c, c -> null. An empty array leaves the lengths equal and
            // skips the loop.
            if(oldLength != newLength) {
                for (index in 0..<oldLength) {
                    val newValue = if(index == newLength) null else arr.get(index)
                    if(index == 0) {
                        this.reactivity!!._tRS(arr,0, res, newValue)
                    } else {
                        this.reactivity!!._tRS(arr,index, arr.get(index - 1), newValue)
                    }
                }
            }
            return res
        }
    }

    /**
     * Returns the raw list iterator, positioned at index, after registering iteration.
     */
    override fun listIterator(index: Int): MutableListIterator<T> {
        val arr = toRaw(this)
        this.reactivity!!.trackReactiveIterate(arr, __v_isReadonly)

        return arr.listIterator(index)
    }

    override fun splice(start: Number, deleteCount: Number): UTSArray<T> {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Splice")
            }
            return UTSArray()
        } else {
            val arr = toRaw(this)
            // Old length is taken as the new length plus the requested deleteCount. splice(1,2) on
            // 5 elements reports 5 -> 3.
            val res = arr.splice(start, deleteCount)
            // track length changes
            this.reactivity!!._tRS(arr, "length" as String, arr.length.plus(deleteCount), arr.length)
            return res
        }
    }

    override fun splice(start: Number, deleteCount: Number, vararg do_not_transform_spread: T): UTSArray<T> {
        if (__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Splice")
            }
            return UTSArray()
        } else {
            val arr = toRaw(this)
            // Old length equals new length plus deleteCount minus the inserted count.
            // splice(1,1,x,y) on 5 elements leaves 6 and reports 6+1-2 = 5 -> 6.
            val res = arr.splice(start, deleteCount, *do_not_transform_spread)
            // track length changes
            this.reactivity!!._tRS(arr, "length" as String, arr.length.plus(deleteCount).minus(do_not_transform_spread.size), arr.length)
            return res
        }
    }
}
