// Stand-in for DCloud's UTS runtime (io.dcloud.uts.utslib), written from its callers in this tree:
// what the host gives the UTS library (implemented by io.dcloud.uniappxv.UTSAdapterImpl).
package io.dcloud.uts.utslib

interface IUTSAdapter {
    fun appDarkMode(): Boolean
    fun appDebugMode(): Boolean
    fun appTempPath(): String?
    fun doSthOnDomThread(runnable: Runnable)
}
