/*
 * Lists the dirty levels a shared-data list can carry; a reset sets NONE.
 */
package io.dcloud.uniappxv.shareddata

enum class UniSharedDataVForDirty {
  NONE,
  FAST,
  FULL
}
