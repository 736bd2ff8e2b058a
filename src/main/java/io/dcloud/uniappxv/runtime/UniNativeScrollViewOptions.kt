package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

internal data class UniNativeScrollViewOptions(
    val direction: Int,
    val refresherEnabled: Boolean,
) : UTSObject()
