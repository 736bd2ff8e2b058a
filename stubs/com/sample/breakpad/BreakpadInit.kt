// Stand-in for the Breakpad crash dumper's entry (com.sample.breakpad, native library not served here):
// a plain stand-in that loads no native library and installs no native crash handler.
package com.sample.breakpad

object BreakpadInit {
    @JvmStatic
    fun initBreakpad(dumpDir: String) {}
}
