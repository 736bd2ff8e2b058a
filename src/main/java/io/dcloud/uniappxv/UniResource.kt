package io.dcloud.uniappxv

import android.content.res.AssetFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * 资源路径管理器
 * 提供各种特殊路径的常量定义，用于在UniApp中访问不同类型的资源
 */
object UniResource {

    /**
     * App资源路径
     * 用于访问应用安装包资源目录，通常用于访问只读资源文件
     */
    val APP_RESOURCE_PATH = "unifile://app/"

    /**
     * Uni静态资源路径
     * 用于访问uni-app的静态资源目录
     */
    val UNI_STATIC_PATH = "unifile://static/"

    /**
     * 资源缓存目录
     * 用于访问应用缓存目录，可用于存储临时文件
     */
    val CACHE_PATH = "unifile://cache/"

    /**
     * Android内部应用沙盒目录
     * 用于访问Android应用内部沙盒目录
     */
    val ANDROID_INTERNAL_SANDBOX_PATH = "unifile://androidInternalSandbox/"

    /**
     * 沙盒目录
     * 用于访问应用沙盒目录
     */
    val SANDBOX_PATH = "unifile://sandbox/"

    /**
     * 用户数据目录
     * 用于访问用户数据存储目录
     */
    val USER_DATA_PATH = "unifile://usr/"

    /**
     * Asset目录
     * 用于访问应用的assets目录
     */
    val ASSET_PATH = "file:///android_asset/"

    /** The bundled app's files (`/android_asset/apps/<appId>/www/…`), which File cannot open: the AssetManager can. */
    private const val ANDROID_ASSET = "/android_asset/"

    /** Opens a local file for reading: an `/android_asset/` path through the app's AssetManager, any other as a file; null when there is none. */
    fun openStream(path: String): InputStream? = try {
        // The prefix is dropped because AssetManager names are relative to the assets root, so
        // /android_asset/apps/<appId>/www/a.png opens apps/<appId>/www/a.png. Only an IOException,
        // which includes a missing file, maps to null.
        if (path.startsWith(ANDROID_ASSET)) HostEngine.application.assets.open(path.substring(ANDROID_ASSET.length)) else FileInputStream(path)
    } catch (e: IOException) {
        null
    }

    /** An `/android_asset/` path's descriptor, for the media players; null for any other path. */
    fun openAssetFd(path: String): AssetFileDescriptor? =
        if (path.startsWith(ANDROID_ASSET)) HostEngine.application.assets.openFd(path.substring(ANDROID_ASSET.length)) else null

}
