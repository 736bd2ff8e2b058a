package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("UNCHECKED_CAST")
open class UniUTSMethodRegister {

    // Builds typed option objects from UTS JSON options; each callback wrapper is cached in the UTSCallback's fnJS.
    companion object {

        internal fun compressedFileFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail): Unit {
            (options.get("fail") as UTSCallback).invoke(fail)
        }

        internal fun compressedFileCompleteCallback(options: UTSJSONObject, result: Any?): Unit {
            (options.get("complete") as UTSCallback).invoke(result)
        }

        fun createUTSReadDirOptions(options: UTSJSONObject): ReadDirOptions {
            val dirPath = options["dirPath"] as String
            return ReadDirOptions(dirPath,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    options["success"].let { callback ->
                        val c = callback as UTSCallback
                        (c.fnJS ?: { res: ReadDirSuccessResult ->
                            (options["success"] as UTSCallback).invoke(res)
                            Unit
                        }.also { c.fnJS = it }) as (ReadDirSuccessResult) -> Unit
                    }
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    options["fail"].let { callback ->
                        val c = callback as UTSCallback
                        (c.fnJS ?: { res: IFileSystemManagerFail ->
                            (options["fail"] as UTSCallback).invoke(res)
                            Unit
                        }.also { c.fnJS = it }) as (IFileSystemManagerFail) -> Unit
                    }
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    options["complete"].let { callback ->
                        val c = callback as UTSCallback
                        (c.fnJS ?: { res: Any ->
                            (options["complete"] as UTSCallback).invoke(res)
                            Unit
                        }.also { c.fnJS = it }) as (Any) -> Unit
                    }
                } else {
                    null
                })
        }

        fun createUTSReadFileOptions(options: UTSJSONObject): ReadFileOptions {
            val encoding = options["encoding"] as String?
            val filePath = options["filePath"] as String
            return ReadFileOptions(encoding, filePath,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    options["success"].let { callback ->
                        val c = callback as UTSCallback
                        (c.fnJS ?: { res: ReadFileSuccessResult ->
                            (options["success"] as UTSCallback).invoke(res)
                            Unit
                        }.also { c.fnJS = it }) as (ReadFileSuccessResult) -> Unit
                    }
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    options["fail"].let { callback ->
                        val c = callback as UTSCallback
                        (c.fnJS ?: { res: IFileSystemManagerFail ->
                            (options["fail"] as UTSCallback).invoke(res)
                            Unit
                        }.also { c.fnJS = it }) as (IFileSystemManagerFail) -> Unit
                    }
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    options["complete"].let { callback ->
                        val c = callback as UTSCallback
                        (c.fnJS ?: { res: Any ->
                            (options["complete"] as UTSCallback).invoke(res)
                            Unit
                        }.also { c.fnJS = it }) as (Any) -> Unit
                    }
                } else {
                    null
                })
        }

        fun createUTSReadOption(options: UTSJSONObject): ReadOption {
            val buffer = options["arrayBuffer"] as ArrayBuffer
            val fd = options["fd"] as String
            val length = options["length"] as Number?
            val offset = options["offset"] as Number?
            val position = options["position"] as Number?
            return ReadOption(buffer, fd, length, offset, position,
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    options["complete"].let { callback ->
                        val c = callback as UTSCallback
                        (c.fnJS ?: { res: Any ->
                            (options["complete"] as UTSCallback).invoke(res)
                            Unit
                        }.also { c.fnJS = it }) as (Any) -> Unit
                    }
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    options["fail"].let { callback ->
                        val c = callback as UTSCallback
                        (c.fnJS ?: { res: IFileSystemManagerFail ->
                            (options["fail"] as UTSCallback).invoke(res)
                            Unit
                        }.also { c.fnJS = it }) as (IFileSystemManagerFail) -> Unit
                    }
                } else {
                    null
                },
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    options["success"].let { callback ->
                        val c = callback as UTSCallback
                        (c.fnJS ?: { result: ReadSuccessCallbackResult ->
                            (options["success"] as UTSCallback).invoke(result)
                            Unit
                        }.also { c.fnJS = it }) as (ReadSuccessCallbackResult) -> Unit
                    }
                } else {
                    null
                })
        }

        fun createUTSReadSyncOption(options: UTSJSONObject): ReadSyncOption {
            val buffer = options["arrayBuffer"] as ArrayBuffer
            val fd = options["fd"] as String
            val length = options["length"] as Number?
            val offset = options["offset"] as Number?
            val position = options["position"] as Number?
            return ReadSyncOption(buffer, fd, length, offset, position)
        }
    }
}
