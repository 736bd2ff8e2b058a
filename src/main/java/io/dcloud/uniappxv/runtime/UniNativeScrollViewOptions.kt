/*
 * Holds an immutable direction code and refresher flag as a UTSObject.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

data class UniNativeScrollViewOptions(
    val direction: Int,
    val refresherEnabled: Boolean,
) : UTSObject()
