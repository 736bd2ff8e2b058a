package io.dcloud.uniappxv

/**
 * 待处理的尺寸变化及其派发状态。
 */
data class PendingResize(
    val width: Int,
    val height: Int,
    val shouldDispatch: Boolean,
    @JvmField var layoutCompleted: Boolean = false,
    @JvmField var globalLayoutPassCount: Int = 0,
    var currentWindowStateKey: String? = null,
    var lastDispatchedWindowStateKey: String? = null,
    var lastDispatchPassCount: Int = 0
)
