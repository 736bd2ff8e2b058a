/*
 * Exposes the network module's request, uploadFile and downloadFile calls, and the methods of the
 * tasks they return, to JavaScript through one registered handler that branches on a numeric
 * method id. Plain option objects from JavaScript are converted into typed option objects by the
 * companion factory functions. Each JavaScript callback is wrapped in a Kotlin function that is
 * stored on its UTSCallback's fnJS. Any later conversion of that same callback returns the stored
 * function rather than a new one. Task objects go back to JavaScript as registered instances and
 * come back as the first argument of later task-method calls.
 */
package uts.sdk.modules.DCloudUniNetwork

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds no instance state; the option factories and the registration entry point all live in the
 * companion object.
 */
open class UniUTSMethodRegister {
	
    companion object {
        
            /**
             * Arguments are passed by position, so their order must match the DownloadFileOptions
             * constructor. A missing or non-string url makes the cast throw, while every other
             * field may be absent or null.
             */
            fun createUTSDownloadFileOptions(
                options: UTSJSONObject
            ): DownloadFileOptions {
                // Each callback reuses the function cached on its UTSCallback, creating and caching it on first use
                return DownloadFileOptions(
                    options["url"] as String, options["header"] as UTSJSONObject?, options["filePath"] as String?, options["timeout"] as Number?, if (options.hasOwnProperty("success") && options["success"] != null) {
    ((options["success"] as UTSCallback).fnJS ?: (fun(res: DownloadFileSuccess){
        (options["success"] as UTSCallback).invoke(res)
    }).also{
        (options["success"] as UTSCallback).fnJS = it
    }) as (DownloadFileSuccess) -> Unit
} else {
    // A callback key that is present but set to null is caught by the non-null check and yields
    // null here, so it is never cast to UTSCallback.
    null
    }, if (options.hasOwnProperty("fail") && options["fail"] != null) {
    ((options["fail"] as UTSCallback).fnJS ?: (fun(res: DownloadFileFail){
        (options["fail"] as UTSCallback).invoke(res)
    }).also{
        (options["fail"] as UTSCallback).fnJS = it
    }) as (DownloadFileFail) -> Unit
} else {
    null
    }, if (options.hasOwnProperty("complete") && options["complete"] != null) {
    ((options["complete"] as UTSCallback).fnJS ?: (fun(res: Any){
        (options["complete"] as UTSCallback).invoke(res)
    }).also{
        (options["complete"] as UTSCallback).fnJS = it
    }) as (Any) -> Unit
} else {
    null
    }
                )
            }
        
            /**
             * Only url is required. data is passed through uncast, so any JavaScript value reaches
             * the request unchanged, and each optional field is cast to its expected type,
             * throwing if the caller sent a different type. The argument order must match the
             * RequestOptions constructor.
             */
            fun createUTSRequestOptions(
                options: UTSJSONObject
            ): RequestOptions<Any?> {
                // The response data type parameter is fixed at Any?, so success callbacks receive
                // untyped data that JavaScript interprets itself.
                return RequestOptions<Any?>(
                    options["url"] as String, options["data"], options["header"] as UTSJSONObject?, options["method"] as String?, options["timeout"] as Number?, options["enableQuic"] as Boolean?, options["dataType"] as String?, options["responseType"] as String?, options["sslVerify"] as Boolean?, options["withCredentials"] as Boolean?, options["firstIpv4"] as Boolean?, options["enableChunked"] as Boolean?, if (options.hasOwnProperty("success") && options["success"] != null) {
    ((options["success"] as UTSCallback).fnJS ?: (fun(res: RequestSuccess<Any?>){
        (options["success"] as UTSCallback).invoke(res)
    }).also{
        (options["success"] as UTSCallback).fnJS = it
    }) as (RequestSuccess<Any?>) -> Unit
} else {
    null
    }, if (options.hasOwnProperty("fail") && options["fail"] != null) {
    ((options["fail"] as UTSCallback).fnJS ?: (fun(res: RequestFail){
        (options["fail"] as UTSCallback).invoke(res)
    }).also{
        (options["fail"] as UTSCallback).fnJS = it
    }) as (RequestFail) -> Unit
} else {
    null
    }, if (options.hasOwnProperty("complete") && options["complete"] != null) {
    ((options["complete"] as UTSCallback).fnJS ?: (fun(res: Any){
        (options["complete"] as UTSCallback).invoke(res)
    }).also{
        (options["complete"] as UTSCallback).fnJS = it
    }) as (Any) -> Unit
} else {
    null
    }
                )
            }
        
            /**
             * Builds one entry of the upload files list, where uri is required, name is optional
             * and file is passed through uncast.
             */
            fun createUTSUploadFileOptionFiles(
                options: UTSJSONObject
            ): UploadFileOptionFiles {
                return UploadFileOptionFiles(
                    options["name"] as String?, options["uri"] as String, options["file"]
                )
            }
        
            /**
             * Follows the same pattern as the request factory, with files as the one nested field
             * converted element by element.
             */
            fun createUTSUploadFileOptions(
                options: UTSJSONObject
            ): UploadFileOptions {
                return UploadFileOptions(
                    options["url"] as String, options["filePath"] as String?, options["name"] as String?, if (options.hasOwnProperty("files") && options["files"] != null) {
    // Each array element is converted by the files factory and keeps its position. A null element
    // fails on the non-null assertion, so a list like [{uri}, null] throws instead of skipping the
    // hole.
    UTSArray.from(options["files"] as UTSArray<UTSJSONObject>) { item: UTSJSONObject?, _: Number ->
        return@from createUTSUploadFileOptionFiles(item!!)
    }
} else {
    null
    }, options["header"] as UTSJSONObject?, options["formData"] as UTSJSONObject?, options["timeout"] as Number?, if (options.hasOwnProperty("success") && options["success"] != null) {
    ((options["success"] as UTSCallback).fnJS ?: (fun(res: UploadFileSuccess){
        (options["success"] as UTSCallback).invoke(res)
    }).also{
        (options["success"] as UTSCallback).fnJS = it
    }) as (UploadFileSuccess) -> Unit
} else {
    null
    }, if (options.hasOwnProperty("fail") && options["fail"] != null) {
    ((options["fail"] as UTSCallback).fnJS ?: (fun(res: UploadFileFail){
        (options["fail"] as UTSCallback).invoke(res)
    }).also{
        (options["fail"] as UTSCallback).fnJS = it
    }) as (UploadFileFail) -> Unit
} else {
    null
    }, if (options.hasOwnProperty("complete") && options["complete"] != null) {
    ((options["complete"] as UTSCallback).fnJS ?: (fun(res: Any){
        (options["complete"] as UTSCallback).invoke(res)
    }).also{
        (options["complete"] as UTSCallback).fnJS = it
    }) as (Any) -> Unit
} else {
    null
    }
                )
            }
        
        /**
         * Binds the dispatcher under the module name "_uni-network". JavaScript calls into this
         * module reach it only after this runs, and the numeric ids below must line up with the
         * ids the JavaScript side sends.
         */
        fun registerUTSMethod() {
            // Ids 0 to 2 start operations and take the options object alone, while ids 3 to 11 are
            // task methods whose first argument is the task instance itself.
            UTSBridge.registerUTSMethod("_uni-network", fun(methodId: Number, args: Array<Any?>): Any? {
                if (methodId.numberEquals(0)) {
                    var _len = args.size
                    // An exact count of one is enforced, so any extra or missing argument fails
                    // before the options are read.
                    if (_len != 1) {
                        throw UTSError("request parameters length error, got " + args.size + " parameters")
                    }
                    val options = UniUTSMethodRegister.createUTSRequestOptions(args[0] as UTSJSONObject)
                    // The returned task is registered so JavaScript holds a reference it can pass
                    // back as args[0] for the abort and listener ids.
                    return UTSBridge.registerJavaScriptClassInstance(request<Any?>(options))
                } else 
                if (methodId.numberEquals(1)) {
                    var _len = args.size
                    if (_len != 1) {
                        throw UTSError("uploadFile parameters length error, got " + args.size + " parameters")
                    }
                    return UTSBridge.registerJavaScriptClassInstance(uploadFile(UniUTSMethodRegister.createUTSUploadFileOptions(args[0] as UTSJSONObject)))
                } else 
                if (methodId.numberEquals(2)) {
                    var _len = args.size
                    if (_len != 1) {
                        throw UTSError("downloadFile parameters length error, got " + args.size + " parameters")
                    }
                    return UTSBridge.registerJavaScriptClassInstance(downloadFile(UniUTSMethodRegister.createUTSDownloadFileOptions(args[0] as UTSJSONObject)))
                } else 
                if (methodId.numberEquals(3)) {
                    // For task methods the error message reports args.size minus one, counting
                    // only the caller's visible arguments without the task. For example, an abort
                    // call with one extra argument has size 2 and reports 1.
                    var _len = args.size
                    if (_len != 1) {
                        throw UTSError("DownloadTask.abort parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    // The cast assumes the caller passed the task that downloadFile returned; any
                    // other object makes the cast throw.
                    return (args[0] as DownloadTask).abort()
                } else 
                if (methodId.numberEquals(4)) {
                    var _len = args.size
                    if (_len != 2) {
                        throw UTSError("DownloadTask.onProgressUpdate parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    // Reusing the cached fnJS means registering the same JavaScript callback twice
                    // hands the task the same function object both times.
                    return (args[0] as DownloadTask).onProgressUpdate(((args[1] as UTSCallback).fnJS ?: (fun(res: OnProgressDownloadResult){
                (args[1] as UTSCallback).invoke(res)
            }).also{
        (args[1] as UTSCallback).fnJS = it
    }) as (OnProgressDownloadResult) -> Unit)
                } else 
                if (methodId.numberEquals(5)) {
                    var _len = args.size
                    if (_len != 1) {
                        throw UTSError("RequestTask.abort parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as RequestTask).abort()
                } else 
                if (methodId.numberEquals(6)) {
                    var _len = args.size
                    if (_len != 2) {
                        throw UTSError("RequestTask.onChunkReceived parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as RequestTask).onChunkReceived(((args[1] as UTSCallback).fnJS ?: (fun(res: RequestTaskOnChunkReceivedListenerResult){
                (args[1] as UTSCallback).invoke(res)
            }).also{
        (args[1] as UTSCallback).fnJS = it
    }) as (RequestTaskOnChunkReceivedListenerResult) -> Unit)
                } else 
                if (methodId.numberEquals(7)) {
                    // The off methods accept one or two arguments. With only the task, the code
                    // falls through to an off call with null. With two, the second argument may be
                    // null, a callback or a number, and any other count throws.
                    var _len = args.size
                    if (_len != 1) {
                        if (_len != 2) {
                            throw UTSError("RequestTask.offChunkReceived parameters length error, got " + (args.size - 1) + " parameters")
                        }
                        // A UTSCallback is turned into its cached function, which is the same
                        // object an earlier onChunkReceived call registered, while a non-callback
                        // value is cast to Number and throws if it is anything else. For example,
                        // [task, 3] passes 3 and [task, null] passes null.
                        return (args[0] as RequestTask).offChunkReceived(if (args[1] != null) {
    if (args[1] is UTSCallback) {((args[1] as UTSCallback).fnJS ?: (fun(res: RequestTaskOnChunkReceivedListenerResult){
        (args[1] as UTSCallback).invoke(res)
    }).also{
        (args[1] as UTSCallback).fnJS = it
    }) as (RequestTaskOnChunkReceivedListenerResult) -> Unit} else {args[1] as Number}
} else {
    null
    })
                    }
                    // Reached only when args holds just the task, so passing null here takes the
                    // same path as an explicit null second argument.
                    return (args[0] as RequestTask).offChunkReceived(null)
                } else 
                if (methodId.numberEquals(8)) {
                    var _len = args.size
                    if (_len != 2) {
                        throw UTSError("RequestTask.onHeadersReceived parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as RequestTask).onHeadersReceived(((args[1] as UTSCallback).fnJS ?: (fun(res: RequestTaskOnHeadersReceivedListenerResult){
                (args[1] as UTSCallback).invoke(res)
            }).also{
        (args[1] as UTSCallback).fnJS = it
    }) as (RequestTaskOnHeadersReceivedListenerResult) -> Unit)
                } else 
                if (methodId.numberEquals(9)) {
                    var _len = args.size
                    if (_len != 1) {
                        if (_len != 2) {
                            throw UTSError("RequestTask.offHeadersReceived parameters length error, got " + (args.size - 1) + " parameters")
                        }
                        // Uses the same three-way conversion as offChunkReceived, so a callback
                        // given earlier to onHeadersReceived resolves to the same cached function.
                        return (args[0] as RequestTask).offHeadersReceived(if (args[1] != null) {
    if (args[1] is UTSCallback) {((args[1] as UTSCallback).fnJS ?: (fun(res: RequestTaskOnHeadersReceivedListenerResult){
        (args[1] as UTSCallback).invoke(res)
    }).also{
        (args[1] as UTSCallback).fnJS = it
    }) as (RequestTaskOnHeadersReceivedListenerResult) -> Unit} else {args[1] as Number}
} else {
    null
    })
                    }
                    return (args[0] as RequestTask).offHeadersReceived(null)
                } else 
                if (methodId.numberEquals(10)) {
                    var _len = args.size
                    if (_len != 1) {
                        throw UTSError("UploadTask.abort parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as UploadTask).abort()
                } else 
                if (methodId.numberEquals(11)) {
                    var _len = args.size
                    if (_len != 2) {
                        throw UTSError("UploadTask.onProgressUpdate parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    // The upload progress listener uses a different result type from the download
                    // one, but it is cached on fnJS in the same way.
                    return (args[0] as UploadTask).onProgressUpdate(((args[1] as UTSCallback).fnJS ?: (fun(res: OnProgressUpdateResult){
                (args[1] as UTSCallback).invoke(res)
            }).also{
        (args[1] as UTSCallback).fnJS = it
    }) as (OnProgressUpdateResult) -> Unit)
                } else {
                    // Any id outside 0 to 11 ends here, and the id is printed in base 10 in the
                    // message; for example, id 12 reports methodId 12.
                    throw UTSError("methodId " + methodId.toString(10) + " not found in module " + "_uni-network")
                }
            })
        }
    }
		}
