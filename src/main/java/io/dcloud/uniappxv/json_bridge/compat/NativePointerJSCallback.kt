/*
 * Adapts one native callback pointer to JSCallback and NativeCallbackOwner by forwarding calls to
 * a NativeCallbackHandle. Each payload is serialized on the calling thread and then delivered on
 * the main thread. invoke and invokeTerminal drop the creator's reference after delivery, while
 * invokeAndKeepAlive keeps it. retainBy lets other objects keep the pointer alive until they
 * release it or are garbage collected.
 */
package io.dcloud.uniappxv.json_bridge.compat

import io.dcloud.uniappxv.json_bridge.core.BridgeResultSerializer
import io.dcloud.uniappxv.json_bridge.core.NativeChannel

class NativePointerJSCallback(callbackPointer: Long) : JSCallback, NativeCallbackOwner {
    private val handle = NativeCallbackHandle(callbackPointer)

    // Off the main thread, the handle is kept alive until the posted block has run.
    private fun dispatchToMain(name: String, block: () -> Unit) {
        if (NativeChannel.isMainThread()) {
            block()
            return
        }

        // Example: off the main thread with a count of 1, this raises the count to 2. invoke's
        // block then drops it to 1, and the finally drops it to 0 and frees the pointer after
        // delivery. If the handle is already released, the block is dropped.
        if (!handle.retain()) {
            return
        }

        NativeChannel.runOnMainThread {
            try {
                block()
            } finally {
                handle.release("$name-main-dispatch")
            }
        }
    }

    override fun invoke(data: Any?) {
        val result = BridgeResultSerializer.serialize(data)
        dispatchToMain("invoke") {
            try {
                handle.invoke(result)
            } finally {
                handle.release("invoke")
            }
        }
    }

    override fun invokeAndKeepAlive(data: Any?) {
        val result = BridgeResultSerializer.serialize(data)
        dispatchToMain("invokeAndKeepAlive") {
            handle.invoke(result)
        }
    }

    override fun invokeTerminal(data: Any?) {
        val result = BridgeResultSerializer.serialize(data)
        dispatchToMain("invokeTerminal") {
            try {
                handle.invoke(result)
            } finally {
                handle.releaseTerminalOwners("invokeTerminal")
                handle.release("invokeTerminal")
            }
        }
    }

    override fun releaseInvocation() {
        handle.release("releaseInvocation")
    }

    override fun releaseTerminalRetains() {
        handle.releaseTerminalOwners("releaseTerminalRetains")
    }

    override fun retainBy(owner: Any, releaseOnTerminal: Boolean): NativeCallbackRetain? {
        val ownerDesc = describeOwner(owner)
        val token = handle.retainOwner(releaseOnTerminal) ?: return null
        // The action captures the token but not owner. The registry holds the action strongly, so
        // capturing owner would stop it from ever being collected.
        NativeCallbackRegistry.watch(owner, ownerDesc) {
            handle.releaseOwnerToken(token, "owner-gc")
        }
        return object : NativeCallbackRetain {
            override fun release() {
                handle.releaseOwnerToken(token, "owner-invoke")
            }
        }
    }
}
