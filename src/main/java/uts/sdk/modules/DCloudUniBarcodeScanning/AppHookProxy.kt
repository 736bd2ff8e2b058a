/*
 * When the application is created, this hands a new AndroidScannerImpl to initAndroidScanner so
 * the camera module scans through it.
 */
package uts.sdk.modules.DCloudUniBarcodeScanning

import android.app.Application
import io.dcloud.uts.UTSAndroidHookProxy
import uts.sdk.modules.DCloudUniCamera.initAndroidScanner

/**
 * 预注册 AndroidScannerImpl 到 uni 中
 */
open class AppHookProxy : UTSAndroidHookProxy {
    override fun onCreate(application: Application) {
        initAndroidScanner(AndroidScannerImpl())
    }
}
