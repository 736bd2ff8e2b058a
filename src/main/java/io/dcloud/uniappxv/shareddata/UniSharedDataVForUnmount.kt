/*
 * Records an index to unmount, with separate removal and deregistration flags.
 */
package io.dcloud.uniappxv.shareddata

data class UniSharedDataVForUnmount(
  val index: Int,
  val doRemove: Boolean,
  val doDeregister: Boolean
)
