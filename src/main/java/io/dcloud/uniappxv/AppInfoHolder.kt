package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UTSAndroidImpl

/** Versions of this runtime and of the app package it runs in. */
object AppInfoHolder {
    const val sdkVersionName = "1.0"

    val appVersionName: String
        get() = UTSAndroidImpl.getApkPackageInfo()?.versionName.orEmpty()
}
