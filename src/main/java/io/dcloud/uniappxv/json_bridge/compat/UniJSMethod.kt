/*
 * A function annotation kept at runtime for reflection, with uiThread defaulting to true.
 */
package io.dcloud.uniappxv.json_bridge.compat

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UniJSMethod(
    val uiThread: Boolean = true,
)
