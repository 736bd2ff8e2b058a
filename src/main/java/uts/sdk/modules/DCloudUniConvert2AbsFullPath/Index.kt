package uts.sdk.modules.DCloudUniConvert2AbsFullPath

import io.dcloud.uts.UTSAndroid

/** The absolute file path that [path] (relative to the app's www, or a unifile:// path) names in the app's sandbox. */
fun convert2AbsFullPath(path: String): String = UTSAndroid.convert2AbsFullPath(path)
