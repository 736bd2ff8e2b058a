package io.dcloud.uniappxv

sealed interface NativeGestureRoute

// Touches go through the normal Android dispatch of the page view.
object NoTouchState : NativeGestureRoute

// The DOM side holds the gesture: native views get nothing.
object ActiveTouchState : NativeGestureRoute
