/*
 * Carries an app scheme and an optional app link, both nullable.
 */
package io.dcloud.uniappxv

data class PendingNewIntentOptions(
  val appScheme: String?,
  val appLink: String? = null,
)
