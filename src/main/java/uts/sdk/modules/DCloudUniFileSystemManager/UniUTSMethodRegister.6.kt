package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// Companion helpers that turn UTS option objects into the file-system option types, wiring their
// success, fail and complete callbacks, plus the wrappers that forward to those callbacks.
open class UniUTSMethodRegister {
    @Suppress("USELESS_CAST", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
    companion object {
        fun createUTSSaveFileOptions(options: UTSJSONObject): SaveFileOptions {
            return SaveFileOptions(
                options["tempFilePath"] as String,
                options["filePath"] as String?,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = ((options["success"] as UTSCallback).getFnJS() as ((SaveFileSuccessResult) -> Unit)?)
                    if (fn == null) {
                        fn = { result: SaveFileSuccessResult -> createUTSSaveFileOptionsLambda109(options, result) };
                        (options["success"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = ((options["fail"] as UTSCallback).getFnJS() as ((IFileSystemManagerFail) -> Unit)?)
                    if (fn == null) {
                        fn = { fail: IFileSystemManagerFail -> createUTSSaveFileOptionsLambda111(options, fail) };
                        (options["fail"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = ((options["complete"] as UTSCallback).getFnJS() as ((Any?) -> Unit)?)
                    if (fn == null) {
                        fn = { value: Any? -> createUTSSaveFileOptionsLambda113(options, value) };
                        (options["complete"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                },
            )
        }
        private fun createUTSSaveFileOptionsLambda109(`object`: UTSJSONObject, result: SaveFileSuccessResult): Unit {
            (`object`["success"] as UTSCallback)(result)
        }
        private fun createUTSSaveFileOptionsLambda111(`object`: UTSJSONObject, fail: IFileSystemManagerFail): Unit {
            (`object`["fail"] as UTSCallback)(fail)
        }
        private fun createUTSSaveFileOptionsLambda113(`object`: UTSJSONObject, value: Any?): Unit {
            (`object`["complete"] as UTSCallback)(value)
        }
        
        fun createUTSTruncateFileOptions(options: UTSJSONObject): TruncateFileOptions {
            return TruncateFileOptions(
                options["filePath"] as String,
                options["length"] as Number,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = ((options["success"] as UTSCallback).getFnJS() as ((FileManagerSuccessResult) -> Unit)?)
                    if (fn == null) {
                        fn = { result: FileManagerSuccessResult -> createUTSTruncateFileOptionsLambda121(options, result) };
                        (options["success"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = ((options["fail"] as UTSCallback).getFnJS() as ((IFileSystemManagerFail) -> Unit)?)
                    if (fn == null) {
                        fn = { fail: IFileSystemManagerFail -> createUTSTruncateFileOptionsLambda123(options, fail) };
                        (options["fail"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = ((options["complete"] as UTSCallback).getFnJS() as ((Any?) -> Unit)?)
                    if (fn == null) {
                        fn = { value: Any? -> createUTSTruncateFileOptionsLambda125(options, value) };
                        (options["complete"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                }
            )
        }
        fun createUTSUnLinkOptions(options: UTSJSONObject): UnLinkOptions {
            return UnLinkOptions(
                options["filePath"] as String,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = ((options["success"] as UTSCallback).getFnJS() as ((FileManagerSuccessResult) -> Unit)?)
                    if (fn == null) {
                        fn = { result: FileManagerSuccessResult -> createUTSUnLinkOptionsLambda127(options, result) };
                        (options["success"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = ((options["fail"] as UTSCallback).getFnJS() as ((IFileSystemManagerFail) -> Unit)?)
                    if (fn == null) {
                        fn = { fail: IFileSystemManagerFail -> createUTSUnLinkOptionsLambda129(options, fail) };
                        (options["fail"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = ((options["complete"] as UTSCallback).getFnJS() as ((Any?) -> Unit)?)
                    if (fn == null) {
                        fn = { value: Any? -> createUTSUnLinkOptionsLambda131(options, value) };
                        (options["complete"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                }
            )
        }
        fun createUTSStatOptions(options: UTSJSONObject): StatOptions {
            return StatOptions(
                options["path"] as String,
                options["recursive"] as Boolean,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = ((options["success"] as UTSCallback).getFnJS() as ((StatSuccessResult) -> Unit)?)
                    if (fn == null) {
                        fn = { result: StatSuccessResult -> createUTSStatOptionsLambda115(options, result) };
                        (options["success"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = ((options["fail"] as UTSCallback).getFnJS() as ((IFileSystemManagerFail) -> Unit)?)
                    if (fn == null) {
                        fn = { fail: IFileSystemManagerFail -> createUTSStatOptionsLambda117(options, fail) };
                        (options["fail"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = ((options["complete"] as UTSCallback).getFnJS() as ((Any?) -> Unit)?)
                    if (fn == null) {
                        fn = { value: Any? -> createUTSStatOptionsLambda119(options, value) };
                        (options["complete"] as UTSCallback).setFnJS(fn)
                    }
                    fn
                } else {
                    null
                }
            )
        }
        private fun createUTSRmDirOptionsLambda103(`object`: UTSJSONObject, result: FileManagerSuccessResult): Unit {
            (`object`["success"] as UTSCallback)(result)
        }
        private fun createUTSRmDirOptionsLambda105(`object`: UTSJSONObject, fail: IFileSystemManagerFail): Unit {
            (`object`["fail"] as UTSCallback)(fail)
        }
        private fun createUTSRmDirOptionsLambda107(`object`: UTSJSONObject, value: Any?): Unit {
            (`object`["complete"] as UTSCallback)(value)
        }
        private fun createUTSTruncateFileOptionsLambda121(`object`: UTSJSONObject, result: FileManagerSuccessResult): Unit {
            (`object`["success"] as UTSCallback)(result)
        }
        private fun createUTSTruncateFileOptionsLambda123(`object`: UTSJSONObject, fail: IFileSystemManagerFail): Unit {
            (`object`["fail"] as UTSCallback)(fail)
        }
        private fun createUTSTruncateFileOptionsLambda125(`object`: UTSJSONObject, value: Any?): Unit {
            (`object`["complete"] as UTSCallback)(value)
        }
        private fun createUTSStatOptionsLambda115(options: UTSJSONObject, result: StatSuccessResult): Unit {
            (options["success"] as UTSCallback)(result)
        }
        private fun createUTSStatOptionsLambda117(options: UTSJSONObject, fail: IFileSystemManagerFail): Unit {
            (options["fail"] as UTSCallback)(fail)
        }
        private fun createUTSStatOptionsLambda119(options: UTSJSONObject, value: Any?): Unit {
            (options["complete"] as UTSCallback)(value)
        }
    }
}
