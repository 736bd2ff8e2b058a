// Stand-in for DCloud's UTS runtime (io.dcloud.uts.baselib), written from its callers in this tree:
// what the host gives the network library (implemented by io.dcloud.uniappxv.CookieHeaderAdapter).
package io.dcloud.uts.baselib

interface IUniNetworkAdapter {
    fun buildCookieHeader(cookieArray: List<String>): String
    fun getDefaultUA(): String
}
