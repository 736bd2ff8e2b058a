package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

public open class UniUTSMethodRegister {
    companion object {
        fun createUTSEntryItem(options: UTSJSONObject): EntryItem {
            return EntryItem(
                path =(options["path"] as String),
                encoding =(options["encoding"] as String?)
            )
        }
        fun createUTSFStatOptions(options: UTSJSONObject): FStatOptions {
            return FStatOptions(
                fd =(options["fd"] as String),
                success = if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fnJS = (options["success"] as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = { arg0 : FStatSuccessResult ->
                            (options["success"] as UTSCallback).invoke(arg0)
                        }
                        (options["success"] as UTSCallback).fnJS = fnJS
                    }
                    fnJS as ((FStatSuccessResult)->Unit)
                } else {
                    null
                },
                fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fnJS = (options["fail"] as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = { arg0 : IFileSystemManagerFail ->
                            (options["fail"] as UTSCallback).invoke(arg0)
                        }
                        (options["fail"] as UTSCallback).fnJS = fnJS
                    }
                    fnJS as ((IFileSystemManagerFail)->Unit)
                } else {
                    null
                },
                complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fnJS = (options["complete"] as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = { arg0 : Any ->
                            (options["complete"] as UTSCallback).invoke(arg0)
                        }
                        (options["complete"] as UTSCallback).fnJS = fnJS
                    }
                    fnJS as ((Any)->Unit)
                } else {
                    null
                }
            )
        }
        fun createUTSFStatSyncOptions(options: UTSJSONObject): FStatSyncOptions {
            return FStatSyncOptions(
                fd =(options["fd"] as String)
            )
        }
        fun createUTSFTruncateFileOptions(options: UTSJSONObject): FTruncateFileOptions {
            return FTruncateFileOptions(
                fd =(options["fd"] as String),
                length =(options["length"] as Number),
                success = if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fnJS = (options["success"] as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = { arg0 : FileManagerSuccessResult ->
                            (options["success"] as UTSCallback).invoke(arg0)
                        }
                        (options["success"] as UTSCallback).fnJS = fnJS
                    }
                    fnJS as ((FileManagerSuccessResult)->Unit)
                } else {
                    null
                },
                fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fnJS = (options["fail"] as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = { arg0 : IFileSystemManagerFail ->
                            (options["fail"] as UTSCallback).invoke(arg0)
                        }
                        (options["fail"] as UTSCallback).fnJS = fnJS
                    }
                    fnJS as ((IFileSystemManagerFail)->Unit)
                } else {
                    null
                },
                complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fnJS = (options["complete"] as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = { arg0 : Any ->
                            (options["complete"] as UTSCallback).invoke(arg0)
                        }
                        (options["complete"] as UTSCallback).fnJS = fnJS
                    }
                    fnJS as ((Any)->Unit)
                } else {
                    null
                }
            )
        }
        fun createUTSFTruncateFileSyncOptions(options: UTSJSONObject): FTruncateFileSyncOptions {
            return FTruncateFileSyncOptions(
                fd =(options["fd"] as String),
                length =(options["length"] as Number)
            )
        }
        fun createUTSGetFileInfoOptions(options: UTSJSONObject): GetFileInfoOptions {
            return GetFileInfoOptions(
                filePath =(options["filePath"] as String),
                digestAlgorithm =(options["digestAlgorithm"] as String?),
                success = if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fnJS = (options["success"] as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = { arg0 : GetFileInfoSuccessResult ->
                            (options["success"] as UTSCallback).invoke(arg0)
                        }
                        (options["success"] as UTSCallback).fnJS = fnJS
                    }
                    fnJS as ((GetFileInfoSuccessResult)->Unit)
                } else {
                    null
                },
                fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fnJS = (options["fail"] as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = { arg0 : IFileSystemManagerFail ->
                            (options["fail"] as UTSCallback).invoke(arg0)
                        }
                        (options["fail"] as UTSCallback).fnJS = fnJS
                    }
                    fnJS as ((IFileSystemManagerFail)->Unit)
                } else {
                    null
                },
                complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fnJS = (options["complete"] as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = { arg0 : Any ->
                            (options["complete"] as UTSCallback).invoke(arg0)
                        }
                        (options["complete"] as UTSCallback).fnJS = fnJS
                    }
                    fnJS as ((Any)->Unit)
                } else {
                    null
                }
            )
        }
    }
}
