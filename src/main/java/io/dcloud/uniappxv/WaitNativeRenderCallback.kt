/*
 * Wraps a no-argument callback, and data class equality compares the function reference.
 */
package io.dcloud.uniappxv

internal data class WaitNativeRenderCallback(
    val callback: () -> Unit
)
