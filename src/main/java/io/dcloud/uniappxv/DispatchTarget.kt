/*
 * A sealed kind of gesture route; its implementations share this module and package.
 */
package io.dcloud.uniappxv

sealed interface DispatchTarget : NativeGestureRoute
