/*
 * Validates per-app update resource directories, records the newest valid one as a JSON string in
 * SharedPreferences, and resolves which resource set the runtime should load. setAppPath checks a
 * candidate www directory through resolveUpdateResource, compares its version with the stored
 * record, and writes only when the candidate is newer. resolveRuntimeResource reloads that record,
 * checks it again against the disk, and returns a snapshot unless it is older than the base
 * version. Both take updateLock so that reading, comparing and writing a record are not
 * interleaved between calls made through this object. getAppRootPath creates the per-app directory
 * that every accepted path must sit under.
 */
package io.dcloud.uniappxv.runtime

import android.content.Context
import android.content.SharedPreferences
import io.dcloud.uniappxv.APKConfig
import io.dcloud.uniappxv.utils.UniLog
import java.io.File
import java.io.IOException
import org.json.JSONObject

object UniAppResourceUpdateManager {
    const val UPDATE_PREFERENCES_NAME = "uni_app_resource_updates"
    /**
     * Held by setAppPath and resolveRuntimeResource so a record cannot change between being loaded
     * and being compared.
     */
    private val updateLock = Any()
    /**
     * Each of these must be a readable regular file directly inside the www directory;
     * manifest.json is also parsed.
     */
    private val requiredFileNames = arrayOf(
        "manifest.json",
        "app-config.js",
        "app-service.js",
    )

    internal data class UpdateResource(
        val appId: String,
        val versionName: String,
        val wwwDirectory: File,
    )

    internal data class RuntimeResourceSnapshot(
        val rootDirectory: File,
        val wwwDirectory: File,
        val manifestFile: File,
        val versionName: String,
    )

    /**
     * Returns the canonical path of <parent of filesDir>/apps/<appId>, creating directories as
     * needed. A null appId uses APKConfig.DEFAULT_APPID. Any failure returns "" (unsafe id, a file
     * in the way, failed mkdirs, a redirected entry, IOException, SecurityException), and callers
     * test isEmpty.
     */
    fun getAppRootPath(
        context: Context,
        appId: String? = null,
    ): String {
        val resolvedAppId = appId ?: APKConfig.DEFAULT_APPID
        if (!resolvedAppId.isSafePathSegment()) {
            return ""
        }

        return try {
            File(context.filesDir.parentFile ?: context.filesDir, "apps").run {
                when {
                    exists() && !isDirectory -> return ""
                    !exists() && (!mkdirs() || !isDirectory) -> return ""
                }
                canonicalFile
            }.let { appsCanonicalDirectory ->
                File(appsCanonicalDirectory, resolvedAppId).run {
                    // An existing entry whose canonical path differs from its absolute path, such
                    // as a symbolic link, resolves outside apps and is rejected.
                    if (exists() && canonicalFile != absoluteFile) {
                        return ""
                    }
                    when {
                        exists() && !isDirectory -> return ""
                        !exists() && (!mkdirs() || !isDirectory) -> return ""
                    }
                    canonicalFile.also { appDirectory ->
                        if (appDirectory.parentFile != appsCanonicalDirectory) {
                            return ""
                        }
                    }
                }.path
            }
        } catch (_: IOException) {
            ""
        } catch (_: SecurityException) {
            ""
        }
    }

    /**
     * Returns null when the inputs are invalid, there is no valid record, the record is older than
     * baseVersionName, or anything throws. For example, a record of 1.2.0 against a base of 1.10
     * is stale, while an equal version is kept.
     */
    internal fun resolveRuntimeResource(
        context: Context,
        appId: String,
        baseVersionName: String,
    ): RuntimeResourceSnapshot? {
        if (!appId.isSafePathSegment() || !baseVersionName.isNumericVersion()) {
            return null
        }

        return synchronized(updateLock) {
            try {
                val preferences = context.getSharedPreferences(
                    UPDATE_PREFERENCES_NAME,
                    Context.MODE_PRIVATE,
                )
                loadUpdateRecord(
                    context = context,
                    preferences = preferences,
                    appId = appId,
                )?.let { update ->
                    when {
                        // The snapshot root is the parent of www: the version directory, or the
                        // app root in debug builds.
                        update.versionName.compareVersions(baseVersionName) < 0 -> {
                            UniLog.w(
                                "UniAppResourceUpdateManager",
                                "ignore stale update for appId=$appId, updateVersion=${update.versionName}, baseVersion=$baseVersionName",
                            )
                            null
                        }

                        else -> update.wwwDirectory.parentFile?.let { rootDirectory ->
                            RuntimeResourceSnapshot(
                                rootDirectory = rootDirectory,
                                wwwDirectory = update.wwwDirectory,
                                manifestFile = File(update.wwwDirectory, "manifest.json").canonicalFile,
                                versionName = update.versionName,
                            )
                        }
                    }
                }
            } catch (exception: Exception) {
                UniLog.w(
                    "UniAppResourceUpdateManager",
                    "resolve update resource failed for appId=$appId",
                    exception,
                )
                null
            }
        }
    }

    /**
     * Returns 0 when the record is stored and also when the candidate is not newer than the stored
     * one, in which case nothing is written. Returns -1 for invalid input, failed validation, a
     * failed commit or any exception. Version and path are trimmed first.
     */
    fun setAppPath(
        context: Context,
        appId: String,
        versionName: String,
        path: String,
    ): Int {
        if (!appId.isSafePathSegment()) {
            return -1
        }
        val normalizedVersion = versionName.trim()
        val normalizedPath = path.trim()
        if (!normalizedVersion.isNumericVersion() || normalizedPath.isEmpty()) {
            return -1
        }

        return synchronized(updateLock) {
            try {
                val update = resolveUpdateResource(
                    context = context,
                    appId = appId,
                    versionName = normalizedVersion,
                    path = normalizedPath,
                ) ?: return@synchronized -1
                val preferences = context.getSharedPreferences(
                    UPDATE_PREFERENCES_NAME,
                    Context.MODE_PRIVATE,
                )
                val currentUpdate = loadUpdateRecord(
                    context = context,
                    preferences = preferences,
                    appId = appId,
                )
                // For example, if 2.0 is stored, offering 2.0 or 1.9 returns 0 without writing.
                if (currentUpdate != null && update.versionName.compareVersions(currentUpdate.versionName) <= 0) {
                    return@synchronized 0
                }
                val record = JSONObject()
                    .put("appId", update.appId)
                    .put("path", update.wwwDirectory.path)
                    .put("versionName", update.versionName)
                // The record is keyed by appId. commit writes synchronously, and a false result is
                // reported as -1.
                if (preferences.edit().putString(appId, record.toString()).commit()) 0 else -1
            } catch (_: Exception) {
                -1
            }
        }
    }

    private fun resolveUpdateResource(
        context: Context,
        appId: String,
        versionName: String,
        path: String,
    ): UpdateResource? {
        val inputDirectory = File(path)
        if (!inputDirectory.isAbsolute) {
            return null
        }

        val appRoot = getAppRootPath(
            context = context,
            appId = appId,
        )
        if (appRoot.isEmpty()) {
            return null
        }
        val appRootDirectory = File(appRoot).canonicalFile
        val wwwDirectory = inputDirectory.canonicalFile
        if (!wwwDirectory.isDirectory || wwwDirectory.name != "www") {
            return null
        }
        val versionDirectory = wwwDirectory.parentFile ?: return null
        val isAllowedRoot =
            (APKConfig.DEBUG && versionDirectory == appRootDirectory) ||
                (versionDirectory.name.isSafePathSegment() && versionDirectory.parentFile == appRootDirectory)
        if (!isAllowedRoot) {
            return null
        }

        // Comparing each canonical parent with wwwDirectory rejects a required file that is a link
        // resolving elsewhere.
        val requiredFiles = requiredFileNames.associateWith { fileName ->
            File(wwwDirectory, fileName).canonicalFile.also { file ->
                if (file.parentFile != wwwDirectory || !file.isFile || !file.canRead()) {
                    return null
                }
            }
        }

        // Read and parse errors throw here instead of returning null; both callers run this inside
        // a catch-all.
        val manifestJson = JSONObject(requiredFiles.getValue("manifest.json").readText())
        val versionJson = manifestJson.optJSONObject("version")
        val compilerJson = manifestJson.optJSONObject("uni-app-x")
        // version.name must equal versionName exactly as a string, so a manifest saying 1.00 fails
        // against a record of 1.0.
        if (
            manifestJson.optTrimmedString("id") != appId ||
            versionJson.optTrimmedString("name") != versionName ||
            versionJson.optTrimmedString("code") == null ||
            compilerJson.optTrimmedString("compilerVersion") == null
        ) {
            return null
        }

        return UpdateResource(
            appId = appId,
            versionName = versionName,
            wwwDirectory = wwwDirectory,
        )
    }

    /**
     * Reads the record stored under appId and validates it again against the disk, so a record
     * whose files were moved or changed yields null. A non-string preference value or malformed
     * JSON also yields null.
     */
    private fun loadUpdateRecord(
        context: Context,
        preferences: SharedPreferences,
        appId: String,
    ): UpdateResource? {
        val raw = try {
            preferences.getString(appId, null)
        } catch (_: ClassCastException) {
            null
        } ?: return null
        val record = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return null
        }
        val recordAppId = record.optTrimmedString("appId")
        if (recordAppId != appId) {
            UniLog.w(
                "UniAppResourceUpdateManager",
                "update record appId mismatch, targetAppId=$appId, recordAppId=$recordAppId",
            )
            return null
        }
        val recordVersionName = record.optTrimmedString("versionName") ?: return null
        val wwwDirectoryPath = record.optTrimmedString("path") ?: return null
        if (!recordVersionName.isNumericVersion()) {
            return null
        }
        val result = resolveUpdateResource(
            context = context,
            appId = appId,
            versionName = recordVersionName,
            path = wwwDirectoryPath,
        )
        if (result == null) {
            UniLog.w(
                "UniAppResourceUpdateManager",
                "invalid update record, targetAppId=$appId, recordAppId=$recordAppId",
            )
        }
        return result
    }

    /**
     * Requires dot-separated decimal digits with no empty segment: 1.02.3 passes, while "", 1..2
     * and 1.2-beta fail.
     */
    private fun String.isNumericVersion(): Boolean =
        isNotEmpty() &&
            split('.').all { segment ->
                segment.isNotEmpty() && segment.all { it in '0'..'9' }
            }

    /**
     * Strips leading zeros, treats missing segments as 0, and compares each segment first by
     * length and then lexicographically. This orders numbers of any length without parsing, so
     * 1.10 is greater than 1.9 and 1.0 equals 1. Both strings are expected to pass
     * isNumericVersion.
     */
    private fun String.compareVersions(other: String): Int {
        val leftSegments = split('.').map { it.trimStart('0').ifEmpty { "0" } }
        val rightSegments = other.split('.').map { it.trimStart('0').ifEmpty { "0" } }
        for (index in 0 until maxOf(leftSegments.size, rightSegments.size)) {
            val left = leftSegments.getOrElse(index) { "0" }
            val right = rightSegments.getOrElse(index) { "0" }
            val lengthComparison = left.length.compareTo(right.length)
            if (lengthComparison != 0) {
                return lengthComparison
            }
            val comparison = left.compareTo(right)
            if (comparison != 0) {
                return comparison
            }
        }
        return 0
    }

    /**
     * Accepts only text usable as a single directory name: not blank, not . or .., and free of
     * slashes, backslashes, NUL and control characters.
     */
    private fun String.isSafePathSegment(): Boolean =
        isNotBlank() && this != "." && this != ".." && none { character ->
            character == '/' || character == '\\' || character == '\u0000' || character.isISOControl()
        }

    /**
     * Returns null for a null object, a missing key, a JSON null, or a blank value after trimming.
     * Non-string values are stringified, so 100 becomes "100".
     */
    private fun JSONObject?.optTrimmedString(key: String): String? =
        if (this == null || !has(key) || isNull(key)) {
            null
        } else {
            optString(key).trim().takeIf { it.isNotEmpty() }
        }
}
