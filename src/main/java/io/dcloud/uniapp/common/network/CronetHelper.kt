/*
 * Optional Cronet backend found by reflection: a class with a fixed name is loaded once, lazily,
 * along with its initialize and support methods. Without that class every call is a no-op, and
 * reflective errors are swallowed.
 */
package io.dcloud.uniapp.common.network

import android.content.Context
import java.lang.reflect.Method
import java.util.Objects
import okhttp3.OkHttpClient

object CronetHelper {
    private const val CRONET_SUPPORT_CLASS = "io.dcloud.uniapp.cronet.CronetSupport"

    /**
     * Any failure while loading, constructing or looking up methods leaves backend null for the
     * life of the process, since lazy caches the null.
     */
    private val backend: Backend? by lazy {
        try {
            val clazz = Class.forName(CRONET_SUPPORT_CLASS)
            Backend(
                instance = Objects.requireNonNull(clazz.getDeclaredConstructor().newInstance()),
                initializeMethod = Objects.requireNonNull(clazz.getMethod("initialize", Context::class.java)),
                supportMethod = Objects.requireNonNull(clazz.getMethod("support", OkHttpClient.Builder::class.java)),
            )
        } catch (_: Throwable) {
            null
        }
    }

    val isSupported: Boolean
        get() = backend != null

    fun supportCronet(builder: OkHttpClient.Builder): Boolean {
        val current = backend ?: return false
        try {
            current.supportMethod.invoke(current.instance, builder)
        } catch (_: Throwable) {
            return true
        }
        return true
    }

    fun setContext(context: Context) {
        val current = backend ?: return
        try {
            // Passes the application context rather than the given one.
            current.initializeMethod.invoke(current.instance, context.applicationContext)
        } catch (_: Throwable) {
            // ignore
        }
    }

    class Backend(
        val instance: Any,
        val initializeMethod: Method,
        val supportMethod: Method,
    )
}
