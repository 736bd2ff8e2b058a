/*
 * Collects device facts for the app from Android system services, Build fields and the filesystem,
 * and returns them as strings, numbers or flags. Network and SIM queries check UTSAndroid's
 * privacy agreement first and return fallback values until it is given. getDeviceId keeps a random
 * id through SPUtil, so SPUtil must be initialized first. The mutable fields are shared
 * process-wide; sStatusBarHeight is a cache that updateStatusBarHeight fills once and clears in
 * non-OPPO multi-window mode.
 */
package io.dcloud.uniappxv.utils

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.core.content.ContextCompat

import io.dcloud.uniappxv.EmptyHolder2
import io.dcloud.uts.UTSAndroid

import java.io.File
import java.util.UUID

object DeviceInfo {
    /**
     * Network codes are numeric strings; the literals in getNetWorkType equal these constants and
     * the ones near the end of the object, e.g. "3" is NETTYPE_WIFI.
     */
    private const val CONNECTION_UNKNOW: String = "0"
    private const val CONNECTION_ETHERNET: String = "2"
    private const val CONNECTION_CELL3G: String = "5"

    /**
     * Volatile so a write on one thread is visible to reads on another without locking.
     */
    @Volatile
    var isIMEShow:Boolean = false

    var sInputMethodHeight: Int = 0

    /**
     * Zero means not yet measured; updateStatusBarHeight recomputes only while it is zero.
     */
    var sStatusBarHeight: Int = 0

    /**
     * Free bytes on the data partition: available blocks times block size, widened to Long before
     * multiplying, e.g. 1,000,000 blocks × 4096 = 4,096,000,000, which would not fit in an Int.
     */
    private fun getAvailableInternalMemorySize(): Long {
        val path: File = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize: Long = stat.blockSize.toLong()
        val availableBlocks: Long = stat.availableBlocks.toLong()
        return availableBlocks * blockSize
    }

    /**
     * Same product over all blocks, giving the partition's total capacity in bytes.
     */
    private fun getTotalInternalMemorySize(): Long {
        val path: File = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize: Long = stat.blockSize.toLong()
        val totalBlocks: Long = stat.blockCount.toLong()
        return totalBlocks * blockSize
    }

    /**
     * On Android 11+ compares the window bounds with the display's physical mode size in both
     * orientations: a 1080×2400 window on a 1080×2400 panel, or 2400×1080 rotated, is full screen
     * and gives false, while 1080×1200 gives true. No display also gives false; older versions use
     * the platform flag.
     */
    private fun isInMultiWindowModeCheckOppo(context: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics = windowManager.currentWindowMetrics
            val outHeight = windowMetrics.getBounds().height()
            val outWidth = windowMetrics.getBounds().width()
            val display = context.display
            if (display != null) {
                val maxHeight: Int = display!!.mode.physicalHeight
                val physicalWidth: Int = display!!.mode.physicalWidth
                return !(outWidth == physicalWidth && outHeight == maxHeight) && !(outWidth == maxHeight && outHeight == physicalWidth)
            }
            return false
        } else {
            return context.isInMultiWindowMode
        }
    }

    /**
     * The UUID is generated once and stored in SPUtil's default file, so it survives restarts. If
     * SPUtil is not initialized, put fails and get returns null, so each call yields a new UUID.
     */
    fun getDeviceId(context: Context): String {
        // SharedPreferences 缓存在私有目录中
        var deviceId: String? = SPUtil.get(DCLOUD_DEVICE_ID)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            SPUtil.put(DCLOUD_DEVICE_ID, deviceId!!)
        }
        return deviceId!!
    }

    fun getMemoryInfo(context: Context): EmptyHolder2 {
        val memoryInfo = EmptyHolder2()
        try {
            val activityService = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            activityService.getMemoryInfo(info)
            val available: Long = getAvailableInternalMemorySize()
            val total: Long = getTotalInternalMemorySize()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return memoryInfo
    }

    fun isPrivacyAgree():Boolean{
        return UTSAndroid.isPrivacyAgree()
    }

    /**
     * Without privacy agreement returns "0". Otherwise starts at "1" (NETTYPE_NONE), which stays
     * when ACCESS_NETWORK_STATE is denied or no network is available. Type 1 (TYPE_WIFI) gives
     * "3", type 0 (TYPE_MOBILE) maps the radio subtype, and any other type, such as ethernet,
     * gives "0".
     */
    fun getNetWorkType(context: Context): String? {
        if (!isPrivacyAgree()){
            return CONNECTION_UNKNOW
        }
        var connectionType = "1"
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                context!!, Manifest.permission.ACCESS_NETWORK_STATE
            )
        ) {
            val connectivityService = context!!.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            val networkInfo = connectivityService.activeNetworkInfo
            if (null != networkInfo && networkInfo.isAvailable) {
                //WIFI
                if (networkInfo.type == 1) {
                    connectionType = "3"
                } else if (networkInfo.type == 0) {
                    val subType = networkInfo.subtype
                    when (subType) {
                        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT -> connectionType =
                            "4"
                        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD -> connectionType =
                            "5"
                        TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_HSPAP -> connectionType =
                            "6"
                        // TD-SCDMA and IWLAN share "5" with the UMTS group; an unlisted subtype
                        // returns its raw number as text, e.g. NETWORK_TYPE_UNKNOWN becomes "0".
                        TelephonyManager.NETWORK_TYPE_TD_SCDMA, TelephonyManager.NETWORK_TYPE_IWLAN -> connectionType =
                            CONNECTION_CELL3G // 3G
                        TelephonyManager.NETWORK_TYPE_NR -> connectionType = "7" // 5G
                        else -> connectionType = "" + subType
                    }
                } else {
                    connectionType = CONNECTION_UNKNOW
                }
            }
        }
        return connectionType
    }

    /**
     * Comma-joined with no trailing separator, e.g. [arm64-v8a, armeabi-v7a] gives
     * "arm64-v8a,armeabi-v7a"; an empty array gives "".
     */
    fun getAbis(): String {
        val abis = Build.SUPPORTED_ABIS
        val sb = StringBuilder()
        for (i in abis.indices) {
            sb.append(abis[i])
            if (i < abis.size - 1) {
                sb.append(',')
            }
        }
        return sb.toString()
    }

    /**
     * On Android 11+ compares the window bounds with the real display size. On a 1080×2400
     * display, bounds (0,0,1080,1200) give "top", (0,1200,1080,2400) give "bottom" and
     * (0,0,540,2400) give "side"; full-screen bounds and older versions give "unknown".
     */
    fun getSplitScreenPosition(activity: Activity): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val currentWindowMetrics = windowManager.currentWindowMetrics
            // 全面屏真实宽度
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            val actMetrics = currentWindowMetrics.bounds

            if (actMetrics.left == 0 && actMetrics.right == displayMetrics.widthPixels) {
                if (actMetrics.top == 0 && actMetrics.bottom != displayMetrics.heightPixels) {
                    return "top"
                } else if (actMetrics.top != 0 && actMetrics.bottom == displayMetrics.heightPixels) {
                    return "bottom"
                }
            } else if (actMetrics.top == 0 && actMetrics.bottom == displayMetrics.heightPixels) {
                if (actMetrics.left == 0 || actMetrics.right == displayMetrics.widthPixels) {
                    return "side"
                }
            }
        }
        return "unknown"
    }

    /**
     * Returns simOperator only with privacy agreed and the SIM state READY; otherwise an empty
     * string.
     */
    fun getSimOperator(context: Context): String {
        if (isPrivacyAgree()) {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                // simOperator = 国家码 + Mobile Network Code (移动运营商SIM卡代码在)
                // 国家码 中国是 460
                val simOperator: String = telephonyManager.simOperator
                return simOperator
            }
        }
        return ""
    }

    /**
     * Height in pixels of the framework status_bar_height dimen, or -1 when it is not found or
     * anything throws. Below Android 10 the id comes by reflection from the internal R.dimen
     * class; from 10 on by getIdentifier, where 0 means absent and keeps -1.
     */
    fun getStatusHeight(context: Context): Int {
        var result = -1
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                var c = Class.forName("com.android.internal.R\$dimen")
                var o = c.newInstance()
                var height = c.getField("status_bar_height").get(o).toString().toInt()
                return context.resources.getDimensionPixelSize(height)
            } else {
                val resources = context.resources
                val resourceId =
                    resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    result = resources.getDimensionPixelSize(resourceId)
                }
            }
        } catch (e: Exception) {
        }
        return result
    }


    /**
     * The existence of any one of these paths makes hasRootPrivilege return true; the scan stops
     * at the first hit.
     */
    private val rootRelatedDirs = arrayOf(
        "/su",
        "/su/bin/su",
        "/sbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/data/local/su",
        "/system/xbin/su",
        "/system/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/system/bin/cufsdosck",
        "/system/xbin/cufsdosck",
        "/system/bin/cufsmgr",
        "/system/xbin/cufsmgr",
        "/system/bin/cufaevdd",
        "/system/xbin/cufaevdd",
        "/system/bin/conbb",
        "/system/xbin/conbb"
    )
    /*
    * 只要用户的设备存在以下任意一项特征，即可认为当前用户设备已经被 Root。
    * 检查系统 Build 标签存在 test-keys
    * 检查系统存在与 root 相关的文件目录，如：/system/xbin/su
    * */
    fun hasRootPrivilege(): Boolean {
        var hasRootPath = false
        for (path in rootRelatedDirs) {
            val file = File(path)
            if (file.exists()) {
                hasRootPath = true
                break
            }
        }
        if (hasRootPath) return true
        val tags = Build.TAGS
        // Reached only when no path exists; a null Build.TAGS counts as not rooted.
        return tags != null && tags.contains("test-keys")
    }

    /*
     * 判断是否为 Harmony 系统：通过 com.huawei.system.BuildEx 的 getOsBrand 判断
     *
     * 忽略异常,主要包括
     * ClassNotFoundException, NoSuchMethodException,IllegalAccessException,InvocationTargetException
     * */
    fun isHarmonyOs(): Boolean {
        try {
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            // getOsBrand is invoked as a static method, so the receiver passed is ignored; the
            // result is compared with "Harmony" ignoring case.
            val osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass)
            return "Harmony".equals(osBrand.toString(), true)
        } catch (ignore: Throwable) {
        }
        return false
    }

    /**
     * Preference key that holds the UUID from getDeviceId.
     */
    private const val DCLOUD_DEVICE_ID: String = "DCLOUD_DEVICE_ID"

    private const val CONNECTION_CELL2G: String = "4"

    private const val CONNECTION_CELL4G: String = "6"

    private const val CONNECTION_CELL5G: String = "7"

    private const val NETTYPE_WIFI: String = "3"

    private const val NETTYPE_NONE: String = "1"

    /**
     * Brands matching "OPPO" case-insensitively get the bounds comparison instead of
     * Activity.isInMultiWindowMode.
     */
    fun isInMultiWindowMode(activity: Activity): Boolean {
        if (Build.BRAND.equals("OPPO",true)){
            return isInMultiWindowModeCheckOppo(activity)
        }
        return activity.isInMultiWindowMode;
    }
    /*
    * 多窗口模式下（OPPO 除外）状态栏高度置为0，否则在未获取过时重新计算
     */
    fun updateStatusBarHeight(activity:Activity){
        if (isInMultiWindowMode(activity) && !Build.BRAND.equals("OPPO",true)){
            sStatusBarHeight = 0
        }else if (sStatusBarHeight == 0){
            // A visible-frame top of 0 or less falls back to getStatusHeight; a -1 from it stays
            // cached, since only 0 triggers a recompute.
            val r = Rect()
            val decorView = activity.window.decorView
            decorView.getWindowVisibleDisplayFrame(r)
            sStatusBarHeight = r.top
            if (sStatusBarHeight <= 0) {
                sStatusBarHeight = DeviceInfo.getStatusHeight(activity)
            }
        }
    }
}
