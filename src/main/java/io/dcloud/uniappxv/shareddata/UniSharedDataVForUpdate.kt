/*
 * Pairs an item's new list index with its previous index.
 */
package io.dcloud.uniappxv.shareddata

data class UniSharedDataVForUpdate(
  val index: Int,
  val oldIndex: Int
)
