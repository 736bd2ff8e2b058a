package io.dcloud.uniappxv

/** A page that hosts a tab bar: the bridge's tab bar calls look their page up as one. */
internal interface TabBarHost
