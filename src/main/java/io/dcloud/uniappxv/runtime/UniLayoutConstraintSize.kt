/*
 * Holds four optional size bounds; each defaults to null, so any of them may be left unset.
 */
package io.dcloud.uniappxv.runtime

data class UniLayoutConstraintSize(var minWidth: Number? = null, var maxWidth: Number? = null, var minHeight: Number? = null, var maxHeight: Number? = null)
