/*
 * Records one list index to mount in a shared-data list.
 */
package io.dcloud.uniappxv.shareddata

data class UniSharedDataVForMount(
  val index: Int
)
