package io.dcloud.uniappxv

import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.utslib.IUTSRuntimeAdapter

/** The runtime's CSS length conversion, handed to the UTS library. */
class RuntimeUnitAdapter : IUTSRuntimeAdapter {
    override fun value2px(value: Any?, def: Float): Float = ValueHelper.value2px(value, def)
}
