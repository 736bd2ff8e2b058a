package io.dcloud.uniappxv.runtime

internal data class UniNativeLinearGradientColorStop(var color: Int, var length: Number)
