/*
 * Installs a wgt package inside a worker, driven by a single start message: the package is
 * zstd-decompressed into a per-transaction staging directory, unzipped, and checked (manifest, app
 * id, compiler rule version, version order). It is then published in one of two ways. Normally it
 * is moved under rootPath as a freshly hashed resource directory. In sync-debug mode it replaces
 * rootPath/www after merging in old uni_modules config.json and .dex files, with rollback. Fields
 * filled by start carry the transaction state through the chain start → validateAndInstall →
 * validateRuntimeAndInstall. lastFileSystemErrorMessage carries the latest file-system error into
 * failure causes. Every path ends in at most one terminal-success or terminal-failure message.
 */
package uts.sdk.modules.DCloudUniInstallWgt

import io.dcloud.uniapp.extapi.__zstdDecompressFile
import io.dcloud.uniapp.extapi.getFileSystemManager
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseInt
import io.dcloud.uts.replace
import io.dcloud.uts.split
import io.dcloud.uts.substring
import io.dcloud.uts.toString
import io.dcloud.uts.worker.WorkerTaskImpl

import java.security.MessageDigest
import java.util.UUID

import uts.sdk.modules.DCloudUniFileSystemManager.UnzipSyncOptions
import uts.sdk.modules.DCloudUniZstdDecompress.DecompressFileResult

/**
 * Holds all transaction state in mutable fields, so one instance serves one install; onMessage
 * refuses a second start once transactionId is non-zero.
 */
internal class InstallWgtWorker : WorkerTaskImpl() {
    /**
     * Set by the first terminal message; later terminalSuccess or terminalFailure calls become
     * no-ops, so the host sees at most one result.
     */
    private var finished: Boolean = false
    private var ignoreVersion: Boolean = false
    private var isSyncDebug: Boolean = false
    /**
     * Zero means no start has been accepted yet; onMessage relies on this to detect a duplicate
     * start.
     */
    private var transactionId: Number = 0
    private var zipFilePath: String = ""
    /**
     * Initially the planned zstd output path, then replaced by the outputPath the decompressor
     * reports.
     */
    private var decompressedZipPath: String = ""
    /**
     * The whole directory is deleted at the start of each transaction, so it must only hold
     * worker-owned staging data.
     */
    private var stagingRoot: String = ""
    private var runtimeAppId: String = ""
    private var runtimeAppVersion: String = ""
    private var runtimeCompilerRuleVersion: Number = 0
    private var rootPath: String = ""
    private var txnPath: String = ""
    private var unzipPath: String = ""
    /**
     * The directory that actually holds manifest.json, which may be unzipPath itself or any nested
     * subdirectory of it.
     */
    private var unzippedResourcePath: String = ""
    private var appId: String = ""
    private var versionName: String = ""
    private var versionCode: String = ""
    private var compilerRuleVersion: Number = 0
    /**
     * Scratch error text shared by the file-system helpers: each helper clears it on entry and
     * sets it on failure, so it must be read (for example via fileSystemFailureCause) before the
     * next helper call overwrites it.
     */
    private var lastFileSystemErrorMessage: String = ""

    /**
     * Validates the envelope before any file-system work; txnPath is still empty at this point, so
     * failInvalidMessage sends a plain failure without deleting anything.
     */
    override fun onMessage(message: Any) {
        if (message !is UTSJSONObject) {
            failInvalidMessage("Worker start message must be a UTSJSONObject")
            return
        }
        val payload = message
        val type = payload.getString("type")
        val number = payload.getNumber("transactionId")
        if (type == null || number == null) {
            failInvalidMessage("Worker start message type or transactionId is missing")
            return
        }
        // The transactionId must be a positive whole number: 7 passes, while 0, -3 and 7.5 are
        // rejected.
        if (!isInteger(number) || number <= 0) {
            failInvalidMessage("Worker start message transactionId is invalid")
            return
        }
        if (type != "start") {
            failInvalidMessage("Worker start message type is invalid")
            return
        }
        // A non-zero transactionId means an earlier start already passed field validation.
        if (!transactionId.numberEquals(0)) {
            failInvalidMessage("Worker received a duplicate start message")
            return
        }
        start(payload, number)
    }

    /**
     * Reads every field first and assigns state only if all are present. It then derives the
     * transaction paths and runs the pipeline: clear the staging root, create the transaction
     * directory, copy the input if needed, decompress, unzip, then validate. Each failure after
     * the transaction directory exists goes through cleanupAndFail, so the directory is removed.
     */
    private fun start(payload: UTSJSONObject, messageTransactionId: Number) {
        val zipFilePathValue = payload.getString("zipFilePath")
        val stagingRootValue = payload.getString("stagingRoot")
        val ignoreVersionValue = payload.getBoolean("ignoreVersion")
        val isSyncDebugValue = payload.getBoolean("isSyncDebug")
        val runtimeAppIdValue = payload.getString("runtimeAppId")
        val runtimeAppVersionValue = payload.getString("runtimeAppVersion")
        val runtimeCompilerRuleVersionValue = payload.getNumber("runtimeCompilerRuleVersion")
        val rootPathValue = payload.getString("rootPath")
        // Path fields must be non-empty, but runtimeAppId and runtimeAppVersion are only checked
        // for null, so empty strings pass here; an empty runtimeAppVersion later fails
        // isVersionName unless ignoreVersion is set.
        if (zipFilePathValue.isNullOrEmpty() || stagingRootValue.isNullOrEmpty() || ignoreVersionValue == null || isSyncDebugValue == null
                || runtimeAppIdValue == null || runtimeAppVersionValue == null || runtimeCompilerRuleVersionValue == null || rootPathValue.isNullOrEmpty()) {
            failInvalidMessage("Worker start message contains invalid fields")
            return
        }

        transactionId = messageTransactionId
        zipFilePath = zipFilePathValue
        stagingRoot = stagingRootValue
        ignoreVersion = ignoreVersionValue
        isSyncDebug = isSyncDebugValue
        runtimeAppId = runtimeAppIdValue
        runtimeAppVersion = runtimeAppVersionValue
        runtimeCompilerRuleVersion = runtimeCompilerRuleVersionValue
        rootPath = rootPathValue
        // For example, stagingRoot "/data/stage" with transactionId 12 gives txnPath
        // "/data/stage/txn-12", unzipPath "/data/stage/txn-12/unzip" and decompressedZipPath
        // "/data/stage/txn-12/payload.zip".
        txnPath = "${stagingRoot}/txn-${transactionId.toString(10)}"
        unzipPath = "${txnPath}/unzip"
        decompressedZipPath = "${txnPath}/payload.zip"

        // 使用 java.io.File 判断输入是否为普通文件，避免读取内容。
        // 不是普通文件时，后续会把输入复制为事务目录中的普通文件。
        val inputFileIsFile = isFile(zipFilePath)

        // Deletes the entire staging root, so leftovers of any earlier transaction disappear
        // before this one's directory is created.
        if (!removeDirectoryIfPresent(stagingRoot)) {
            terminalFailure(103602, "installWgt:fail unable to remove the previous staging directory", fileSystemFailureCause(stagingRoot))
            return
        }
        if (!ensureDirectory(txnPath)) {
            terminalFailure(103602, "installWgt:fail unable to create the staging transaction directory", fileSystemFailureCause(txnPath))
            return
        }

        // Must come after txnPath exists, because the copy is written to txnPath/input.wgt and
        // zipFilePath is redirected there.
        if (!inputFileIsFile && !materializeAndroidInputFile()) {
            cleanupAndFail(1030601, "") // unable to copy the input file
            return
        }

        if (!ensureDirectory(unzipPath)) {
            cleanupAndFail(103602, "installWgt:fail unable to create the staging unzip directory", fileSystemFailureCause(unzipPath))
            return
        }
        // The input is zstd-decompressed into a zip first; only that decompressed zip is passed to
        // unzipSync.
        val decompressResult = decompressWgt()
        if (!decompressResult.success) {
            cleanupAndFail(103606, decompressResult.errMsg) // decompress fail
            return
        }
        decompressedZipPath = decompressResult.outputPath

        val unzipOptions = UnzipSyncOptions(decompressedZipPath, unzipPath)
        val unzipSucceeded = getFileSystemManager().unzipSync(unzipOptions)
        if (!unzipSucceeded) {
            cleanupAndFail(103607, "") // unzip fail
            return
        }
        validateAndInstall()
    }

    /**
     * Locates manifest.json anywhere under the unzip tree and requires non-empty app-config.js and
     * app-service.js beside it. It also reads id, version and uni-app-x from the manifest. State
     * fields are assigned only after every check passes.
     */
    private fun validateAndInstall() {
        val resourcePath = getUnzippedResourcePath()
        if (resourcePath == null) {
            cleanupAndFail(103608, "") // invalid wgt file: manifest missing
            return
        }

        val manifestText = readUtf8File("$resourcePath/manifest.json")
        if (manifestText == null) {
            cleanupAndFail(103608, "") // invalid wgt file: manifest missing
            return
        }
        // A manifest that is readable but not a JSON object yields a distinct code (103613) from a
        // missing one (103608).
        val manifest = JSON.parseObject(manifestText)
        if (manifest == null) {
            cleanupAndFail(103613, "") // manifest parse fail
            return
        }

        if (!requireFile("$resourcePath/app-config.js") || !requireFile("$resourcePath/app-service.js")) {
            cleanupAndFail(103609, "") // invalid wgt file: app-config or app-service missing
            return
        }

        val wgtAppId = manifest.getString("id")
        val version = manifest.getJSON("version")
        val uniAppX = manifest.getJSON("uni-app-x")
        if (wgtAppId == null || version == null || uniAppX == null) {
            cleanupAndFail(103610, "") // invalid wgt file: manifest missing id or version
            return
        }
        val wgtVersionName = version.getString("name")
        val wgtVersionCode = normalizeVersionCode(version)
        val wgtCompilerRuleVersion = normalizeCompilerRuleVersion(uniAppX)
        if (wgtCompilerRuleVersion == null) {
            cleanupAndFail(103618, "") // invalid manifest.uni-app-x.compilerRuleVersion
            return
        }
        // The version name must be dotted digits such as "1.2.3", and the version code all digits
        // such as "100"; the app id must pass isSafeAppId.
        if (wgtVersionName == null || wgtVersionCode == null || !isSafeAppId(wgtAppId) || !isVersionName(wgtVersionName) || !isVersionCode(wgtVersionCode)) {
            cleanupAndFail(103610, "") // invalid wgt file: invalid id or version
            return
        }

        appId = wgtAppId
        versionName = wgtVersionName
        versionCode = wgtVersionCode
        compilerRuleVersion = wgtCompilerRuleVersion
        unzippedResourcePath = resourcePath
        validateRuntimeAndInstall()
    }

    /**
     * Compares the package against the running app. Both the app id and the compiler rule version
     * must match exactly. The version name must be strictly higher unless ignoreVersion is set;
     * for example, wgt "1.0.1" against runtime "1.0.1" fails with 103611. After that the resource
     * is published by the sync-debug or the normal path.
     */
    private fun validateRuntimeAndInstall() {
        if (appId != runtimeAppId) {
            cleanupAndFail(103614, "") // appid mismatch
            return
        }
        if (!compilerRuleVersion.numberEquals(runtimeCompilerRuleVersion)) {
            cleanupAndFail(103619, "") // compiler rule version mismatch
            return
        }
        if (!ignoreVersion && (!isVersionName(runtimeAppVersion) || isVersionNotHigher(versionName, runtimeAppVersion))) {
            cleanupAndFail(103611, "") // native high version
            return
        }
        if (!ensureDirectory(rootPath)) {
            cleanupAndFail(103604, "") // filesystem write failed
            return
        }

        // Sync-debug moves the resource to txnPath/www and hands over to
        // installAndroidSyncDebugResources, which then owns the terminal message.
        if (isSyncDebug) {
            val incomingWwwPath = "${txnPath}/www"
            // A rename counts only if the target is now a directory and the source directory is
            // gone.
            if (!renameResource(unzippedResourcePath, incomingWwwPath) || !isDirectory(incomingWwwPath) || isDirectory(unzippedResourcePath)) {
                cleanupAndFail(103604, "") // filesystem write failed
                return
            }
            // Drops whatever else the archive unpacked next to the manifest directory; if the
            // manifest sat at the unzip root, the directory was already moved and this removes
            // nothing.
            removeDirectoryIfPresent(unzipPath)
            installAndroidSyncDebugResources(incomingWwwPath)
            return
        }

        // The id is re-drawn until rootPath/<id> does not already exist, so publishing never lands
        // on an existing resource directory.
        val resourceId = createUnusedResourceId(rootPath)
        val resourcePath = "${txnPath}/${resourceId}"
        val incomingWwwPath = "${resourcePath}/www"
        if (!ensureDirectory(resourcePath)) {
            cleanupAndFail(103604, "") // filesystem write failed
            return
        }
        // The resource is first placed as txnPath/<id>/www, so the later publish is a single
        // rename of the whole <id> directory into rootPath.
        if (!renameResource(unzippedResourcePath, incomingWwwPath) || !isDirectory(incomingWwwPath) || isDirectory(unzippedResourcePath)) {
            cleanupAndFail(103604, "") // filesystem write failed
            return
        }
        removeDirectoryIfPresent(unzipPath)

        val publishedPath = "${rootPath}/${resourceId}"
        // After this rename, rootPath/<id>/www is the installed resource; the transaction
        // directory is removed only after this verification succeeds.
        if (!renameResource(resourcePath, publishedPath) || !isDirectory("${publishedPath}/www") || isDirectory(resourcePath)) {
            cleanupAndFail(103604, "") // filesystem write failed
            return
        }
        removeDirectoryIfPresent(txnPath)
        terminalSuccess("${publishedPath}/www")
    }

    /**
     * The message carries the installed www path plus appId, versionName and isSyncDebug taken
     * from the validated manifest and start message.
     */
    private fun terminalSuccess(resourcePath: String) {
        if (finished) {
            return
        }
        finished = true
        postMessage(
            _uO(
                "type" to "terminal-success",
                "transactionId" to transactionId,
                "appId" to appId,
                "versionName" to versionName,
                "resourcePath" to resourcePath,
                "isSyncDebug" to isSyncDebug
            ),
            null
        )
    }

    /**
     * Removes the transaction directory before reporting, so a failed install leaves no staging
     * data behind; it is a no-op if the directory was never created.
     */
    private fun cleanupAndFail(code: Number, message: String, cause: String = "") {
        removeDirectoryIfPresent(txnPath)
        terminalFailure(code, message, cause)
    }

    private fun terminalFailure(code: Number, message: String, cause: String = "") {
        if (finished) {
            return
        }
        finished = true
        postMessage(
            _uO(
                "type" to "terminal-failure",
                "transactionId" to transactionId,
                "code" to code,
                "message" to message,
                "cause" to cause
            ),
            null
        )
    }

    /**
     * Deletes the transaction directory only when txnPath has already been set by start; during
     * envelope validation it is empty, and only the failure is sent.
     */
    private fun failInvalidMessage(cause: String) {
        if (txnPath.length > 0) {
            cleanupAndFail(103612, "", cause) // invalid worker message
            return
        }
        terminalFailure(103612, "", cause) // invalid worker message
    }

    /**
     * Returns true at once if the directory exists; otherwise it creates it and re-checks with
     * isDirectory, because a non-throwing mkdirSync alone is not trusted as proof.
     */
    private fun ensureDirectory(path: String): Boolean {
        lastFileSystemErrorMessage = ""
        if (isDirectory(path)) {
            return true
        }
        return try {
            getFileSystemManager().mkdirSync(path, true)
            if (isDirectory(path)) {
                true
            } else {
                lastFileSystemErrorMessage = "directory was not created"
                false
            }
        } catch (e: Throwable) {
            // The same pattern recurs in every catch below: e.toString() (which includes the
            // exception class) is preferred over e.message, with a fixed fallback text when both
            // are empty.
            var message = e.message ?: ""
            val exceptionText = e.toString()
            if (exceptionText.length > 0) {
                message = exceptionText
            }
            if (message.length <= 0) {
                message = "unknown mkdirSync exception"
            }
            lastFileSystemErrorMessage = message
            false
        }
    }

    /**
     * A missing directory counts as success; after rmdirSync the directory must really be gone,
     * otherwise the call fails with an explanatory message.
     */
    private fun removeDirectoryIfPresent(path: String): Boolean {
        lastFileSystemErrorMessage = ""
        if (!isDirectory(path)) {
            return true
        }
        return try {
            getFileSystemManager().rmdirSync(path, true)
            if (!isDirectory(path)) {
                true
            } else {
                lastFileSystemErrorMessage = "directory still exists after removal"
                false
            }
        } catch (e: Throwable) {
            var message = e.message ?: ""
            val exceptionText = e.toString()
            if (exceptionText.length > 0) {
                message = exceptionText
            }
            if (message.length <= 0) {
                message = "unknown rmdirSync exception"
            }
            lastFileSystemErrorMessage = message
            false
        }
    }

    /**
     * Meant to be called right after a failed helper, since it reads the error text that helper
     * left in lastFileSystemErrorMessage; for example, "EACCES; path: /data/stage".
     */
    private fun fileSystemFailureCause(path: String): String {
        if (lastFileSystemErrorMessage.length > 0) {
            return "${lastFileSystemErrorMessage}; path: ${path}"
        }
        return "path: ${path}"
    }

    /**
     * A path counts as a directory when readdirSync on it succeeds; any thrown error, or a null
     * result, is treated as not a directory.
     */
    private fun isDirectory(path: String): Boolean {
        return readDirectory(path) != null
    }

    private fun isFile(path: String): Boolean {
        val file = java.io.File(path)
        if (file.isFile) {
            return true
        } else {
            return false
        }
    }

    // 把非普通文件的输入复制为事务目录中的普通文件，
    // 并只从该私有副本继续执行 WGT 安装流程。
    private fun materializeAndroidInputFile(): Boolean {
        // On success zipFilePath points to the private copy, so decompression never reads the
        // original source path again.
        lastFileSystemErrorMessage = ""
        val sourcePath = zipFilePath
        val materializedInputPath = "${txnPath}/input.wgt"
        try {
            getFileSystemManager().copyFileSync(sourcePath, materializedInputPath)
        } catch (e: Throwable) {
            var message = e.message ?: ""
            val exceptionText = e.toString()
            if (exceptionText.length > 0) {
                message = exceptionText
            }
            if (message.length <= 0) {
                message = "unknown copyFileSync exception"
            }
            lastFileSystemErrorMessage = message
            return false
        }
        // The copy must exist as a regular file; a copy call that did not throw is not enough.
        if (!isFile(materializedInputPath)) {
            lastFileSystemErrorMessage = "copyFileSync did not create a regular local input file"
            return false
        }
        zipFilePath = materializedInputPath
        return true
    }

    /**
     * Swallows every exception as null, which is what lets isDirectory and findManifestDirectory
     * treat unreadable paths as absent.
     */
    private fun readDirectory(path: String): UTSArray<String>? {
        return try {
            getFileSystemManager().readdirSync(path)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * A file exists for this check only if it reads as a UTF-8 string of at least one character;
     * an empty file fails.
     */
    private fun requireFile(path: String): Boolean {
        val content = readUtf8File(path)
        return content != null && content.length > 0
    }

    /**
     * Returns null both when reading throws and when readFileSync returns something other than a
     * string.
     */
    private fun readUtf8File(path: String): String? {
        return try {
            val content = getFileSystemManager().readFileSync(path, "utf-8")
            if (UTSAndroid.`typeof`(content) == "string") {
                content as String
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }
    }

    // Android sync-debug 把旧 www 的 uni_modules 中新包缺失的 config.json 或 .dex 复制到 staging/www，
    // 不覆盖新包中的同名文件；新包 .dex 通过单独列表设置只读；再以两次 rename 替换旧 www。
    private fun installAndroidSyncDebugResources(stagingWwwPath: String) {
        // The old www is moved to oldWwwBackupPath inside the transaction directory, so a
        // successful cleanup of txnPath also drops the backup.
        val rootWwwPath = "${rootPath}/www"
        val oldWwwBackupPath = "${txnPath}/old-www"
        val hadOldWww = isDirectory(rootWwwPath)
        val oldResourcePaths = UTSArray<String>()

        // Old .dex paths are collected into a throwaway array, because read-only permissions are
        // applied only to the incoming package.
        if (!collectAndroidSyncDebugResourcePaths(rootWwwPath, oldResourcePaths, UTSArray<String>())) {
            failAndroidSyncDebugPreparation("scan-old-resources", "${rootWwwPath}/uni_modules", lastFileSystemErrorMessage)
            return
        }

        val incomingResourcePaths = UTSArray<String>()
        val incomingDexPaths = UTSArray<String>()
        if (!collectAndroidSyncDebugResourcePaths(stagingWwwPath, incomingResourcePaths, incomingDexPaths)) {
            failAndroidSyncDebugPreparation("scan-incoming-resources", "${stagingWwwPath}/uni_modules", lastFileSystemErrorMessage)
            return
        }

        // Every incoming resource, plus each old resource copied over, must exist as a regular
        // file both in staging and again after activation.
        val resourcePathsToVerify = UTSArray<String>()
        for (relativePath in incomingResourcePaths) {
            resourcePathsToVerify.push(relativePath)
        }

        // DEX 权限只作用于新包自身路径；从旧 www 复制的文件在复制时保留原只读权限。
        if (!makeDexFilesReadOnly(stagingWwwPath, incomingDexPaths)) {
            failAndroidSyncDebugPreparation("prepare-incoming-dex-permissions", stagingWwwPath, lastFileSystemErrorMessage)
            return
        }

        for (relativePath in oldResourcePaths) {
            val sourcePath = "${rootWwwPath}/${relativePath}"
            val targetPath = "${stagingWwwPath}/${relativePath}"
            // A same-named regular file already shipped in the new package takes priority, so the
            // old file is skipped and is not re-added to the verification list.
            if (isRegularFile(targetPath)) {
                // 新包中已有同名文件时不覆盖。
                continue
            }
            val targetParentPath = parentPath(targetPath)
            if (!ensureAndroidDirectory(targetParentPath)) {
                failAndroidSyncDebugPreparation("merge-old-resource-parent", targetParentPath, "${fileSystemFailureCause(targetParentPath)}; source=${sourcePath}; target=${targetPath}")
                return
            }
            if (!copyFileAndVerify(sourcePath, targetPath)) {
                failAndroidSyncDebugPreparation("merge-old-resource-copy", targetPath, androidCopyFailureCause(sourcePath, targetPath))
                return
            }
            resourcePathsToVerify.push(relativePath)
        }
        resourcePathsToVerify.sort()

        if (!verifyResourceFiles(stagingWwwPath, resourcePathsToVerify)) {
            failAndroidSyncDebugPreparation("verify-prepared-resources", stagingWwwPath, fileSystemFailureCause(stagingWwwPath))
            return
        }

        // 先把旧 www 移到事务目录中备份。
        if (hadOldWww && !renameDirectoryAndVerify(rootWwwPath, oldWwwBackupPath)) {
            // Any failure from here on may have touched rootPath/www, so failures go through
            // rollback instead of the plain preparation failure.
            rollbackAndFailAndroidSyncDebug("backup-old-www", rootWwwPath, androidRenameFailureCause(rootWwwPath, oldWwwBackupPath), stagingWwwPath, rootWwwPath, oldWwwBackupPath, oldResourcePaths, hadOldWww)
            return
        }

        // 再把 staging www 移到最终位置。
        if (!renameDirectoryAndVerify(stagingWwwPath, rootWwwPath)) {
            // The argument list, including the cause, is built before rollback runs; this captures
            // the rename error before rollback overwrites lastFileSystemErrorMessage.
            rollbackAndFailAndroidSyncDebug("activate-new-www", rootWwwPath, androidRenameFailureCause(stagingWwwPath, rootWwwPath), stagingWwwPath, rootWwwPath, oldWwwBackupPath, oldResourcePaths, hadOldWww)
            return
        }

        if (!verifyResourceFiles(rootWwwPath, resourcePathsToVerify)) {
            rollbackAndFailAndroidSyncDebug("verify-installed-resources", rootWwwPath, fileSystemFailureCause(rootWwwPath), stagingWwwPath, rootWwwPath, oldWwwBackupPath, oldResourcePaths, hadOldWww)
            return
        }

        // Cleanup results are ignored here; the install has already been verified in place, so
        // success is reported either way.
        removeDirectoryIfPresent(oldWwwBackupPath)
        removeDirectoryIfPresent(txnPath)
        terminalSuccess(rootWwwPath)
    }

    // 只把 uni_modules 下的 config.json 和 .dex 计入 sync-debug 资源集合。
    private fun collectAndroidSyncDebugResourcePaths(wwwPath: String, resourcePaths: UTSArray<String>, dexPaths: UTSArray<String>): Boolean {
        // A missing uni_modules yields true with both lists left empty; a uni_modules that exists
        // but is not a directory is an error.
        val uniModulesPath = "${wwwPath}/uni_modules"
        val file = java.io.File(uniModulesPath)
        if (!file.exists()) {
            return true
        }
        if (!file.isDirectory) {
            lastFileSystemErrorMessage = "uni_modules is not a directory"
            return false
        }
        // Relative paths start at "uni_modules", giving entries such as
        // "uni_modules/foo/utssdk/config.json".
        if (!collectAndroidSyncDebugResourcePathsFromDirectory(uniModulesPath, "uni_modules", resourcePaths, dexPaths)) {
            return false
        }
        // Sorting here gives both lists a fixed order regardless of directory listing order.
        resourcePaths.sort()
        dexPaths.sort()
        return true
    }

    /**
     * Walks the tree depth-first in sorted entry order and records only files named config.json or
     * ending in .dex; each .dex is added to both lists. The first unreadable directory or bad
     * entry stops the walk with false.
     */
    private fun collectAndroidSyncDebugResourcePathsFromDirectory(path: String, relativePath: String, resourcePaths: UTSArray<String>, dexPaths: UTSArray<String>): Boolean {
        val entries = try {
            getFileSystemManager().readdirSync(path) ?: UTSArray<String>()
        } catch (e: Throwable) {
            var message = e.message ?: ""
            val exceptionText = e.toString()
            if (exceptionText.length > 0) {
                message = exceptionText
            }
            if (message.length <= 0) {
                message = "unknown readdirSync exception"
            }
            lastFileSystemErrorMessage = "unable to read Android sync-debug resource directory; exception=${message}; directory=${path}"
            return false
        }
        entries.sort()
        for (entry in entries) {
            // Names that are empty, "." or "..", or that contain "/", would produce wrong relative
            // paths, so the whole scan is rejected.
            if (entry.length == 0 || entry == "." || entry == ".." || entry.indexOf("/") >= 0) {
                lastFileSystemErrorMessage = "invalid directory entry while searching for Android sync-debug resources: ${entry}"
                return false
            }
            val entryPath = "${path}/${entry}"
            val entryRelativePath = "${relativePath}/${entry}"
            val file = java.io.File(entryPath)
            if (file.isDirectory) {
                if (!collectAndroidSyncDebugResourcePathsFromDirectory(entryPath, entryRelativePath, resourcePaths, dexPaths)) {
                    return false
                }
            } else {
                val isDexFile = entry.endsWith(".dex")
                if (isDexFile || entry == "config.json") {
                    // A matching name that is neither a directory nor a regular file, such as a
                    // special file, fails the scan instead of being skipped.
                    if (!file.isFile) {
                        lastFileSystemErrorMessage = "Android sync-debug resource path is not a regular file: ${entryPath}"
                        return false
                    }
                    resourcePaths.push(entryRelativePath)
                    if (isDexFile) {
                        dexPaths.push(entryRelativePath)
                    }
                }
            }
        }
        return true
    }

    private fun androidRenameFailureCause(sourcePath: String, targetPath: String): String {
        val message = if (lastFileSystemErrorMessage.length > 0) lastFileSystemErrorMessage else "rename failed without a filesystem error message"
        return "reason=${message}; source=${sourcePath}; target=${targetPath}"
    }

    private fun androidCopyFailureCause(sourcePath: String, targetPath: String): String {
        val message = if (lastFileSystemErrorMessage.length > 0) lastFileSystemErrorMessage else "copy failed without a filesystem error message"
        return "reason=${message}; source=${sourcePath}; target=${targetPath}"
    }

    /**
     * Restores rootPath/www from whatever state a failed swap left behind. With a backup present,
     * the active www is moved back to the staging path, which requires that path to be free, and
     * the backup is then renamed into place. If an old www existed but no backup was made, it must
     * still be in place. If no old www existed, any new www is moved out to staging. Finally every
     * old resource path must exist again; with no old www that list is empty.
     */
    private fun rollbackAndroidSyncDebugResources(stagingWwwPath: String, finalWwwPath: String, oldWwwBackupPath: String, oldResourcePaths: UTSArray<String>, hadOldWww: Boolean): Boolean {
        val hasOldWwwBackup = isDirectory(oldWwwBackupPath)
        val hasFinalWww = isDirectory(finalWwwPath)
        val hasStagingWww = isDirectory(stagingWwwPath)

        if (hasOldWwwBackup) {
            if (hasFinalWww) {
                if (hasStagingWww) {
                    lastFileSystemErrorMessage = "rollback cannot move final www aside because staging www already exists"
                    return false
                }
                if (!renameDirectoryAndVerify(finalWwwPath, stagingWwwPath)) {
                    return false
                }
            } else if (!hasStagingWww || pathExists(finalWwwPath)) {
                lastFileSystemErrorMessage = "rollback directory state is inconsistent before restoring old www"
                return false
            }
            if (!renameDirectoryAndVerify(oldWwwBackupPath, finalWwwPath)) {
                return false
            }
        } else if (hadOldWww) {
            if (!hasFinalWww) {
                lastFileSystemErrorMessage = "old www backup is absent and final www is not a directory"
                return false
            }
        } else {
            if (hasFinalWww) {
                if (hasStagingWww) {
                    lastFileSystemErrorMessage = "rollback staging conflict when no old www existed"
                    return false
                }
                if (!renameDirectoryAndVerify(finalWwwPath, stagingWwwPath)) {
                    return false
                }
            } else if (pathExists(finalWwwPath)) {
                lastFileSystemErrorMessage = "final www exists but is not a directory during rollback"
                return false
            }
        }

        for (relativePath in oldResourcePaths) {
            if (!isRegularFile("${finalWwwPath}/${relativePath}")) {
                lastFileSystemErrorMessage = "rollback verification found a missing old resource: ${relativePath}"
                return false
            }
        }
        return true
    }

    // 把新包中的 DEX 文件设为只读。
    private fun makeDexFilesReadOnly(wwwPath: String, relativePaths: UTSArray<String>): Boolean {
        // Clears the write permission only where the file is writable, then checks that it really
        // became read-only; the first failure stops the loop.
        lastFileSystemErrorMessage = ""
        for (relativePath in relativePaths) {
            val dexPath = "${wwwPath}/${relativePath}"
            val file = java.io.File(dexPath)
            if (!file.isFile) {
                lastFileSystemErrorMessage = "DEX does not exist or is not a regular file: ${dexPath}"
                return false
            }
            if (file.canWrite()) {
                if (!file.setReadOnly() || file.canWrite()) {
                    lastFileSystemErrorMessage = "unable to make DEX read-only: ${dexPath}"
                    return false
                }
            }
        }
        return true
    }

    /**
     * Stops at the first missing file and names it in lastFileSystemErrorMessage, which the
     * callers then pass to fileSystemFailureCause.
     */
    private fun verifyResourceFiles(wwwPath: String, relativePaths: UTSArray<String>): Boolean {
        lastFileSystemErrorMessage = ""
        for (relativePath in relativePaths) {
            if (!isRegularFile("${wwwPath}/${relativePath}")) {
                lastFileSystemErrorMessage = "expected Android sync-debug resource is missing: ${relativePath}"
                return false
            }
        }
        return true
    }

    // 不使用 copyFileSync；在 Android 资源准备期间用 Java API 复制文件，并保留原只读权限。
    private fun copyFileAndVerify(sourcePath: String, targetPath: String): Boolean {
        // Refuses to overwrite: the target must not exist at all. After copying, both files must
        // be regular with equal lengths, and a read-only source gives a read-only target.
        lastFileSystemErrorMessage = ""
        if (!isRegularFile(sourcePath)) {
            lastFileSystemErrorMessage = "copy source does not exist or is not a regular file; source=${sourcePath}"
            return false
        }
        if (pathExists(targetPath)) {
            lastFileSystemErrorMessage = "target path already exists before file copy; target=${targetPath}"
            return false
        }
        val sourceFile = java.io.File(sourcePath)
        val targetFile = java.io.File(targetPath)
        // Captured before copying so the read-only state can be reproduced on the target
        // afterwards.
        val sourceWasWritable = sourceFile.canWrite()
        try {
            val copiedFile = sourceFile.copyTo(targetFile)
            if (!copiedFile.isFile) {
                lastFileSystemErrorMessage = "java.io.File copyTo did not create a regular target file"
                return false
            }
        } catch (e: Throwable) {
            var message = e.message ?: ""
            val exceptionText = e.toString()
            if (exceptionText.length > 0) {
                message = exceptionText
            }
            if (message.length <= 0) {
                message = "unknown java.io.File copyTo exception"
            }
            lastFileSystemErrorMessage = message
            return false
        }
        if (!targetFile.isFile || !sourceFile.isFile || targetFile.length() != sourceFile.length()) {
            lastFileSystemErrorMessage = "file copy verification failed; source=${sourcePath}; target=${targetPath}"
            return false
        }
        if (!sourceWasWritable && targetFile.canWrite()) {
            if (!targetFile.setReadOnly() || targetFile.canWrite()) {
                lastFileSystemErrorMessage = "unable to preserve read-only file permission; source=${sourcePath}; target=${targetPath}"
                return false
            }
        }
        return true
    }

    /**
     * An existing directory is accepted, while an existing non-directory is an error. A false
     * result from mkdirs is tolerated when the directory exists afterwards, for example if it
     * appeared in the meantime.
     */
    private fun ensureAndroidDirectory(path: String): Boolean {
        lastFileSystemErrorMessage = ""
        val directoryFile = java.io.File(path)
        if (directoryFile.exists()) {
            if (directoryFile.isDirectory) {
                return true
            }
            lastFileSystemErrorMessage = "native directory target exists but is not a directory: ${path}"
            return false
        }
        try {
            if (!directoryFile.mkdirs() && !directoryFile.isDirectory) {
                lastFileSystemErrorMessage = "java.io.File.mkdirs returned false"
                return false
            }
            return true
        } catch (e: Throwable) {
            var message = e.message ?: ""
            val exceptionText = e.toString()
            if (exceptionText.length > 0) {
                message = exceptionText
            }
            if (message.length <= 0) {
                message = "unknown java.io.File.mkdirs exception"
            }
            lastFileSystemErrorMessage = message
            return false
        }
    }

    /**
     * Both preconditions are checked: the source must be a directory and the target path must be
     * free. After renameTo, the target must be a directory and the source path must be gone.
     */
    private fun renameDirectoryAndVerify(sourcePath: String, targetPath: String): Boolean {
        lastFileSystemErrorMessage = ""
        if (!isDirectory(sourcePath)) {
            lastFileSystemErrorMessage = "source directory does not exist; source=${sourcePath}"
            return false
        }
        if (pathExists(targetPath)) {
            lastFileSystemErrorMessage = "target path already exists before directory rename; target=${targetPath}"
            return false
        }
        try {
            if (!java.io.File(sourcePath).renameTo(java.io.File(targetPath))) {
                lastFileSystemErrorMessage = "java.io.File.renameTo returned false"
                return false
            }
        } catch (e: Throwable) {
            var message = e.message ?: ""
            val exceptionText = e.toString()
            if (exceptionText.length > 0) {
                message = exceptionText
            }
            if (message.length <= 0) {
                message = "unknown java.io.File.renameTo exception"
            }
            lastFileSystemErrorMessage = message
            return false
        }
        if (!isDirectory(targetPath) || pathExists(sourcePath)) {
            lastFileSystemErrorMessage = "directory rename verification failed; source=${sourcePath}; target=${targetPath}"
            return false
        }
        return true
    }

    private fun isRegularFile(path: String): Boolean {
        val file = java.io.File(path)
        if (file.isFile) {
            return true
        } else {
            return false
        }
    }

    private fun pathExists(path: String): Boolean {
        val file = java.io.File(path)
        if (file.exists()) {
            return true
        } else {
            return false
        }
    }

    /**
     * Cuts at the last "/": "/a/b/c.dex" gives "/a/b". With no "/" past index 0, as in "/a" or
     * "a", the path is returned unchanged.
     */
    private fun parentPath(path: String): String {
        val separatorIndex = path.lastIndexOf("/")
        if (separatorIndex > 0) {
            return path.substring(0, separatorIndex)
        }
        return path
    }

    /**
     * Used only before rootPath/www is touched, hence "rollback: not-required"; the cause falls
     * back to the path when empty.
     */
    private fun failAndroidSyncDebugPreparation(phase: String, path: String, cause: String) {
        val detailedCause = if (cause.length > 0) cause else "path: ${path}"
        val message = "installWgt:fail Android sync-debug resource preparation failed; phase: ${phase}; ${detailedCause}; rollback: not-required"
        cleanupAndFail(103604, message)
    }

    private fun rollbackAndFailAndroidSyncDebug(phase: String, path: String, cause: String, stagingWwwPath: String, finalWwwPath: String, oldWwwBackupPath: String, oldResourcePaths: UTSArray<String>, hadOldWww: Boolean) {
        val rollbackSucceeded = rollbackAndroidSyncDebugResources(stagingWwwPath, finalWwwPath, oldWwwBackupPath, oldResourcePaths, hadOldWww)
        // 回滚失败时保留事务目录。
        failAndroidSyncDebugPlacement(phase, path, cause, rollbackSucceeded, rollbackSucceeded)
    }

    /**
     * When cleanupTransaction is false, the transaction directory, which may hold the old www
     * backup, is kept and only the failure is reported.
     */
    private fun failAndroidSyncDebugPlacement(phase: String, path: String, cause: String, rollbackSucceeded: Boolean, cleanupTransaction: Boolean) {
        val detailedCause = if (cause.length > 0) cause else "path: ${path}"
        val rollbackState = if (rollbackSucceeded) "success" else "failed"
        val message = "installWgt:fail Android sync-debug resource placement failed; phase: ${phase}; ${detailedCause}; rollback: ${rollbackState}"
        if (cleanupTransaction) {
            cleanupAndFail(103604, message)
        } else {
            terminalFailure(103604, message)
        }
    }

    /**
     * Success means only that renameSync did not throw; callers verify the resulting directories
     * themselves.
     */
    private fun renameResource(sourcePath: String, targetPath: String): Boolean {
        lastFileSystemErrorMessage = ""
        return try {
            getFileSystemManager().renameSync(sourcePath, targetPath)
            true
        } catch (e: Throwable) {
            var message = e.message ?: ""
            val exceptionText = e.toString()
            if (exceptionText.length > 0) {
                message = exceptionText
            }
            if (message.length <= 0) {
                message = "unknown renameSync exception"
            }
            lastFileSystemErrorMessage = message
            false
        }
    }

    /**
     * The returned outputPath, not the requested path, is used afterwards as the zip to unzip.
     */
    private fun decompressWgt(): DecompressFileResult = __zstdDecompressFile(zipFilePath, decompressedZipPath, null)

    private fun isInteger(value: Number): Boolean {
        // True only when truncating to Int leaves the value unchanged: 4.0 gives true, 4.5 gives
        // false.
        return value.toInt().numberEquals(value)
    }

    private fun isSafeAppId(value: String): Boolean {
        if (value.length == 0) {
            return false
        }
        // 限制 appId 只能是字母、数字、点、下划线和短横线，并排除 . 和 ..。
        val appIdRegExp = UTSRegExp("^[A-Za-z0-9._-]+$", "")
        // For example, "com.app_1-x" passes, while "a/b", "." and ".." are rejected.
        return appIdRegExp.test(value) && value != "." && value != ".."
    }

    private fun isVersionName(value: String): Boolean {
        // Accepts dotted digit groups such as "1", "1.0" and "10.2.33", and rejects "1.", ".1" and
        // "1.a".
        val versionNameRegExp = UTSRegExp("^[0-9]+(\\.[0-9]+)*$", "")
        return versionNameRegExp.test(value)
    }

    private fun isVersionCode(value: String): Boolean {
        val versionCodeRegExp = UTSRegExp("^[0-9]+$", "")
        return versionCodeRegExp.test(value)
    }

    /**
     * A string code is returned as-is and checked later by isVersionCode. A numeric code must be a
     * non-negative integer and is rendered without decimals, so 100 gives "100" while 1.5 and -1
     * give null.
     */
    private fun normalizeVersionCode(version: UTSJSONObject): String? {
        val codeText = version.getString("code")
        if (codeText != null) {
            return codeText
        }
        val codeNumber = version.getNumber("code")
        if (codeNumber != null && codeNumber >= 0 && isInteger(codeNumber)) {
            return codeNumber.toInt().toString()
        }
        return null
    }

    /**
     * A numeric value is taken as-is; a string is accepted only if it is all digits, so "3" gives
     * 3 and "3.1" or "" give null.
     */
    private fun normalizeCompilerRuleVersion(uniAppX: UTSJSONObject): Number? {
        val numericVersion = uniAppX.getNumber("compilerRuleVersion")
        if (numericVersion != null) {
            return numericVersion
        }
        val textVersion = uniAppX.getString("compilerRuleVersion")
        if (textVersion != null && UTSRegExp("^[0-9]+$", "").test(textVersion)) {
            return parseInt(textVersion, 10)
        }
        return null
    }

    private fun createResourceId(): String {
        // 这里不对用户输入做字符级过滤，直接按 UTF-8 字节输出小写 MD5 hex。
        val timestamp = Date.now().toString(10)
        val nonce = createInstallNonce()
        // Each field is length-prefixed (appId "ab" becomes "2:ab"), so different field splits
        // cannot produce the same input; the timestamp and random UUID make each call differ.
        val raw = "wgt-v1\n${appId.length.toString(10)}:${appId}\n${versionName.length.toString(10)}:${versionName}\n${versionCode.length.toString(10)}:${versionCode}\n${timestamp}\n${nonce}"
        return md5(raw)
    }

    private fun createUnusedResourceId(appRootPath: String): String {
        var resourceId = createResourceId()
        while (isDirectory("${appRootPath}/${resourceId}")) {
            resourceId = createResourceId()
        }
        return resourceId
    }

    private fun createInstallNonce(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Returns 32 lowercase hex characters; each byte is masked to 0–255 and padded to two digits,
     * so the byte 0x0a becomes "0a", not "a".
     */
    private fun md5(value: String): String {
        val digest = MessageDigest.getInstance("MD5")
        val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
        var result: String = ""
        for (byte in bytes) {
            val hex = (byte.toInt() and 0xff).toString(16)
            result += if (hex.length == 1) "0${hex}" else hex
        }
        return result
    }

    // manifest 可能位于解压目录下的某一层子目录；返回第一个包含 manifest.json 的目录。
    private fun getUnzippedResourcePath(): String? {
        return findManifestDirectory(unzipPath)
    }

    /**
     * Checks the current directory before descending, then recurses into subdirectories in
     * readdirSync order and returns the first match. If the archive holds several manifests, which
     * one wins depends on listing order.
     */
    private fun findManifestDirectory(path: String): String? {
        val entries = readDirectory(path) ?: return null
        if (entries.indexOf("manifest.json") >= 0) {
            return path
        }
        for (entry in entries) {
            val entryPath = "${path}/${entry}"
            if (isDirectory(entryPath)) {
                val foundPath = findManifestDirectory(entryPath)
                if (foundPath != null) {
                    return foundPath
                }
            }
        }
        return null
    }

    /**
     * Returns true when left is equal to or lower than right. Parts are compared as whole numbers
     * without parsing: leading zeros are stripped, the shorter digit string is the smaller, and
     * equal lengths compare as text. A missing part counts as "0". For example, "1.2.10" vs
     * "1.2.9" compares "10" with "9", finds the longer length on the left and returns false; "1.2"
     * vs "1.2.0" returns true.
     */
    private fun isVersionNotHigher(left: String, right: String): Boolean {
        val versionParts = left.split(".")
        val targetVersionParts = right.split(".")
        val partsLength = if (versionParts.length > targetVersionParts.length) versionParts.length else targetVersionParts.length

        var index: Number = 0
        while (index < partsLength) {
            val normalizedVersionPart = normalizeVersionPart(versionParts[index] ?: "0")
            val normalizedTargetVersionPart = normalizeVersionPart(targetVersionParts[index] ?: "0")

            if (normalizedVersionPart.length != normalizedTargetVersionPart.length) {
                return normalizedVersionPart.length < normalizedTargetVersionPart.length
            }

            if (normalizedVersionPart != normalizedTargetVersionPart) {
                return normalizedVersionPart < normalizedTargetVersionPart
            }
            index = index.inc()
        }

        return true
    }

    /**
     * Strips leading zeros so that "007" and "7" compare equal; an all-zero part such as "000"
     * becomes "0".
     */
    private fun normalizeVersionPart(value: String): String {
        val normalized = value.replace(UTSRegExp("^0+", ""), "")
        if (normalized.length > 0) {
            return normalized
        }
        return "0"
    }

    /**
     * The worker does all its work in onMessage, so the entry hook has nothing to do.
     */
    override fun entry() {}
}
