/*
 * Builds an AppConfig for a launching app id. It first tries a generated UniAppConfig class
 * through reflection and falls back to parsing manifest.json: in debug builds from the app data
 * directory, then from the APK assets. Once a base config exists, a runtime resource package
 * resolved by UniAppResourceUpdateManager can replace it, but only if that package's manifest
 * parses and its version name matches the package record. Manifest parsing checks the required
 * fields and converts nested JSON into plain maps and lists.
 */
package io.dcloud.uniappxv.runtime

import android.content.Context
import io.dcloud.uniappxv.APKConfig
import io.dcloud.uniappxv.ReflectionUtils2
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object AppConfigFactory {
    /**
     * Returns null only when neither reflection nor any manifest candidate yields a config. Every
     * later failure falls back to returning the base config.
     */
    fun create(context: Context, appId: String): AppConfig? {
        val config = createFromReflection(appId) ?: loadFromManifestCandidates(context, appId) ?: return null
        // The data-directory rule version is stored only on the base config, so a resource config
        // returned below does not receive it.
        if (APKConfig.DEBUG) {
            CompilerRuleVersionChecker.readVersion(resolveResourceManifestFile(context, appId))?.let {
                config.runtimeResourceCompilerRuleVersion = it
            }
        }
        // The lookup uses the base config's versionName, and a null result means the base config
        // is returned unchanged.
        val runtimePackage = UniAppResourceUpdateManager.resolveRuntimeResource(
            context,
            appId,
            config.versionName
        ) ?: return config
        val resourceConfig = parseResourceManifest(runtimePackage.manifestFile, appId) ?: return config
        // Guards against the package manifest differing from its record. For example, record 1.0.2
        // with manifest 1.0.3 falls back to the base config.
        if (resourceConfig.versionName != runtimePackage.versionName) {
            UniLog.w("AppConfigFactory", "update manifest changed while creating config for appId=$appId, recordVersion=${runtimePackage.versionName}, manifestVersion=${resourceConfig.versionName}")
            return config
        }
        // The package location and version are recorded only on a resource config that passed the
        // version check.
        resourceConfig.runtimeResourceRootPath = runtimePackage.rootDirectory.path
        resourceConfig.runtimeResourceVersionName = runtimePackage.versionName
        return resourceConfig
    }

    /**
     * The class name is the package from ValueHelper plus UniAppConfig. An instance of another
     * type fails the safe cast and yields null, and any exception is logged and also yields null.
     */
    private fun createFromReflection(appId: String): AppConfig? {
        val uniAppPackage = ValueHelper.getUniAppPackage(appId)
        return try {
            val instance = ReflectionUtils2.createInstance("${uniAppPackage}.UniAppConfig", arrayOf(), arrayOf())
            instance as? AppConfig
        } catch (e: Exception) {
            UniLog.w("AppConfigFactory", "create config by reflection failed, fallback to manifest: ${uniAppPackage}.UniAppConfig", e)
            null
        }
    }

    /**
     * Tries the debug data-directory manifest and then the asset manifest, returning the first one
     * that parses. The tried paths are collected only for the final error log.
     */
    private fun loadFromManifestCandidates(context: Context, appId: String): AppConfig? {
        val triedPaths = mutableListOf<String>()
        if (APKConfig.DEBUG) {
            val resourceManifestFile = resolveResourceManifestFile(context, appId)
            triedPaths.add(resourceManifestFile.path)
            parseResourceManifest(resourceManifestFile, appId)?.let { return it }
        }
        val assetManifestPath = "apps/$appId/www/manifest.json"
        triedPaths.add("asset:///$assetManifestPath")
        parseAssetManifest(context, assetManifestPath, appId)?.let { return it }

        UniLog.e("AppConfigFactory", "manifest not found for appId=$appId, candidates=${triedPaths.joinToString()}")
        return null
    }

    /**
     * Resolves apps/<appId>/www/manifest.json under the parent of filesDir, or under filesDir
     * itself when it has no parent.
     */
    private fun resolveResourceManifestFile(context: Context, appId: String): File {
        val rootPath = context.filesDir.parentFile?.path ?: context.filesDir.path
        return File(File(rootPath, "apps/$appId"), "www/manifest.json")
    }

    /**
     * A missing file or non-file path is only a warning, while read errors are logged as errors.
     * Both yield null.
     */
    private fun parseResourceManifest(file: File, appId: String): AppConfig? {
        if (!file.exists() || !file.isFile) {
            UniLog.w("AppConfigFactory", "resource manifest missing: ${file.path}")
            return null
        }
        return try {
            parseManifest(file.readText(), appId, file.path)
        } catch (e: Exception) {
            UniLog.e("AppConfigFactory", "read resource manifest failed: ${file.path}", e)
            null
        }
    }

    /**
     * The reader is closed by use after reading, and a missing asset surfaces as an exception that
     * yields null.
     */
    private fun parseAssetManifest(context: Context, assetManifestPath: String, appId: String): AppConfig? {
        return try {
            val manifestJson = context.assets.open(assetManifestPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
            parseManifest(manifestJson, appId, "asset:///$assetManifestPath")
        } catch (e: Exception) {
            UniLog.w("AppConfigFactory", "read asset manifest failed: $assetManifestPath", e)
            null
        }
    }

    /**
     * Every failure, including malformed JSON, returns null instead of throwing, so the caller can
     * move on to its next candidate.
     */
    private fun parseManifest(manifestJson: String, appId: String, source: String): AppConfig? {
        return try {
            val root = JSONObject(manifestJson)
            val manifestId = root.optString("id").trim()
            val manifestName = root.optString("name").trim()
            val versionObject = root.optJSONObject("version")
            val compilerObject = root.optJSONObject("uni-app-x")
            val appObject = root.optJSONObject("app")
            val appAndroidObject = root.optJSONObject("app-android")
            val distributeObject = appAndroidObject?.optJSONObject("distribute")
            val splashScreensObject = distributeObject?.optJSONObject("splashScreens")
            val defaultSplashScreenObject = splashScreensObject?.optJSONObject("default")
            val globalStyleObject = distributeObject?.optJSONObject("globalStyle")

            // A missing version object or a whitespace-only value becomes an empty string, which
            // the required-field checks below reject.
            val versionName = versionObject?.optString("name")?.trim().orEmpty()
            val versionCode = versionObject?.optString("code")?.trim().orEmpty()
            val uniCompilerVersion = compilerObject?.optString("compilerVersion")?.trim().orEmpty()
            // The app-android theme wins over the app theme, and blank values are already null.
            // For example, app-android "" with app "dark" gives dark.
            val defaultAppTheme = sequenceOf(
                optTrimmedString(appAndroidObject, "defaultAppTheme"),
                optTrimmedString(appObject, "defaultAppTheme")
            ).firstOrNull { !it.isNullOrBlank() }?.trim()
            val pageOrientation = optTrimmedString(globalStyleObject, "pageOrientation")

            val missingFields = mutableListOf<String>()
            // The launch appId still becomes the config's appid, and resolvedAppId only drives the
            // mismatch warning below.
            val resolvedAppId = if (manifestId.isNotEmpty()) manifestId else appId
            if (manifestName.isEmpty()) {
                missingFields.add("name")
            }
            if (versionName.isEmpty()) {
                missingFields.add("version.name")
            }
            if (versionCode.isEmpty()) {
                missingFields.add("version.code")
            }
            if (uniCompilerVersion.isEmpty()) {
                missingFields.add("uni-app-x.compilerVersion")
            }

            // All missing fields are reported together in one log line before the manifest is
            // rejected.
            if (missingFields.isNotEmpty()) {
                UniLog.e("AppConfigFactory", "manifest missing required fields for appId=$appId from $source: ${missingFields.joinToString()}")
                return null
            }

            if (resolvedAppId != appId) {
                UniLog.w("AppConfigFactory", "manifest id mismatch, launch appId=$appId manifestId=$resolvedAppId source=$source")
            }

            val config = ManifestAppConfig(
                name = manifestName,
                appid = appId,
                versionName = versionName,
                versionCode = versionCode,
                uniCompilerVersion = uniCompilerVersion,
                compilerRuleVersion = CompilerRuleVersionChecker.readVersion(compilerObject)
            )

            // The splash screen, theme and orientation override the AppConfig defaults only when
            // the manifest provides them.
            if (defaultSplashScreenObject != null) {
                config.splashScreen = toMap(defaultSplashScreenObject)
            }
            defaultAppTheme?.let { config.defaultAppTheme = it }
            pageOrientation?.let { config.pageOrientation = it }
            // Every manifest-built config enables dynamic rendering, whatever the manifest says.
            config.dynamicRender = true

            config
        } catch (e: Exception) {
            UniLog.e("AppConfigFactory", "parse manifest failed for appId=$appId from $source", e)
            null
        }
    }

    /**
     * Returns null for a null object, a missing key or a value that is empty after trimming, so
     * callers can use let to keep defaults.
     */
    private fun optTrimmedString(jsonObject: JSONObject?, key: String): String? {
        val value = jsonObject?.optString(key)?.trim().orEmpty()
        if (value.isEmpty()) {
            return null
        }
        return value
    }

    /**
     * Keys keep the JSON iteration order through the linked map, and entries whose value converts
     * to null, such as JSON null, are dropped.
     */
    private fun toMap(jsonObject: JSONObject): Map<String, Any> {
        val result = linkedMapOf<String, Any>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = toPlainValue(jsonObject.opt(key)) ?: continue
            result[key] = value
        }
        return Map(result)
    }

    /**
     * Recursively turns objects into Map and arrays into ArrayList and returns other values as
     * they are. Null array elements are kept, unlike null object entries, so array positions stay
     * intact.
     */
    private fun toPlainValue(value: Any?): Any? {
        if (value == null || value == JSONObject.NULL) return null
        if (value is JSONObject) return toMap(value)
        if (value is JSONArray) {
            val result = ArrayList<Any?>(value.length())
            for (i in 0 until value.length()) {
                result.add(toPlainValue(value.opt(i)))
            }
            return result
        }
        return value
    }
}
