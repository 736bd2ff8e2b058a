package io.dcloud.uniappxv.json_bridge.compat

/**
 * Single shared instance, reachable from Java as a static field or a static getter.
 */
class ActionBus {
    companion object {
        @JvmField
        val instance = ActionBus()

        @JvmStatic
        fun getInstance(): ActionBus = instance
    }

    // Compatibility stubs: the bus does not deliver anything.
    fun observeAction(observer: Any) {}

    fun sendToBus(action: Any) {}

    fun stopObserve(id: EnumUniqueID) {}
}
