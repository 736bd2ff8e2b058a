/*
 * Holds the shared handle id counter and a helper that describes an owner. It also has a
 * runtime-teardown entry that returns how many handles it freed.
 */
@file:JvmName("NativePointerJSCallbackKt")

package io.dcloud.uniappxv.json_bridge.compat

import java.util.concurrent.atomic.AtomicLong

internal val handleIdCounter = AtomicLong(1L)

internal fun describeOwner(owner: Any): String {
    val className = owner.javaClass.name
    val identity = Integer.toHexString(System.identityHashCode(owner))
    return "$className@$identity"
}

fun cleanupNativeCallbacksForRuntimeDestroy(reason: String = "runtime-destroy"): Int {
    return NativeCallbackRegistry.releaseAll(reason)
}
