// Stand-in for DCloud's UTS runtime (io.dcloud.uts.utslib), written from its callers in this tree:
// the platform hooks of the UTS library; the host sets its unit conversion (io.dcloud.uniappxv.RuntimeUnitAdapter).
package io.dcloud.uts.utslib

interface IUTSRuntimeAdapter {
    /** A CSS length (number, "px" or "rpx" string) in device pixels. */
    fun value2px(value: Any?, def: Float): Float
}

object UTSPlatform {
    @Volatile
    private var runtimeAdapter: IUTSRuntimeAdapter? = null

    fun setRuntimeAdapter(adapter: IUTSRuntimeAdapter) {
        runtimeAdapter = adapter
    }
}
