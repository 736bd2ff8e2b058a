// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree:
// a JS function handed to Kotlin, known by its callback id. `fnJS` keeps the Kotlin function a module
// wraps it in, so that the same JS function is found again when that function goes back to JS.
package io.dcloud.uts

import java.util.Collections
import java.util.WeakHashMap

open class UTSCallback(private val fn: (Array<out Any?>) -> Any?, val callbackId: Int) {
    open var fnJS: Any? = null
        set(value) {
            field = value
            if (value != null) wrappers[value] = callbackId
        }

    open operator fun invoke(vararg args: Any?): Any? = fn(args)

    companion object {
        private val wrappers: MutableMap<Any, Int> = Collections.synchronizedMap(WeakHashMap())

        /** The callback id behind [value]: a UTSCallback, or the function a module wrapped one in. */
        fun findCallbackId(value: Any?): Number? = when (value) {
            null -> null
            is UTSCallback -> value.callbackId
            else -> wrappers[value]
        }
    }
}
