package io.dcloud.uniappxv

import io.dcloud.uniappxv.utils.UniLog

/** Calls a method of an external view's component object. */
object ExternalViewBridge {
    fun invokeMethod(nativeHandle: Long, instance: Any, method: String) {
        try {
            instance.javaClass.getMethod(method).invoke(instance)
        } catch (e: NoSuchMethodException) {
            // the component does not care about this notification
        } catch (e: Exception) {
            UniLog.e("ExternalViewBridge", "invoke $method on $nativeHandle failed", e)
        }
    }
}
