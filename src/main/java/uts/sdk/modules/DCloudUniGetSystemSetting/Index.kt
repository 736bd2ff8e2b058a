/*
 * Reads the device's bluetooth, location and Wi-Fi switches and the current orientation from
 * system services of the app context, and returns them in one result. Bluetooth and Wi-Fi are left
 * null when their state cannot be read.
 */
package uts.sdk.modules.DCloudUniGetSystemSetting

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.res.Configuration
import android.location.LocationManager
import android.net.wifi.WifiManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject

// The device's switches as the app may read them: bluetooth, location, Wi-Fi, and the orientation.
open class GetSystemSettingResult(
    open var bluetoothEnabled: Boolean? = null,
    open var locationEnabled: Boolean,
    open var wifiEnabled: Boolean? = null,
    open var deviceOrientation: String,
) : UTSObject()

fun getSystemSetting(): GetSystemSettingResult {
    val context = UTSAndroid.getAppContext()
    val bluetooth = try {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled
    } catch (_: SecurityException) {
        // A SecurityException while reading bluetooth gives null rather than failing the call; a
        // missing manager or adapter also gives null.
        null
    }
    /**
     * Unlike the other two services this cast is not nullable, so a missing location manager
     * throws.
     */
    val location = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Wi-Fi state is read through the application context; a null manager leaves wifiEnabled null.
     */
    val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    return GetSystemSettingResult(
        bluetoothEnabled = bluetooth,
        locationEnabled = location.isLocationEnabled,
        wifiEnabled = wifi?.isWifiEnabled,
        deviceOrientation = if (landscape) "landscape" else "portrait",
    )
}
