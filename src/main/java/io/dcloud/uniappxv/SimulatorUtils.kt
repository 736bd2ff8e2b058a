package io.dcloud.uniappxv

import android.content.Context
import android.os.Build

/** Whether the app runs on an emulator, judged from the build properties the emulators report. */
object SimulatorUtils {
    @JvmStatic
    fun isSimulator(context: Context): Boolean {
        return Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" ||
            Build.HARDWARE == "ranchu" ||
            Build.PRODUCT.startsWith("sdk") ||
            Build.MANUFACTURER.contains("Genymotion")
    }
}
