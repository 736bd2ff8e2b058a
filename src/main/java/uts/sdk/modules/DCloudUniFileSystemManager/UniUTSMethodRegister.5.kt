package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// Companion helpers that turn UTS option objects into the Kotlin option classes for the file
// system methods (zip entry reading, saved file removal, rename and directory removal), wiring
// up their success, fail and complete callbacks.
open class UniUTSMethodRegister {
    companion object {
        fun createUTSReadZipEntryOptions(options: UTSJSONObject): ReadZipEntryOptions {
            val filePath = options.get("filePath") as String
            val encoding = options.get("encoding") as String?
            val entries = if (options.hasOwnProperty("entries") && options.get("entries") != null) {
                val o1 = options.get("entries")
                UTSArray.from(o1 as UTSArray<UTSJSONObject>) { o, _ ->
                    createUTSEntryItem(o as UTSJSONObject)
                }
            } else {
                null
            }
            val success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                val o1 = options.get("success") as UTSCallback
                // Reuse the wrapper cached on the callback, creating it on first use
                var fnJS = o1.fnJS
                if (fnJS == null) {
                    val wrapper: (EntriesResult) -> Unit = { result ->
                        (options.get("success") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("success") as UTSCallback).fnJS = fnJS
                }
                fnJS as (EntriesResult) -> Unit
            } else {
                null
            }
            val fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                val o1 = options.get("fail") as UTSCallback
                var fnJS = o1.fnJS
                if (fnJS == null) {
                    val wrapper: (IFileSystemManagerFail) -> Unit = { result ->
                        (options.get("fail") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("fail") as UTSCallback).fnJS = fnJS
                }
                fnJS as (IFileSystemManagerFail) -> Unit
            } else {
                null
            }
            val complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                val o1 = options.get("complete") as UTSCallback
                var fnJS = o1.fnJS
                if (fnJS == null) {
                    val wrapper: (Any) -> Unit = { result ->
                        (options.get("complete") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("complete") as UTSCallback).fnJS = fnJS
                }
                fnJS as (Any) -> Unit
            } else {
                null
            }
            return ReadZipEntryOptions(filePath = filePath, encoding = encoding, entries = entries, success = success, fail = fail, complete = complete)
        }

        fun createUTSRemoveSavedFileOptions(options: UTSJSONObject): RemoveSavedFileOptions {
            val filePath = options.get("filePath") as String
            val success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                val o1 = options.get("success") as UTSCallback
                var fnJS = o1.fnJS
                if (fnJS == null) {
                    val wrapper: (FileManagerSuccessResult) -> Unit = { result ->
                        (options.get("success") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("success") as UTSCallback).fnJS = fnJS
                }
                fnJS as (FileManagerSuccessResult) -> Unit
            } else {
                null
            }
            val fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                val o1 = options.get("fail") as UTSCallback
                var fnJS = o1.fnJS
                if (fnJS == null) {
                    val wrapper: (IFileSystemManagerFail) -> Unit = { result ->
                        (options.get("fail") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("fail") as UTSCallback).fnJS = fnJS
                }
                fnJS as (IFileSystemManagerFail) -> Unit
            } else {
                null
            }
            val complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                val o1 = options.get("complete") as UTSCallback
                var fnJS = o1.fnJS
                if (fnJS == null) {
                    val wrapper: (Any) -> Unit = { result ->
                        (options.get("complete") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("complete") as UTSCallback).fnJS = fnJS
                }
                fnJS as (Any) -> Unit
            } else {
                null
            }
            return RemoveSavedFileOptions(filePath = filePath, success = success, fail = fail, complete = complete)
        }

        fun createUTSRenameOptions(options: UTSJSONObject): RenameOptions {
            val oldPath = options.get("oldPath") as String
            val newPath = options.get("newPath") as String
            val success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                val o2 = options.get("success") as UTSCallback
                var fnJS = o2.fnJS
                if (fnJS == null) {
                    val wrapper: (FileManagerSuccessResult) -> Unit = { result ->
                        (options.get("success") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("success") as UTSCallback).fnJS = fnJS
                }
                fnJS as (FileManagerSuccessResult) -> Unit
            } else {
                null
            }
            val fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                val o2 = options.get("fail") as UTSCallback
                var fnJS = o2.fnJS
                if (fnJS == null) {
                    val wrapper: (IFileSystemManagerFail) -> Unit = { result ->
                        (options.get("fail") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("fail") as UTSCallback).fnJS = fnJS
                }
                fnJS as (IFileSystemManagerFail) -> Unit
            } else {
                null
            }
            val complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                val o2 = options.get("complete") as UTSCallback
                var fnJS = o2.fnJS
                if (fnJS == null) {
                    val wrapper: (Any) -> Unit = { result ->
                        (options.get("complete") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("complete") as UTSCallback).fnJS = fnJS
                }
                fnJS as (Any) -> Unit
            } else {
                null
            }
            return RenameOptions(oldPath = oldPath, newPath = newPath, success = success, fail = fail, complete = complete)
        }

        fun createUTSRmDirOptions(options: UTSJSONObject): RmDirOptions {
            val dirPath = options.get("dirPath") as String
            val recursive = options.get("recursive") as Boolean
            val success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                val o2 = options.get("success") as UTSCallback
                var fnJS = o2.fnJS
                if (fnJS == null) {
                    val wrapper: (FileManagerSuccessResult) -> Unit = { result ->
                        (options.get("success") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("success") as UTSCallback).fnJS = fnJS
                }
                fnJS as (FileManagerSuccessResult) -> Unit
            } else {
                null
            }
            val fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                val o2 = options.get("fail") as UTSCallback
                var fnJS = o2.fnJS
                if (fnJS == null) {
                    val wrapper: (IFileSystemManagerFail) -> Unit = { result ->
                        (options.get("fail") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("fail") as UTSCallback).fnJS = fnJS
                }
                fnJS as (IFileSystemManagerFail) -> Unit
            } else {
                null
            }
            val complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                val o2 = options.get("complete") as UTSCallback
                var fnJS = o2.fnJS
                if (fnJS == null) {
                    val wrapper: (Any) -> Unit = { result ->
                        (options.get("complete") as UTSCallback).invoke(result)
                    }
                    fnJS = wrapper
                    (options.get("complete") as UTSCallback).fnJS = fnJS
                }
                fnJS as (Any) -> Unit
            } else {
                null
            }
            return RmDirOptions(dirPath = dirPath, recursive = recursive, success = success, fail = fail, complete = complete)
        }
    }
}
