/*
 * Pairs a view with an insets listener entry as a lookup key. Equality and hash use only view and
 * callback, so changing the owner field never moves a token in a hashed collection.
 */
package io.dcloud.uniappxv

import android.view.View

/**
 * 视图与回调组成的令牌，按二者判等。
 */
class CallbackToken(
    val view: View,
    val callback: InsetsListenerEntry,
) {
    /**
     * 所有者调度器
     */
    var owner: InsetsDispatcher? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallbackToken) return false

        if (view != other.view) return false
        if (callback != other.callback) return false

        return true
    }

    override fun hashCode(): Int {
        var result = view.hashCode()
        result = 31 * result + callback.hashCode()
        return result
    }

    override fun toString(): String {
        return "CallbackToken(view=$view, callback=$callback)"
    }
}
