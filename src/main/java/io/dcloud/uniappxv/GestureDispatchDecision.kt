package io.dcloud.uniappxv

/**
 * 手势分发阶段的统一裁决结果。
 */
data class GestureDispatchDecision(
    val nativeRoute: NativeGestureRoute,
    val nativeRouteToCancel: NativeGestureRoute?,
    val domCaptured: Boolean
)
