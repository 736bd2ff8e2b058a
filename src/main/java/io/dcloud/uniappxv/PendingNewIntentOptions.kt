package io.dcloud.uniappxv

internal data class PendingNewIntentOptions(
  val appScheme: String?,
  val appLink: String? = null,
)
