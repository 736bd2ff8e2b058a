/*
 * Pairs a text value with a flag saying whether it needs syncing.
 */
package io.dcloud.uniappxv

data class PendingTextValue(val value: String, val needSync: Boolean)
