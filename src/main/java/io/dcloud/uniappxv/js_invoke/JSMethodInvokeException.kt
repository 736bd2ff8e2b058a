/*
 * A RuntimeException that carries a message and an optional underlying cause.
 */
package io.dcloud.uniappxv.js_invoke

class JSMethodInvokeException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
