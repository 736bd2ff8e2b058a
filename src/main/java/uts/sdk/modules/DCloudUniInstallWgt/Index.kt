/*
 * Installs WGT packages one at a time by handing each to a background worker and passing its
 * result to the caller's callbacks. installWgt enters startInstall, which queues the request while
 * another runs. Otherwise it records the request in activeInstall under a fresh transaction number
 * and posts a start message with runtime details. handleWorkerMessage and handleWorkerError check
 * replies against that number, terminate the worker, and call succeed or fail. Both of those
 * finish through completeInstall, which clears the busy flag and starts the next queued request.
 */
package uts.sdk.modules.DCloudUniInstallWgt

import io.dcloud.uniapp.extapi.createWorker
import io.dcloud.uniapp.extapi.getEnv
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.worker.UniWorkerError

/**
 * Set as errSubject on every failure object built by InstallWgtFailImpl.
 */
val UniInstallWgtErrorSubject: String = "uni-install-wgt"

@JvmField
var activeInstall: ActiveInstall? = null
/**
 * True from startInstall until completeInstall. Callbacks run while it is still true, so a
 * callback that calls installWgt again gets queued and is then started by completeInstall.
 */
var installing: Boolean = false

/**
 * Default errMsg text per code, used when a failure is raised with an empty message.
 */
val InstallWgtErrors: Map<Number, String> = Map(_uA(
	_uA(103600, "installWgt:ok"),
	_uA(1030601, "filePath must not be empty and must point to an existing file"),
	_uA(103602, "staging directory operation failed"),
	_uA(103603, "WGT resource directory structure is invalid"),
	_uA(103604, "unable to place WGT resources in the final directory"),
	_uA(103605, "WGT resource installation failed"),
	_uA(103606, "Zstandard decompression failed"),
	_uA(103607, "ZIP extraction failed"),
	_uA(103608, "manifest file is missing"),
	_uA(103609, "required WGT startup resource is missing"),
	_uA(103610, "manifest fields are invalid"),
	_uA(103611, "WGT version must be higher than the Runtime version"),
	_uA(103612, "internal error"),
	_uA(103613, "manifest JSON parsing failed"),
	_uA(103614, "WGT appId does not match the Runtime appId"),
	_uA(103615, "minRuntimeVersion is higher than the Runtime version"),
	_uA(103617, "uni-app-x.minRuntimeVersion is missing"),
	_uA(103618, "uni-app-x.compilerRuleVersion is missing"),
	_uA(103619, "WGT compilerRuleVersion does not match the Runtime compilerRuleVersion")
))

/**
 * Incremented before each worker start, so every worker gets a number distinct from earlier ones;
 * the first install gets 1.
 */
var transactionId: Number = 0
/**
 * First-in, first-out queue of requests that arrived while installing was true.
 */
var pending: UTSArray<InstallWgtOptions> = UTSArray()

/**
 * Must run after every finished request's callbacks; without it installing stays true and later
 * requests wait in pending forever. Starting the next request can recurse back here through fail
 * when that request has a blank filePath.
 */
fun completeInstall() {
	installing = false
	if (pending.length > 0) {
		val next = pending.shift()
		if (next != null) {
			startInstall(next)
		}
	}
}

/**
 * Calls success and then complete with the same response object before the queue moves on.
 */
fun succeed(options: InstallWgtOptions) {
	val response = InstallWgtSuccessImpl()
	options.success?.invoke(response)
	options.complete?.invoke(response)
	completeInstall()
}

/**
 * The cause only ends up on the error for codes 103602 and 103612; see InstallWgtFailImpl.
 */
fun fail(options: InstallWgtOptions, code: Number, message: String, cause: String = "") {
	val response = InstallWgtFailImpl(code, message, cause)
	options.fail?.invoke(response)
	options.complete?.invoke(response)
	completeInstall()
}

/**
 * For example, 3.0 passes, while 3.5 fails because toInt gives 3.
 */
fun isInteger(value: Number): Boolean = numberEquals(value.toInt(), value)

// Codes a worker may report as a failure
fun isInstallWgtFailureCode(code: Number): Boolean =
	numberEquals(code, 1030601) ||
		(code >= 103602 && code <= 103615) ||
		(code >= 103617 && code <= 103619)

fun resolveWgtPath(filePath: String): String = UTSAndroid.convert2AbsFullPath(filePath)

/**
 * Staging directory under the app cache, sent to the worker as stagingRoot.
 */
fun resolveStagingRoot(): String = UTSAndroid.convert2AbsFullPath("${getEnv().CACHE_PATH}/uni-app-x-wgt/staging")

/**
 * Returns the active install only when its number matches, so handlers registered for an earlier
 * worker cannot act on a newer one.
 */
fun getActiveInstall(expectedTransactionId: Number): ActiveInstall? {
	val current = activeInstall
	return if (current != null && numberEquals(current.transactionId, expectedTransactionId)) current else null
}

/**
 * Clears activeInstall before terminating, so the worker's remaining messages or errors are
 * ignored. It returns null for a stale number, letting callers skip the callbacks.
 */
fun terminateActiveWorker(expectedTransactionId: Number): ActiveInstall? {
	val current = getActiveInstall(expectedTransactionId) ?: return null
	activeInstall = null
	current.worker.terminate()
	return current
}

fun failActiveInstall(expectedTransactionId: Number, code: Number, message: String, cause: String = "") {
	val current = terminateActiveWorker(expectedTransactionId)
	if (current != null) {
		fail(current.options, code, message, cause)
	}
}

/**
 * Checks a reply field by field. Any malformed part fails the install as 103612, with an empty
 * message so the default text is used and a cause naming the problem.
 */
fun handleWorkerMessage(message: Any, expectedTransactionId: Number) {
	if (getActiveInstall(expectedTransactionId) == null) return
	if (message !is UTSJSONObject) {
		failActiveInstall(expectedTransactionId, 103612, "", "Worker response must be a UTSJSONObject")
		return
	}
	val responseTransactionId = message.getNumber("transactionId")
	val type = message.getString("type")
	if (responseTransactionId == null || type == null) {
		failActiveInstall(expectedTransactionId, 103612, "", "Worker response type or transactionId is missing")
		return
	}
	// A fractional or mismatched number is treated as malformed rather than silently ignored as
	// stale.
	if (!isInteger(responseTransactionId) || !numberEquals(responseTransactionId, expectedTransactionId)) {
		failActiveInstall(expectedTransactionId, 103612, "", "Worker response transactionId is invalid")
		return
	}

	if (type == "terminal-success") {
		val appId = message.getString("appId")
		val versionName = message.getString("versionName")
		val resourcePath = message.getString("resourcePath")
		val isSyncDebug = message.getBoolean("isSyncDebug")
		if (appId == null || versionName == null || resourcePath == null || isSyncDebug == null) {
			failActiveInstall(expectedTransactionId, 103612, "", "Worker success response contains invalid fields")
			return
		}
		// Terminates before applying the result; null here means the install was already settled.
		val finished = terminateActiveWorker(expectedTransactionId) ?: return
		// Sync-debug installs succeed without switching the app path
		if (isSyncDebug) {
			succeed(finished.options)
		} else if (numberEquals(UTSAndroid.setAppPath(appId, versionName, resourcePath), 0)) {
			succeed(finished.options)
		} else {
			fail(finished.options, 103605, "")
		}
		return
	}

	if (type != "terminal-failure") {
		failActiveInstall(expectedTransactionId, 103612, "", "Worker response type is invalid")
		return
	}
	val code = message.getNumber("code")
	// Missing message and cause default to empty, so the code's default text fills errMsg.
	val errorMessage = message.getString("message") ?: ""
	val cause = message.getString("cause") ?: ""
	if (code == null) {
		failActiveInstall(expectedTransactionId, 103612, "", "Worker failure response contains invalid fields")
		return
	}
	// For example, 103600 or 103616 are rejected here and reported as 103612 instead.
	if (!isInteger(code) || !isInstallWgtFailureCode(code)) {
		failActiveInstall(expectedTransactionId, 103612, "", "Worker failure response contains an invalid error code")
		return
	}
	val finished = terminateActiveWorker(expectedTransactionId) ?: return
	fail(finished.options, code, errorMessage, cause)
}

/**
 * Worker errors always fail as 103612, keeping the error message as the cause.
 */
fun handleWorkerError(cause: String, expectedTransactionId: Number) {
	val current = terminateActiveWorker(expectedTransactionId) ?: return
	fail(current.options, 103612, "", cause)
}

fun startInstall(options: InstallWgtOptions) {
	// The busy check comes first, so a queued request's path is checked only when it is actually
	// started.
	if (installing) {
		pending.push(options)
		return
	}
	installing = true

	// Blank paths fail at once without creating a worker, and fail then continues the queue.
	if (options.filePath.trim().isEmpty()) {
		fail(options, 1030601, "")
		return
	}

	transactionId++
	val currentTransactionId = transactionId
	// Runtime details are read here and sent to the worker in the start message.
	val runtimeAppId = UTSAndroid.getAppId()
	val runtimeAppVersion = UTSAndroid.getAppWgtVersion()
	val runtimeCompilerRuleVersion = UTSAndroid.getUniCompilerRuleVersion()
	val isSyncDebug = UTSAndroid.isSyncDebug()
	val rootPath = UTSAndroid.getAppRootPath(runtimeAppId)
	val worker = createWorker { InstallWgtWorker() }
	// Set before the handlers are registered and the message is posted, so the first reply finds
	// it.
	activeInstall = ActiveInstall(options, worker, currentTransactionId)

	// Each handler captures its own transaction number rather than reading the global counter,
	// which later installs advance.
	worker.onMessage { workerMessageData: Any ->
		handleWorkerMessage(workerMessageData, currentTransactionId)
	}
	worker.onError { err: UniWorkerError ->
		handleWorkerError(err.message, currentTransactionId)
	}

	worker.postMessage(
		_uO(
			"type" to "start",
			"transactionId" to currentTransactionId,
			"zipFilePath" to resolveWgtPath(options.filePath),
			"stagingRoot" to resolveStagingRoot(),
			"ignoreVersion" to (options.ignoreVersion == true),
			"runtimeAppId" to runtimeAppId,
			"runtimeAppVersion" to runtimeAppVersion,
			"runtimeCompilerRuleVersion" to runtimeCompilerRuleVersion,
			"isSyncDebug" to isSyncDebug,
			"rootPath" to rootPath
		),
		null
	)
}

val installWgt: (options: InstallWgtOptions) -> Unit = fun(options: InstallWgtOptions) {
	startInstall(options)
}
