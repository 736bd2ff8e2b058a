package io.dcloud.uniappxv

/** Whether flattened elements can be drawn as render nodes (RenderNode needs Android Q). */
object FlattenSupport {
    fun isEnabled(): Boolean = VersionUtils.isQOrLater()
}
