/*
 * Builds an object or calls a static method by class name through reflection, and logs failures
 * instead of throwing them.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.utils.UniLog

internal object ReflectionUtils2 {
    /**
     * Uses the public constructor that matches types. Any failure, including Errors such as a
     * failed class initializer, is logged at info level and yields null.
     */
    fun createInstance(className: String, types: Array<Class<*>>, params: Array<Any?>): Any? {
        try {
            val cls = Class.forName(className)
            val constructor = cls.getConstructor(*types)
            return constructor.newInstance(*params)
        } catch (e: Exception) {
            UniLog.i("ReflectionUtils", e.toString())
        } catch (e: Throwable) {
            UniLog.i("ReflectionUtils", e.toString())
        }

        return null
    }

    fun invokeStaticMethod(
        iface: String,
        name: String,
        types: Array<Class<*>>,
        params: Array<Any?>
    ) {
        var e: String? = null
        try {
            val cls = Class.forName(iface)
            val method = cls.getMethod(name, *types)
            if (method != null) {
                method.isAccessible = true
                method.invoke(null, *params)
            }
        } catch (ex: ClassNotFoundException) {
            e = "ClassNotFoundException"
        } catch (ex: NoSuchMethodException) {
            e = "NoSuchMethodException"
        } catch (ex: Exception) {
            e = ex.message
        }

        // A missing class or method is logged by its kind and other exceptions by their message,
        // so an exception with a null message is not logged. Nothing is ever logged for
        // getJsContent.
        if (e != null && "getJsContent" != name) {
            UniLog.i("ReflectionUtils", "$e $iface $name")
        }
    }
}
