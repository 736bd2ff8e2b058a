/*
 * Works out the directories and path strings one app instance uses, and turns app-facing URLs into
 * file-system paths. Each directory is a lazy property that calls a companion function with this
 * instance, and those functions read other lazy properties. Evaluating any one of them resolves
 * its whole chain, for example wwwDir needs appResourceRootDir, which in debug builds needs
 * appBaseDir and then dataRootDir. resolveUrl first tries resolveLocalPath for paths already under
 * a managed root. Otherwise it maps known prefixes through pathMappings and resolves the rest
 * against the target directory, with wwwDir as the fallback.
 */
package io.dcloud.uniappxv

import android.app.Application
import android.content.Context
import android.os.Environment
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.utils.ValueHelper
import java.io.File

/**
 * App路径管理器
 */
class AppPathManager(
    a: Application,
    val appId: String,
    config: AppConfig,
) {
    /** App版本名称 */
    val versionName = config.runtimeResourceVersionName ?: config.versionName

    /**
     * Read directly from the config at construction; nothing in this class uses it.
     */
    val compilerVersion = config.uniCompilerVersion

    /**
     * Stored before the lazy directory properties are touched in init, because getDataRootPath,
     * getFilesDirPath and getCachePath read it.
     */
    val context: Context = a
    /**
     * A null value means no runtime resource root is configured, and getAppResourcePath then
     * chooses a location by build mode.
     */
    val runtimeRootPath = config.runtimeResourceRootPath

    // 应用数据根目录 - 延迟初始化
    val dataRootDir by lazy { getDataRootPath(this) }

    // 应用根目录 - 延迟初始化
    val appBaseDir by lazy { getAppDataPath(this) } // <dataRootDir>/apps/<appId>

    // sandbox 目录 - 延迟初始化
    val sandboxDir by lazy { getSandboxPath(this) }

    // filesDir - 延迟初始化
    val filesDir by lazy { getFilesDirPath(this) }

    // 应用资源根目录 - 延迟初始化
    val appResourceRootDir by lazy { getAppResourcePath(this) }

    // www 目录 - 延迟初始化
    val wwwDir by lazy { getWwwPath(this) }


    /**
     * Canonical path of the context cache directory; snapshot and temp file paths are built under
     * it.
     */
    val cacheDir by lazy { getCachePath(this) }

    // 路径映射表 - 延迟初始化
    val pathMappings by lazy { buildPathMappings(this) }

    /**
     * 外置存储根目录
     */
    val externalStorageDir by lazy {
        // Empty when external storage is unavailable, which resolveLocalPath filters out.
        getExternalStorageRoot()
    }

    /**
     * Runs after all lazy delegates above are set up, so reading appResourceRootDir and cacheDir
     * here forces their evaluation and creates the directories once per instance.
     */
    init {
        // 确保必要的目录存在
        if (APKConfig.DEBUG) {
            // Only in debug builds, where the resource root may be the writable app data
            // directory; in other builds it can be an asset path that cannot be created.
            File(appResourceRootDir).mkdirs()
        }

        // cache file 需要创建
        File(cacheDir).mkdirs()

    }
    /**
     * Uses its appId argument, not the property of the same name, so it can build snapshot paths
     * for other apps.
     */
    fun getSnapshotPath(appId: String) =cacheDir + "/uni-snapshot/" + appId

    /** A path for a new temporary file named [name], in the app's snapshot folder. */
    fun createTempFilePath(name: String): String {
        // Only the directory is created; the returned file itself does not exist yet.
        val dir = File(getSnapshotPath(appId))
        dir.mkdirs()
        return File(dir, name).path
    }

    fun resolveUrl(url: String, bInternal: Boolean): String {
        if (url.startsWith("file://")) {
            if (!bInternal) {
                return url.removePrefix("file://")
            }
        } else {
            // Absolute paths under a managed root skip the mapping and canonicalisation below.
            val fromLocal = resolveLocalPath(url, bInternal)
            if (fromLocal != null) {
                return fromLocal
            }
            if (!ValueHelper.isNetPath(url) && !url.startsWith("content://")) {
                var path = url
                var targetBaseDir: String? = null

                // mapOf keeps insertion order, so the first matching prefix in buildPathMappings
                // wins if two keys could overlap.
                papping@ for ((key, value) in pathMappings) {
                    if (path.startsWith(key)) {
                        path = path.substring(key.length)
                        targetBaseDir = value
                        break@papping
                    }
                }

                if (path.startsWith(File.separator)) {
                    path = path.removePrefix(File.separator)
                }

                // Only leading "../" segments are removed. "../../a.png" becomes "a.png" under the
                // base directory; segments in the middle are left for canonicalPath.
                while (path.startsWith("../")) {
                    path = path.removePrefix("../")
                }

                // A path that matches no mapping, such as "static/a.png", is resolved against the
                // www directory.
                if (targetBaseDir == null) {
                    targetBaseDir = wwwDir
                }
                // asset 中的路径无法取 canonicalPath，直接拼接
                val assetPrefix = UniResource.ASSET_PATH

                // Asset-prefixed bases are not real files, so they are joined as text with exactly
                // one slash between base and path.
                if (targetBaseDir.startsWith(assetPrefix)) {

                    val baseDir = if (!targetBaseDir.endsWith("/")) "$targetBaseDir/" else targetBaseDir
                    return baseDir + path.removePrefix("/")

                }

                val temp = File(targetBaseDir, path)
                var canonicalPath = temp.canonicalPath

                if (bInternal) {
                    canonicalPath = "file://$canonicalPath"
                }

                // canonicalPath drops trailing slashes. A directory URL, meaning a bare mapping
                // key or one ending in a slash, gets its slash restored.
                if (pathMappings.containsKey(url) || url.endsWith("/") || url.endsWith(File.separator)) {
                    if (!canonicalPath.endsWith("/")) {
                        canonicalPath += "/"
                    }
                }

                return canonicalPath
            }
            return url
        }
        return url
    }

    /**
     * 将本地路径转换为目标协议路径
     * 如果 url 不是支持的本地路径，返回 null
     */
    fun resolveLocalPath(url: String, bInternal: Boolean): String? {
        // Empty roots are dropped because every string starts with "", which would make any url
        // match.
        val managedRoots = listOf(dataRootDir, appResourceRootDir, externalStorageDir).filter { it.isNotEmpty() }

        if (managedRoots.isNotEmpty()) {
            // 检查 url 是否以任何 managed 路径开头
            for (root in managedRoots) {
                if (url.startsWith(root)) {
                    return if (bInternal) "file://$url" else url
                }
            }
        }

        // 检查 url 是否是本地沙箱路径的相对表示
        val sandboxDirsRelative = managedRoots
        // The second loop accepts a url written without its leading separator. With root "/r/d",
        // "r/d/x" becomes "/r/d/x".
        val absolutePath = File.separator + url
        if (sandboxDirsRelative.isNotEmpty()) {
            // 检查去掉开头分隔符后是否以 managed 路径开头
            for (root in sandboxDirsRelative) {
                if (url.startsWith(root.removePrefix(File.separator))) {
                    return if (bInternal) "file://$absolutePath" else absolutePath
                }
            }
        }
        return null
    }


    companion object {


        /**
         * 获取 Environment.getExternalStorageDirectory() 的 canonicalPath
         * @return 外置存储根目录的 canonicalPath，不可用时返回空字符串
         */
        fun getExternalStorageRoot(): String {
            // Environment.getExternalStorageDirectory is deprecated in newer Android releases, but
            // it is still called here.
            return Environment.getExternalStorageDirectory()?.canonicalPath ?: ""
        }


        fun getWwwPath(y: AppPathManager): String {
            return "${y.appResourceRootDir}/www/"
        }

        fun getAppDataPath(y: AppPathManager): String {
            return "${y.dataRootDir}/apps/${y.appId}"
        }

        fun getDataRootPath(y: AppPathManager): String {
            // Takes the parent of the canonical filesDir as the data root, and uses filesDir
            // itself if there is no parent.
            val f = y.context.filesDir.parentFile?.canonicalFile ?: y.context.filesDir.canonicalFile
            return f.path
        }

        fun getFilesDirPath(y: AppPathManager): String {
            val file = y.context.filesDir.canonicalFile
            return file.path
        }


        /**
         * The sandbox directory is the same as the data root.
         */
        fun getSandboxPath(y: AppPathManager): String {
            return y.dataRootDir
        }

        /**
         * 获取App资源根目录路径
         *
         * 优先使用配置的运行时资源根目录；未配置时调试模式返回应用数据目录，
         * 否则返回 /android_asset/apps/<appId>
         */
        fun getAppResourcePath(y: AppPathManager): String {
            val runtimeRootPath = y.runtimeRootPath
            return if (runtimeRootPath == null) {
                if (APKConfig.DEBUG) {
                    y.appBaseDir
                } else {
                    "/android_asset/apps/${y.appId}"
                }
            } else {
                runtimeRootPath
            }
        }

        fun getCachePath(y: AppPathManager): String {
            val file = y.context.cacheDir.canonicalFile
            return file.path
        }

        /**
         * 构建路径映射表（路径前缀 -> 实际目录）
         */
        fun buildPathMappings(y: AppPathManager): Map<String, String> {
            // Maps each prefix to the directory it stands for; resolveUrl tries these pairs in
            // this order.
            return mapOf(
                UniResource.USER_DATA_PATH to y.filesDir,
                UniResource.CACHE_PATH to y.cacheDir,
                UniResource.APP_RESOURCE_PATH to y.wwwDir,
                UniResource.UNI_STATIC_PATH to "${UniResource.ASSET_PATH}uni-static/",
                UniResource.SANDBOX_PATH to y.sandboxDir,
                UniResource.ANDROID_INTERNAL_SANDBOX_PATH to y.dataRootDir
            )
        }


    }

}
