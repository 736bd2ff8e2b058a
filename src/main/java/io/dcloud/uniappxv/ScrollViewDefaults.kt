package io.dcloud.uniappxv

import io.dcloud.uniappxv.utils.ValueHelper

object ScrollViewDefaults {
    // upper-threshold and lower-threshold default to 50 (dip), in px
    val DEFAULT_UPPER_LENGTH: Float
        get() = ValueHelper.value2px(50)
    val DEFAULT_LOWER_LENGTH: Float
        get() = ValueHelper.value2px(50)
}
