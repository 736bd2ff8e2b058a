package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

class UniUTSMethodRegister {
    companion object {
        fun unLinkSuccessCallback(options: UTSJSONObject, result: FileManagerSuccessResult) {
            options["success"].let { (it as UTSCallback).invoke(result) }
        }

        fun unLinkFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail) {
            options["fail"].let { (it as UTSCallback).invoke(fail) }
        }

        fun unLinkCompleteCallback(options: UTSJSONObject, complete: Any?) {
            options["complete"].let { (it as UTSCallback).invoke(complete) }
        }

        fun createUTSUnzipFileOptions(options: UTSJSONObject): UnzipFileOptions {
            val zipFilePath = options["zipFilePath"] as String
            val targetPath = options["targetPath"] as String
            var success: ((result: FileManagerSuccessResult) -> Unit)? = null
            var fail: ((result: IFileSystemManagerFail) -> Unit)? = null
            var complete: ((result: Any?) -> Unit)? = null
            // Reuse the callback's cached wrapper, or create one and cache it on the callback.
            if (options.hasOwnProperty("success") && options["success"] != null) {
                success = options["success"]!!.let { callbackIt -> (callbackIt as UTSCallback).fnJS ?: { result: FileManagerSuccessResult ->
                    options["success"]!!.let { (it as UTSCallback).invoke(result) }
                }.also { fnJS -> callbackIt.fnJS = fnJS } } as (result: FileManagerSuccessResult) -> Unit
            }
            if (options.hasOwnProperty("fail") && options["fail"] != null) {
                fail = options["fail"]!!.let { callbackIt -> (callbackIt as UTSCallback).fnJS ?: { result: IFileSystemManagerFail ->
                    options["fail"]!!.let { (it as UTSCallback).invoke(result) }
                }.also { fnJS -> callbackIt.fnJS = fnJS } } as (result: IFileSystemManagerFail) -> Unit
            }
            if (options.hasOwnProperty("complete") && options["complete"] != null) {
                complete = options["complete"]!!.let { callbackIt -> (callbackIt as UTSCallback).fnJS ?: { result: Any? ->
                    options["complete"]!!.let { (it as UTSCallback).invoke(result) }
                }.also { fnJS -> callbackIt.fnJS = fnJS } } as (result: Any?) -> Unit
            }
            return UnzipFileOptions(zipFilePath = zipFilePath, targetPath = targetPath, success = success, fail = fail, complete = complete)
        }

        fun createUTSUnzipSyncOptions(options: UTSJSONObject): UnzipSyncOptions {
            return UnzipSyncOptions(zipFilePath = options["zipFilePath"] as String, targetPath = options["targetPath"] as String)
        }

        fun createUTSWriteFileOptions(options: UTSJSONObject): WriteFileOptions {
            val filePath = options["filePath"] as String
            val encoding = options["encoding"] as String?
            val data = options["data"] as Any
            var success: ((result: FileManagerSuccessResult) -> Unit)? = null
            var fail: ((result: IFileSystemManagerFail) -> Unit)? = null
            var complete: ((result: Any?) -> Unit)? = null
            if (options.hasOwnProperty("success") && options["success"] != null) {
                success = options["success"]!!.let { callbackIt -> (callbackIt as UTSCallback).fnJS ?: { result: FileManagerSuccessResult ->
                    options["success"]!!.let { (it as UTSCallback).invoke(result) }
                }.also { fnJS -> callbackIt.fnJS = fnJS } } as (result: FileManagerSuccessResult) -> Unit
            }
            if (options.hasOwnProperty("fail") && options["fail"] != null) {
                fail = options["fail"]!!.let { callbackIt -> (callbackIt as UTSCallback).fnJS ?: { result: IFileSystemManagerFail ->
                    options["fail"]!!.let { (it as UTSCallback).invoke(result) }
                }.also { fnJS -> callbackIt.fnJS = fnJS } } as (result: IFileSystemManagerFail) -> Unit
            }
            if (options.hasOwnProperty("complete") && options["complete"] != null) {
                complete = options["complete"]!!.let { callbackIt -> (callbackIt as UTSCallback).fnJS ?: { result: Any? ->
                    options["complete"]!!.let { (it as UTSCallback).invoke(result) }
                }.also { fnJS -> callbackIt.fnJS = fnJS } } as (result: Any?) -> Unit
            }
            return WriteFileOptions(filePath = filePath, encoding = encoding, data = data, success = success, fail = fail, complete = complete)
        }

        fun createUTSWriteOptions(options: UTSJSONObject): WriteOptions {
            val fd = options["fd"] as String
            val data = options["data"] as Any
            val offset = options["offset"] as Number?
            val length = options["length"] as Number?
            val position = options["position"] as Number?
            val encoding = options["encoding"] as String?
            var success: ((result: WriteResult) -> Unit)? = null
            var fail: ((result: IFileSystemManagerFail) -> Unit)? = null
            var complete: ((result: Any?) -> Unit)? = null
            if (options.hasOwnProperty("success") && options["success"] != null) {
                success = options["success"]!!.let { callbackIt -> (callbackIt as UTSCallback).fnJS ?: { result: WriteResult ->
                    options["success"]!!.let { (it as UTSCallback).invoke(result) }
                }.also { fnJS -> callbackIt.fnJS = fnJS } } as (result: WriteResult) -> Unit
            }
            if (options.hasOwnProperty("fail") && options["fail"] != null) {
                fail = options["fail"]!!.let { callbackIt -> (callbackIt as UTSCallback).fnJS ?: { result: IFileSystemManagerFail ->
                    options["fail"]!!.let { (it as UTSCallback).invoke(result) }
                }.also { fnJS -> callbackIt.fnJS = fnJS } } as (result: IFileSystemManagerFail) -> Unit
            }
            if (options.hasOwnProperty("complete") && options["complete"] != null) {
                complete = options["complete"]!!.let { callbackIt -> (callbackIt as UTSCallback).fnJS ?: { result: Any? ->
                    options["complete"]!!.let { (it as UTSCallback).invoke(result) }
                }.also { fnJS -> callbackIt.fnJS = fnJS } } as (result: Any?) -> Unit
            }
            return WriteOptions(fd = fd, data = data, offset = offset, length = length, position = position, encoding = encoding, success = success,
                fail = fail,
                complete = complete)
        }

        fun createUTSWriteSyncOptions(options: UTSJSONObject): WriteSyncOptions {
            return WriteSyncOptions(fd = options["fd"] as String, data = options["data"] as Any, encoding = options["encoding"] as String?, length = options["length"] as Number?, offset = options["offset"] as Number?, position = options["position"] as Number?)
        }

        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-fileSystemManager", ::handleRegisteredUTSMethod)
        }
    }
}
