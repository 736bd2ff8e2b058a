/*
 * Connects a JavaScript file system API to Kotlin. registerUTSMethod hands invokeUTSMethod to
 * UTSBridge under one module name. invokeUTSMethod then maps each numeric method id to a call on a
 * FileSystemManager or a Stats receiver, which the caller passes in args[0]. Asynchronous calls
 * take one JSON options object, which a createUTS factory turns into a typed options value: the
 * factory casts the plain fields and turns the success, fail and complete entries into Kotlin
 * function values. Synchronous calls mostly cast positional arguments directly or use a factory
 * without callbacks. The only state touched is the fnJS slot on each UTSCallback passed in.
 */
package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

// Companion factory functions turn UTS JSON options into typed option objects and wire the
// success, fail and complete callbacks, caching each created wrapper in the callback's fnJS.
@Suppress("UNCHECKED_CAST")
open class UniUTSMethodRegister {

    /**
     * Everything sits in the companion object, so the bridge can take the plain function reference
     * ::invokeUTSMethod without creating an instance of the enclosing class. None of these
     * functions keep state of their own. The only thing they write is the fnJS field of the
     * UTSCallback objects found inside the options they are given.
     */
    companion object {
        /**
         * The arguments go to AccessOptions by position, in the order path, success, fail,
         * complete, so they must match that constructor's parameter order. A missing or null
         * "path" makes the non-null String cast throw a NullPointerException. A non-string value
         * throws ClassCastException before any callback is wrapped.
         */
        fun createUTSAccessOptions(options: UTSJSONObject): AccessOptions {
            return AccessOptions(
              options["path"] as String,
              if (options.hasOwnProperty("success") && options["success"] != null) {
                  // When an earlier call with the same UTSCallback object already created a
                  // wrapper, that stored function is found here and returned. No new lambda is
                  // built, so one callback always maps to one Kotlin function instance.
                  var fnJS = (options["success"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      // The wrapper captures the options object, not the callback.
                      // accessOptionsSuccessCallback looks up "success" again on every call.
                      // Because the wrapper is then cached on the callback, passing that same
                      // UTSCallback inside a different options object later reuses this wrapper,
                      // which still reads from this first object.
                      fnJS = { result: FileManagerSuccessResult ->
                          accessOptionsSuccessCallback(options, result)
                      }
                      (options["success"] as UTSCallback).fnJS = fnJS
                  }
                  // The cast to a function type is unchecked because of generic erasure, which the
                  // class-level UNCHECKED_CAST suppression allows. A cached function with a
                  // different parameter type passes this line. The mismatch only shows when the
                  // function is called and the lambda casts its argument.
                  fnJS as (FileManagerSuccessResult) -> Unit
              } else {
                  // This null branch covers two cases: the key is absent, or it is present with an
                  // explicit null value. In both cases AccessOptions receives no success handler.
                  null
              },
              if (options.hasOwnProperty("fail") && options["fail"] != null) {
                  // The fail slot repeats the success pattern. Its wrapper takes an
                  // IFileSystemManagerFail and forwards it through accessOptionsFailCallback.
                  var fnJS = (options["fail"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { fail: IFileSystemManagerFail ->
                          accessOptionsFailCallback(options, fail)
                      }
                      (options["fail"] as UTSCallback).fnJS = fnJS
                  }
                  // The cast is unchecked for the same erasure reason as the success slot.
                  fnJS as (IFileSystemManagerFail) -> Unit
              } else {
                  null
              },
              if (options.hasOwnProperty("complete") && options["complete"] != null) {
                  // The complete slot accepts a non-null Any in this factory. Several later
                  // factories type the complete parameter as Any? instead.
                  var fnJS = (options["complete"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { any: Any ->
                          accessOptionsCompleteCallback(options, any)
                      }
                      (options["complete"] as UTSCallback).fnJS = fnJS
                  }
                  fnJS as (Any) -> Unit
              } else {
                  null
              }
            )
        }

        /**
         * The helper looks the entry up again at call time instead of using a captured reference.
         * If "success" has been replaced on the options object, the new callback runs. If it has
         * been set to null, the non-null cast throws.
         */
        private fun accessOptionsSuccessCallback(options: UTSJSONObject, result: FileManagerSuccessResult) {
            (options["success"] as UTSCallback)(result)
        }

        /**
         * The fail forwarder re-reads the "fail" entry on each call and invokes it with the error
         * object.
         */
        private fun accessOptionsFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail) {
            (options["fail"] as UTSCallback)(fail)
        }

        /**
         * The complete forwarder re-reads "complete" on each call and passes through whatever
         * value it receives.
         */
        private fun accessOptionsCompleteCallback(options: UTSJSONObject, any: Any) {
            (options["complete"] as UTSCallback)(any)
        }
        /**
         * The arguments go positionally as filePath, encoding, data, then the three callbacks. The
         * encoding cast is nullable, so an absent key gives null. The data cast to non-null Any
         * accepts a value of any type, but a missing data entry throws.
         */
        fun createUTSAppendFileOptions(options: UTSJSONObject): AppendFileOptions {
            return AppendFileOptions(
              options["filePath"] as String,
              options["encoding"] as String?,
              options["data"] as Any,
              if (options.hasOwnProperty("success") && options["success"] != null) {
                  // The wrappers built below for appendFile follow the same cache-or-create steps
                  // as those for access, with their own forwarding helpers.
                  var fnJS = (options["success"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { result: FileManagerSuccessResult ->
                          appendFileOptionsSuccessCallback(options, result)
                      }
                      (options["success"] as UTSCallback).fnJS = fnJS
                  }
                  // Unchecked function-type cast; a wrongly typed cached function is only detected
                  // when it is called.
                  fnJS as (FileManagerSuccessResult) -> Unit
              } else {
                  null
              },
              if (options.hasOwnProperty("fail") && options["fail"] != null) {
                  var fnJS = (options["fail"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { fail: IFileSystemManagerFail ->
                          appendFileOptionsFailCallback(options, fail)
                      }
                      (options["fail"] as UTSCallback).fnJS = fnJS
                  }
                  fnJS as (IFileSystemManagerFail) -> Unit
              } else {
                  null
              },
              if (options.hasOwnProperty("complete") && options["complete"] != null) {
                  var fnJS = (options["complete"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { any: Any ->
                          appendFileOptionsCompleteCallback(options, any)
                      }
                      (options["complete"] as UTSCallback).fnJS = fnJS
                  }
                  fnJS as (Any) -> Unit
              } else {
                  null
              }
            )
        }

        /**
         * The appendFile forwarders re-read their callback entry from the options object on every
         * call.
         */
        private fun appendFileOptionsSuccessCallback(options: UTSJSONObject, result: FileManagerSuccessResult) {
            (options["success"] as UTSCallback)(result)
        }

        private fun appendFileOptionsFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail) {
            (options["fail"] as UTSCallback)(fail)
        }

        private fun appendFileOptionsCompleteCallback(options: UTSJSONObject, any: Any) {
            (options["complete"] as UTSCallback)(any)
        }
        /**
         * Here fd is read as a String, not a number. A numeric fd in the JSON fails the cast.
         */
        fun createUTSCloseOptions(options: UTSJSONObject): CloseOptions {
            return CloseOptions(
              options["fd"] as String,
              if (options.hasOwnProperty("success") && options["success"] != null) {
                  var fnJS = (options["success"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { result: FileManagerSuccessResult ->
                          closeOptionsSuccessCallback(options, result)
                      }
                      (options["success"] as UTSCallback).fnJS = fnJS
                  }
                  // The same cached function is returned for the same UTSCallback on every call to
                  // close.
                  fnJS as (FileManagerSuccessResult) -> Unit
              } else {
                  null
              },
              if (options.hasOwnProperty("fail") && options["fail"] != null) {
                  var fnJS = (options["fail"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { fail: IFileSystemManagerFail ->
                          closeOptionsFailCallback(options, fail)
                      }
                      (options["fail"] as UTSCallback).fnJS = fnJS
                  }
                  fnJS as (IFileSystemManagerFail) -> Unit
              } else {
                  null
              },
              if (options.hasOwnProperty("complete") && options["complete"] != null) {
                  var fnJS = (options["complete"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { any: Any ->
                          closeOptionsCompleteCallback(options, any)
                      }
                      (options["complete"] as UTSCallback).fnJS = fnJS
                  }
                  fnJS as (Any) -> Unit
              } else {
                  null
              }
            )
        }

        private fun closeOptionsSuccessCallback(options: UTSJSONObject, result: FileManagerSuccessResult) {
            (options["success"] as UTSCallback)(result)
        }

        private fun closeOptionsFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail) {
            (options["fail"] as UTSCallback)(fail)
        }

        private fun closeOptionsCompleteCallback(options: UTSJSONObject, any: Any) {
            (options["complete"] as UTSCallback)(any)
        }
        /**
         * The sync variant carries only fd and no callbacks, because invokeUTSMethod returns the
         * closeSync result directly.
         */
        fun createUTSCloseSyncOptions(options: UTSJSONObject): CloseSyncOptions {
            return CloseSyncOptions(
              options["fd"] as String
            )
        }
        /**
         * srcPath and destPath are both required strings and are passed in that order, before the
         * callbacks.
         */
        fun createUTSCopyFileOptions(options: UTSJSONObject): CopyFileOptions {
            return CopyFileOptions(
              options["srcPath"] as String,
              options["destPath"] as String,
              if (options.hasOwnProperty("success") && options["success"] != null) {
                  var fnJS = (options["success"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { result: FileManagerSuccessResult ->
                          copyFileSuccessCallback(options, result)
                      }
                      (options["success"] as UTSCallback).fnJS = fnJS
                  }
                  // As in the other factories, the cast relies on erasure and does not check the
                  // parameter type.
                  fnJS as (FileManagerSuccessResult) -> Unit
              } else {
                  null
              },
              if (options.hasOwnProperty("fail") && options["fail"] != null) {
                  var fnJS = (options["fail"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { fail: IFileSystemManagerFail ->
                          copyFileFailCallback(options, fail)
                      }
                      (options["fail"] as UTSCallback).fnJS = fnJS
                  }
                  fnJS as (IFileSystemManagerFail) -> Unit
              } else {
                  null
              },
              if (options.hasOwnProperty("complete") && options["complete"] != null) {
                  var fnJS = (options["complete"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { any: Any ->
                          copyFileCompleteCallback(options, any)
                      }
                      (options["complete"] as UTSCallback).fnJS = fnJS
                  }
                  fnJS as (Any) -> Unit
              } else {
                  null
              }
            )
        }

        /**
         * The copyFile forwarders, like the others, resolve the callback entry again each time
         * they run.
         */
        private fun copyFileSuccessCallback(options: UTSJSONObject, result: FileManagerSuccessResult) {
            (options["success"] as UTSCallback)(result)
        }

        private fun copyFileFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail) {
            (options["fail"] as UTSCallback)(fail)
        }

        private fun copyFileCompleteCallback(options: UTSJSONObject, any: Any) {
            (options["complete"] as UTSCallback)(any)
        }

        /**
         * Builds one EntryItem; createUTSReadZipEntryOptions calls it once for each element of its
         * entries array. path is required, and encoding may be absent, which gives null.
         */
        fun createUTSEntryItem(options: UTSJSONObject): EntryItem {
            return EntryItem(
                path =(options["path"] as String),
                encoding =(options["encoding"] as String?)
            )
        }
        /**
         * From here on, named arguments are used, so the argument order no longer has to match the
         * constructor. The wrappers call UTSCallback.invoke inline instead of going through
         * separate helper functions.
         */
        fun createUTSFStatOptions(options: UTSJSONObject): FStatOptions {
            return FStatOptions(
                fd =(options["fd"] as String),
                success = if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fnJS = (options["success"] as UTSCallback).fnJS
                    if (fnJS == null) {
                        // The inline lambda still looks up options["success"] on each call, so it
                        // stays bound to this options object in the same way as the helper-based
                        // wrappers.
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
                        // The complete wrapper passes on whatever single value the caller hands
                        // it.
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
        /**
         * Sync form: only the fd string, with no callbacks.
         */
        fun createUTSFStatSyncOptions(options: UTSJSONObject): FStatSyncOptions {
            return FStatSyncOptions(
                fd =(options["fd"] as String)
            )
        }
        /**
         * length is cast to a non-null Number, so any numeric box such as Int or Double is
         * accepted. An absent length throws.
         */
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
        /**
         * The sync truncate options keep the same required fd and length, without callbacks.
         */
        fun createUTSFTruncateFileSyncOptions(options: UTSJSONObject): FTruncateFileSyncOptions {
            return FTruncateFileSyncOptions(
                fd =(options["fd"] as String),
                length =(options["length"] as Number)
            )
        }
        /**
         * digestAlgorithm is optional; an absent key gives null and lets GetFileInfoOptions pick
         * its own default behaviour.
         */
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
        /**
         * filePath and flag are both required strings. The flag cast throws if the JSON leaves it
         * out.
         */
        fun createUTSOpenFileSyncOptions (options: UTSJSONObject): OpenFileSyncOptions {
          return OpenFileSyncOptions(options["filePath"] as String, options["flag"] as String)
        }

        /**
         * recursive is cast to non-null Boolean, so callers must always send it. An absent value
         * throws instead of defaulting to false.
         */
        fun createUTSMkDirOptions (options: UTSJSONObject): MkDirOptions {
          return MkDirOptions(options["dirPath"] as String, options["recursive"] as Boolean,
            if (options.hasOwnProperty("success") && options["success"] != null) {
              // The check and the store are written separately, and the function that is returned
              // is read back from fnJS afterwards. The result is therefore always whatever the
              // callback holds, whether that was just created or stored earlier.
              if ((options["success"] as UTSCallback).fnJS == null) {
                (options["success"] as UTSCallback).fnJS = { res: FileManagerSuccessResult -> (options["success"] as UTSCallback).invoke(res); Unit }
              }
              (options["success"] as UTSCallback).fnJS as (result: FileManagerSuccessResult) -> Unit
            } else null,
            if (options.hasOwnProperty("fail") && options["fail"] != null) {
              // Each wrapper ends with an explicit Unit, so the lambda returns Unit whatever
              // invoke itself returns.
              if ((options["fail"] as UTSCallback).fnJS == null) {
                (options["fail"] as UTSCallback).fnJS = { res: IFileSystemManagerFail -> (options["fail"] as UTSCallback).invoke(res); Unit }
              }
              (options["fail"] as UTSCallback).fnJS as (result: IFileSystemManagerFail) -> Unit
            } else null,
            if (options.hasOwnProperty("complete") && options["complete"] != null) {
              // Here the complete wrapper takes Any?, so a null completion value can be forwarded.
              if ((options["complete"] as UTSCallback).fnJS == null) {
                (options["complete"] as UTSCallback).fnJS = { res: Any? -> (options["complete"] as UTSCallback).invoke(res); Unit }
              }
              (options["complete"] as UTSCallback).fnJS as (result: Any?) -> Unit
            } else null)
        }

        /**
         * The open options mirror the sync variant's two required strings and add the three cached
         * callbacks.
         */
        fun createUTSOpenFileOptions (options: UTSJSONObject): OpenFileOptions {
          return OpenFileOptions(
            options["filePath"] as String, options["flag"] as String,
            if (options.hasOwnProperty("success") && options["success"] != null) {
              // The success result type is OpenFileSuccessResult. The cast leaves it unchecked at
              // this point.
              if ((options["success"] as UTSCallback).fnJS == null) {
                (options["success"] as UTSCallback).fnJS = { res: OpenFileSuccessResult -> (options["success"] as UTSCallback).invoke(res); Unit }
              }
              (options["success"] as UTSCallback).fnJS as (result: OpenFileSuccessResult) -> Unit
            } else null,
            if (options.hasOwnProperty("fail") && options["fail"] != null) {
              if ((options["fail"] as UTSCallback).fnJS == null) {
                (options["fail"] as UTSCallback).fnJS = { res: IFileSystemManagerFail -> (options["fail"] as UTSCallback).invoke(res); Unit }
              }
              (options["fail"] as UTSCallback).fnJS as (result: IFileSystemManagerFail) -> Unit
            } else null,
            if (options.hasOwnProperty("complete") && options["complete"] != null) {
              if ((options["complete"] as UTSCallback).fnJS == null) {
                (options["complete"] as UTSCallback).fnJS = { res: Any? -> (options["complete"] as UTSCallback).invoke(res); Unit }
              }
              (options["complete"] as UTSCallback).fnJS as (result: Any?) -> Unit
            } else null)
        }

        /**
         * Both filePath and compressionAlgorithm are required; a missing algorithm throws at its
         * cast.
         */
        fun createUTSReadCompressedFileOptions (options: UTSJSONObject): ReadCompressedFileOptions {
          return ReadCompressedFileOptions(
            options["filePath"] as String, options["compressionAlgorithm"] as String,
            if (options.hasOwnProperty("success") && options["success"] != null) {
              // The success wrapper forwards a ReadCompressedFileResult to the JavaScript
              // callback.
              if ((options["success"] as UTSCallback).fnJS == null) {
                (options["success"] as UTSCallback).fnJS = { res: ReadCompressedFileResult -> (options["success"] as UTSCallback).invoke(res); Unit }
              }
              (options["success"] as UTSCallback).fnJS as (result: ReadCompressedFileResult) -> Unit
            } else null,
            if (options.hasOwnProperty("fail") && options["fail"] != null) {
              if ((options["fail"] as UTSCallback).fnJS == null) {
                (options["fail"] as UTSCallback).fnJS = { res: IFileSystemManagerFail -> (options["fail"] as UTSCallback).invoke(res); Unit }
              }
              (options["fail"] as UTSCallback).fnJS as (result: IFileSystemManagerFail) -> Unit
            } else null,
            if (options.hasOwnProperty("complete") && options["complete"] != null) {
              if ((options["complete"] as UTSCallback).fnJS == null) {
                (options["complete"] as UTSCallback).fnJS = { res: Any? -> (options["complete"] as UTSCallback).invoke(res); Unit }
              }
              (options["complete"] as UTSCallback).fnJS as (result: Any?) -> Unit
            } else null)
        }

        /**
         * Only callbacks are taken. An empty options object produces options with all three
         * handlers null.
         */
        fun createUTSGetSavedFileListOptions (options: UTSJSONObject): GetSavedFileListOptions {
          return GetSavedFileListOptions(
            if (options.hasOwnProperty("success") && options["success"] != null) {
              if ((options["success"] as UTSCallback).fnJS == null) {
                (options["success"] as UTSCallback).fnJS = { res: GetSavedFileListResult -> (options["success"] as UTSCallback).invoke(res); Unit }
              }
              (options["success"] as UTSCallback).fnJS as (result: GetSavedFileListResult) -> Unit
            } else null,
            if (options.hasOwnProperty("fail") && options["fail"] != null) {
              if ((options["fail"] as UTSCallback).fnJS == null) {
                (options["fail"] as UTSCallback).fnJS = { res: IFileSystemManagerFail -> (options["fail"] as UTSCallback).invoke(res); Unit }
              }
              (options["fail"] as UTSCallback).fnJS as (result: IFileSystemManagerFail) -> Unit
            } else null,
            if (options.hasOwnProperty("complete") && options["complete"] != null) {
              if ((options["complete"] as UTSCallback).fnJS == null) {
                (options["complete"] as UTSCallback).fnJS = { res: Any? -> (options["complete"] as UTSCallback).invoke(res); Unit }
              }
              (options["complete"] as UTSCallback).fnJS as (result: Any?) -> Unit
            } else null)
        }

        /**
         * An internal forwarder that looks up "fail" when it runs. If that entry is absent,
         * casting null to UTSCallback throws.
         */
        internal fun compressedFileFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail): Unit {
            (options.get("fail") as UTSCallback).invoke(fail)
        }

        /**
         * The completion forwarder passes a nullable result through unchanged.
         */
        internal fun compressedFileCompleteCallback(options: UTSJSONObject, result: Any?): Unit {
            (options.get("complete") as UTSCallback).invoke(result)
        }

        /**
         * Same cache-or-create behaviour, written as a single expression with the elvis operator.
         */
        fun createUTSReadDirOptions(options: UTSJSONObject): ReadDirOptions {
            val dirPath = options["dirPath"] as String
            return ReadDirOptions(dirPath,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    // The .also call binds only to the new lambda, because a postfix call binds
                    // more tightly than ?:. An existing fnJS is returned untouched, and only a
                    // freshly created wrapper is stored on the callback. The cast after the
                    // parentheses then applies to whichever of the two was chosen.
                    options["success"].let { callback ->
                        val c = callback as UTSCallback
                        (c.fnJS ?: { res: ReadDirSuccessResult ->
                            (options["success"] as UTSCallback).invoke(res)
                            // The explicit Unit fixes the lambda's return type, so it fits the
                            // (ReadDirSuccessResult) -> Unit cast.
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

        /**
         * encoding comes before filePath in the ReadFileOptions call. This order is the reverse of
         * the read order in other factories, so keep it if the lines are rearranged.
         */
        fun createUTSReadFileOptions(options: UTSJSONObject): ReadFileOptions {
            val encoding = options["encoding"] as String?
            val filePath = options["filePath"] as String
            return ReadFileOptions(encoding, filePath,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    // The same elvis-and-also form as readdir: only a newly built wrapper gets
                    // cached.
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

        /**
         * arrayBuffer and fd are required; length, offset and position are nullable numbers left
         * null when absent. The callbacks go positionally in the order complete, fail, success, so
         * they reach ReadOption's constructor by position, not by name.
         */
        fun createUTSReadOption(options: UTSJSONObject): ReadOption {
            val buffer = options["arrayBuffer"] as ArrayBuffer
            val fd = options["fd"] as String
            val length = options["length"] as Number?
            val offset = options["offset"] as Number?
            val position = options["position"] as Number?
            return ReadOption(buffer, fd, length, offset, position,
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    // The complete wrapper is built first here because it is the first callback
                    // argument ReadOption receives.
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
                    // The success wrapper forwards a ReadSuccessCallbackResult to the JavaScript
                    // callback.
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

        /**
         * Same field casts as the async read option, but without callbacks, for readSync.
         */
        fun createUTSReadSyncOption(options: UTSJSONObject): ReadSyncOption {
            val buffer = options["arrayBuffer"] as ArrayBuffer
            val fd = options["fd"] as String
            val length = options["length"] as Number?
            val offset = options["offset"] as Number?
            val position = options["position"] as Number?
            return ReadSyncOption(buffer, fd, length, offset, position)
        }
        /**
         * filePath is required and encoding is optional. options.get is the same lookup as
         * indexing with brackets.
         */
        fun createUTSReadZipEntryOptions(options: UTSJSONObject): ReadZipEntryOptions {
            val filePath = options.get("filePath") as String
            val encoding = options.get("encoding") as String?
            val entries = if (options.hasOwnProperty("entries") && options.get("entries") != null) {
                val o1 = options.get("entries")
                // UTSArray.from maps each element through createUTSEntryItem and ignores the index
                // argument. An element that is not a UTSJSONObject, or that lacks a path, throws
                // partway through the mapping.
                UTSArray.from(o1 as UTSArray<UTSJSONObject>) { o, _ ->
                    createUTSEntryItem(o as UTSJSONObject)
                }
            } else {
                null
            }
            val success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                // o1 is used only to read the cached value. The store below looks the callback up
                // again through options, which yields the same object.
                val o1 = options.get("success") as UTSCallback
                // Reuse the wrapper cached on the callback, creating it on first use
                var fnJS = o1.fnJS
                if (fnJS == null) {
                    // Declaring the wrapper's function type explicitly gives the lambda's result
                    // parameter its type, so that parameter needs no annotation of its own.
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
            // Named arguments tie each value to its parameter, so reordering this call is
            // harmless.
            return ReadZipEntryOptions(filePath = filePath, encoding = encoding, entries = entries, success = success, fail = fail, complete = complete)
        }

        /**
         * Only filePath is required, followed by the usual three cached callback wrappers.
         */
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

        /**
         * oldPath and newPath are both required strings; either one missing throws before any
         * callback is touched.
         */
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

        /**
         * As with mkdir, recursive is a required Boolean here and is not defaulted.
         */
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
        /**
         * tempFilePath is required and filePath is optional. The trailing comma after the last
         * argument is allowed by Kotlin and has no effect.
         */
        fun createUTSSaveFileOptions(options: UTSJSONObject): SaveFileOptions {
            return SaveFileOptions(
                options["tempFilePath"] as String,
                options["filePath"] as String?,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    // The cached value is cast to a nullable function type before the null check.
                    // When fnJS is not set yet, null therefore passes through without throwing.
                    var fn = ((options["success"] as UTSCallback).fnJS as ((SaveFileSuccessResult) -> Unit)?)
                    if (fn == null) {
                        // The wrapper forwards through the numbered helper below, which re-reads
                        // "success" from the options object.
                        fn = { result: SaveFileSuccessResult -> createUTSSaveFileOptionsLambda109(options, result) };
                        (options["success"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = ((options["fail"] as UTSCallback).fnJS as ((IFileSystemManagerFail) -> Unit)?)
                    if (fn == null) {
                        fn = { fail: IFileSystemManagerFail -> createUTSSaveFileOptionsLambda111(options, fail) };
                        (options["fail"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = ((options["complete"] as UTSCallback).fnJS as ((Any?) -> Unit)?)
                    if (fn == null) {
                        // The completion wrapper accepts Any?, so a null completion value is
                        // forwarded unchanged.
                        fn = { value: Any? -> createUTSSaveFileOptionsLambda113(options, value) };
                        (options["complete"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                },
            )
        }
        /**
         * The three numbered helpers each forward to one callback entry, looked up again at call
         * time.
         */
        private fun createUTSSaveFileOptionsLambda109(`object`: UTSJSONObject, result: SaveFileSuccessResult): Unit {
            (`object`["success"] as UTSCallback)(result)
        }
        private fun createUTSSaveFileOptionsLambda111(`object`: UTSJSONObject, fail: IFileSystemManagerFail): Unit {
            (`object`["fail"] as UTSCallback)(fail)
        }
        private fun createUTSSaveFileOptionsLambda113(`object`: UTSJSONObject, value: Any?): Unit {
            (`object`["complete"] as UTSCallback)(value)
        }
        
        /**
         * length is required here, whereas truncateSync in invokeUTSMethod accepts a missing
         * length as null.
         */
        fun createUTSTruncateFileOptions(options: UTSJSONObject): TruncateFileOptions {
            return TruncateFileOptions(
                options["filePath"] as String,
                options["length"] as Number,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = ((options["success"] as UTSCallback).fnJS as ((FileManagerSuccessResult) -> Unit)?)
                    if (fn == null) {
                        fn = { result: FileManagerSuccessResult -> createUTSTruncateFileOptionsLambda121(options, result) };
                        (options["success"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = ((options["fail"] as UTSCallback).fnJS as ((IFileSystemManagerFail) -> Unit)?)
                    if (fn == null) {
                        fn = { fail: IFileSystemManagerFail -> createUTSTruncateFileOptionsLambda123(options, fail) };
                        (options["fail"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = ((options["complete"] as UTSCallback).fnJS as ((Any?) -> Unit)?)
                    if (fn == null) {
                        fn = { value: Any? -> createUTSTruncateFileOptionsLambda125(options, value) };
                        (options["complete"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                }
            )
        }
        /**
         * The wrappers here call the public unLink helpers defined further down instead of private
         * ones.
         */
        fun createUTSUnLinkOptions(options: UTSJSONObject): UnLinkOptions {
            return UnLinkOptions(
                options["filePath"] as String,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = ((options["success"] as UTSCallback).fnJS as ((FileManagerSuccessResult) -> Unit)?)
                    if (fn == null) {
                        fn = { result: FileManagerSuccessResult -> unLinkSuccessCallback(options, result) };
                        (options["success"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = ((options["fail"] as UTSCallback).fnJS as ((IFileSystemManagerFail) -> Unit)?)
                    if (fn == null) {
                        fn = { fail: IFileSystemManagerFail -> unLinkFailCallback(options, fail) };
                        (options["fail"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = ((options["complete"] as UTSCallback).fnJS as ((Any?) -> Unit)?)
                    if (fn == null) {
                        fn = { value: Any? -> unLinkCompleteCallback(options, value) };
                        (options["complete"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                }
            )
        }
        /**
         * path and recursive are both required. recursive throws if absent, as in mkdir and rmdir.
         */
        fun createUTSStatOptions(options: UTSJSONObject): StatOptions {
            return StatOptions(
                options["path"] as String,
                options["recursive"] as Boolean,
                if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = ((options["success"] as UTSCallback).fnJS as ((StatSuccessResult) -> Unit)?)
                    if (fn == null) {
                        fn = { result: StatSuccessResult -> createUTSStatOptionsLambda115(options, result) };
                        (options["success"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = ((options["fail"] as UTSCallback).fnJS as ((IFileSystemManagerFail) -> Unit)?)
                    if (fn == null) {
                        fn = { fail: IFileSystemManagerFail -> createUTSStatOptionsLambda117(options, fail) };
                        (options["fail"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = ((options["complete"] as UTSCallback).fnJS as ((Any?) -> Unit)?)
                    if (fn == null) {
                        fn = { value: Any? -> createUTSStatOptionsLambda119(options, value) };
                        (options["complete"] as UTSCallback).fnJS = fn
                    }
                    fn
                } else {
                    null
                }
            )
        }
        /**
         * These helpers share the same forwarding shape: read the entry again from the object and
         * invoke it with the value received.
         */
        private fun createUTSRmDirOptionsLambda103(`object`: UTSJSONObject, result: FileManagerSuccessResult): Unit {
            (`object`["success"] as UTSCallback)(result)
        }
        private fun createUTSRmDirOptionsLambda105(`object`: UTSJSONObject, fail: IFileSystemManagerFail): Unit {
            (`object`["fail"] as UTSCallback)(fail)
        }
        private fun createUTSRmDirOptionsLambda107(`object`: UTSJSONObject, value: Any?): Unit {
            (`object`["complete"] as UTSCallback)(value)
        }
        /**
         * Forwarders used by the truncate wrappers. Each one resolves its callback entry only when
         * it is called.
         */
        private fun createUTSTruncateFileOptionsLambda121(`object`: UTSJSONObject, result: FileManagerSuccessResult): Unit {
            (`object`["success"] as UTSCallback)(result)
        }
        private fun createUTSTruncateFileOptionsLambda123(`object`: UTSJSONObject, fail: IFileSystemManagerFail): Unit {
            (`object`["fail"] as UTSCallback)(fail)
        }
        private fun createUTSTruncateFileOptionsLambda125(`object`: UTSJSONObject, value: Any?): Unit {
            (`object`["complete"] as UTSCallback)(value)
        }
        /**
         * Forwarders used by the stat wrappers, which pass StatSuccessResult, the failure object
         * or a completion value through.
         */
        private fun createUTSStatOptionsLambda115(options: UTSJSONObject, result: StatSuccessResult): Unit {
            (options["success"] as UTSCallback)(result)
        }
        private fun createUTSStatOptionsLambda117(options: UTSJSONObject, fail: IFileSystemManagerFail): Unit {
            (options["fail"] as UTSCallback)(fail)
        }
        private fun createUTSStatOptionsLambda119(options: UTSJSONObject, value: Any?): Unit {
            (options["complete"] as UTSCallback)(value)
        }
        /**
         * The let call is made on a nullable value without ?., so it runs even when the entry is
         * missing, and the cast then throws. It does not silently skip the callback.
         */
        fun unLinkSuccessCallback(options: UTSJSONObject, result: FileManagerSuccessResult) {
            options["success"].let { (it as UTSCallback).invoke(result) }
        }

        fun unLinkFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail) {
            options["fail"].let { (it as UTSCallback).invoke(fail) }
        }

        fun unLinkCompleteCallback(options: UTSJSONObject, complete: Any?) {
            options["complete"].let { (it as UTSCallback).invoke(complete) }
        }

        /**
         * The three handler variables start as null and are assigned only when their entry is
         * present and not null. Each callback is handled independently of the others.
         */
        fun createUTSUnzipFileOptions(options: UTSJSONObject): UnzipFileOptions {
            val zipFilePath = options["zipFilePath"] as String
            val targetPath = options["targetPath"] as String
            var success: ((result: FileManagerSuccessResult) -> Unit)? = null
            var fail: ((result: IFileSystemManagerFail) -> Unit)? = null
            var complete: ((result: Any?) -> Unit)? = null
            // Reuse the callback's cached wrapper, or create one and cache it on the callback.
            if (options.hasOwnProperty("success") && options["success"] != null) {
                // After the as cast, callbackIt is smart-cast to UTSCallback within the
                // expression. This is what allows callbackIt.fnJS to be assigned inside .also
                // without a second cast.
                success = options["success"]!!.let { callbackIt -> (callbackIt as UTSCallback).fnJS ?: { result: FileManagerSuccessResult ->
                    options["success"]!!.let { (it as UTSCallback).invoke(result) }
                }.also { fnJS -> callbackIt.fnJS = fnJS } } as (result: FileManagerSuccessResult) -> Unit
            }
            // The !! cannot fail at this point, because the enclosing condition has just checked
            // that the entry is not null.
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
            // Named arguments pass the possibly null handlers to UnzipFileOptions.
            return UnzipFileOptions(zipFilePath = zipFilePath, targetPath = targetPath, success = success, fail = fail, complete = complete)
        }

        /**
         * The sync unzip takes only the two required path strings.
         */
        fun createUTSUnzipSyncOptions(options: UTSJSONObject): UnzipSyncOptions {
            return UnzipSyncOptions(zipFilePath = options["zipFilePath"] as String, targetPath = options["targetPath"] as String)
        }

        /**
         * encoding is optional and data must be present, though its type is not checked. This is
         * the same shape as appendFile, but built from local variables.
         */
        fun createUTSWriteFileOptions(options: UTSJSONObject): WriteFileOptions {
            val filePath = options["filePath"] as String
            val encoding = options["encoding"] as String?
            val data = options["data"] as Any
            var success: ((result: FileManagerSuccessResult) -> Unit)? = null
            var fail: ((result: IFileSystemManagerFail) -> Unit)? = null
            var complete: ((result: Any?) -> Unit)? = null
            // A handler is set only when its key is present with a non-null value; otherwise it
            // stays null.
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

        /**
         * fd and data are required. offset, length, position and encoding may each be absent and
         * then stay null for WriteOptions to resolve.
         */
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
                // A WriteResult is forwarded to the JavaScript success callback. The wrapper is
                // cached on first use, as in the other factories.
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

        /**
         * The same optional numeric fields as write, with no callbacks. A required field that is
         * missing still throws at its cast.
         */
        fun createUTSWriteSyncOptions(options: UTSJSONObject): WriteSyncOptions {
            return WriteSyncOptions(fd = options["fd"] as String, data = options["data"] as Any, encoding = options["encoding"] as String?, length = options["length"] as Number?, offset = options["offset"] as Number?, position = options["position"] as Number?)
        }

        /**
         * Registers the dispatcher under the module name "_uni-fileSystemManager". The same name
         * appears in the not-found error at the end of invokeUTSMethod.
         */
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-fileSystemManager", ::invokeUTSMethod)
        }
		
		/*
		 * Maps a numeric method id to a call on the file system manager or on a
		 * Stats object, checking the argument count and casting each argument.
		 */
		fun invokeUTSMethod(methodId: Number, args: Array<Any?>): Any? {
			// The id arrives as a Number of unknown boxed type. Kotlin's == would report a boxed
			// Double 1.0 and Int 1 as unequal, so each comparison goes through numberEquals
			// instead.
			if (numberEquals(methodId, 0)) {
				// getFileSystemManager has no receiver. It expects an empty array and reports
				// args.size without subtracting one.
				if (args.size != 0) {
					throw UTSError("getFileSystemManager parameters length error, got ${args.size} parameters")
				}
				// The new manager is wrapped by registerJavaScriptClassInstance before it is
				// returned. Every later FileSystemManager id expects such a receiver in args[0].
				return UTSBridge.registerJavaScriptClassInstance(getFileSystemManager())
			} else 
			if (numberEquals(methodId, 1)) {
				// args includes the receiver, so two entries mean receiver plus options. The
				// message subtracts one: for example, three entries reports "got 2 parameters".
				if (args.size != 2) {
					throw UTSError("FileSystemManager.access parameters length error, got ${args.size - 1} parameters")
				}
				// A receiver that is not a FileSystemManager throws ClassCastException here,
				// before the options are converted.
				val receiver = args[0] as FileSystemManager
				return receiver.access(createUTSAccessOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 2)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.accessSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				// The sync check takes a plain path string in args[1] instead of an options
				// object.
				return receiver.accessSync(filePath = args[1] as String)
			} else 
			if (numberEquals(methodId, 3)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.appendFile parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.appendFile(createUTSAppendFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 4)) {
				// The optional encoding is chosen by array length. Three entries (receiver, path,
				// data) pass null, and four pass args[3], which may also be an explicit null. Five
				// entries report "got 4 parameters".
				if (args.size == 3) {
					val receiver = args[0] as FileSystemManager
					return receiver.appendFileSync(filePath = args[1] as String, data = args[2] as Any, encoding = null)
				} else if (args.size == 4) {
					val receiver = args[0] as FileSystemManager
					return receiver.appendFileSync(filePath = args[1] as String, data = args[2] as Any, encoding = args[3] as String?)
				} else {
					throw UTSError("FileSystemManager.appendFileSync parameters length error, got ${args.size - 1} parameters")
				}
			} else 
			if (numberEquals(methodId, 5)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.close parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.close(createUTSCloseOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 6)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.closeSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.closeSync(createUTSCloseSyncOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 7)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.copyFile parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.copyFile(createUTSCopyFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 8)) {
				if (args.size != 3) {
					throw UTSError("FileSystemManager.copyFileSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.copyFileSync(srcPath = args[1] as String, destPath = args[2] as String)
			} else 
			if (numberEquals(methodId, 9)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.fstat parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.fstat(createUTSFStatOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 10)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.fstatSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				// The Stats result of fstatSync is wrapped with registerJavaScriptClassInstance,
				// unlike the other sync results, which are returned as they are. The Stats ids
				// below cast args[0] to Stats.
				return UTSBridge.registerJavaScriptClassInstance(receiver.fstatSync(createUTSFStatSyncOptions(args[1] as UTSJSONObject)))
			} else 
			if (numberEquals(methodId, 11)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.ftruncate parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.ftruncate(createUTSFTruncateFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 12)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.ftruncateSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.ftruncateSync(createUTSFTruncateFileSyncOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 13)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.getFileInfo parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.getFileInfo(createUTSGetFileInfoOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 14)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.getSavedFileList parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.getSavedFileList(createUTSGetSavedFileListOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 15)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.mkdir parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.mkdir(createUTSMkDirOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 16)) {
				if (args.size != 3) {
					throw UTSError("FileSystemManager.mkdirSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				// mkdirSync needs both values, so it requires exactly three entries; recursive has
				// no default.
				return receiver.mkdirSync(dirPath = args[1] as String, recursive = args[2] as Boolean)
			} else 
			if (numberEquals(methodId, 17)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.open parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.open(createUTSOpenFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 18)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.openSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.openSync(createUTSOpenFileSyncOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 19)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.readFile parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.readFile(createUTSReadFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 20)) {
				if (args.size == 2) {
					val receiver = args[0] as FileSystemManager
					// Two entries read with no encoding (null), three pass args[2] as the
					// encoding, and any other count throws.
					return receiver.readFileSync(filePath = args[1] as String, encoding = null)
				} else if (args.size == 3) {
					val receiver = args[0] as FileSystemManager
					return receiver.readFileSync(filePath = args[1] as String, encoding = args[2] as String?)
				} else {
					throw UTSError("FileSystemManager.readFileSync parameters length error, got ${args.size - 1} parameters")
				}
			} else 
			if (numberEquals(methodId, 21)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.read parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.read(createUTSReadOption(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 22)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.readSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.readSync(createUTSReadSyncOption(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 23)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.readdir parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.readdir(createUTSReadDirOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 24)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.readdirSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.readdirSync(dirPath = args[1] as String)
			} else 
			if (numberEquals(methodId, 25)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.readZipEntry parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				// The options object for readZipEntry goes through createUTSReadZipEntryOptions,
				// which also converts the entries array.
				return receiver.readZipEntry(createUTSReadZipEntryOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 26)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.rmdir parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.rmdir(createUTSRmDirOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 27)) {
				if (args.size != 3) {
					throw UTSError("FileSystemManager.rmdirSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.rmdirSync(dirPath = args[1] as String, recursive = args[2] as Boolean)
			} else 
			if (numberEquals(methodId, 28)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.rename parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.rename(createUTSRenameOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 29)) {
				if (args.size != 3) {
					throw UTSError("FileSystemManager.renameSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.renameSync(oldPath = args[1] as String, newPath = args[2] as String)
			} else 
			if (numberEquals(methodId, 30)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.removeSavedFile parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.removeSavedFile(createUTSRemoveSavedFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 31)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.readCompressedFile parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.readCompressedFile(createUTSReadCompressedFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 32)) {
				if (args.size != 3) {
					throw UTSError("FileSystemManager.readCompressedFileSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				// The second positional value is passed to the parameter named algorithm.
				return receiver.readCompressedFileSync(filePath = args[1] as String, algorithm = args[2] as String)
			} else 
			if (numberEquals(methodId, 33)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.saveFile parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.saveFile(createUTSSaveFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 34)) {
				if (args.size == 2) {
					val receiver = args[0] as FileSystemManager
					// With no destination argument, filePath is null and saveFileSync decides
					// where the file goes.
					return receiver.saveFileSync(tempFilePath = args[1] as String, filePath = null)
				} else if (args.size == 3) {
					val receiver = args[0] as FileSystemManager
					return receiver.saveFileSync(tempFilePath = args[1] as String, filePath = args[2] as String?)
				} else {
					throw UTSError("FileSystemManager.saveFileSync parameters length error, got ${args.size - 1} parameters")
				}
			} else 
			if (numberEquals(methodId, 35)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.stat parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.stat(createUTSStatOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 36)) {
				if (args.size != 3) {
					throw UTSError("FileSystemManager.statSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.statSync(path = args[1] as String, recursive = args[2] as Boolean)
			} else 
			if (numberEquals(methodId, 37)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.truncate parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.truncate(createUTSTruncateFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 38)) {
				if (args.size == 2) {
					val receiver = args[0] as FileSystemManager
					// Two entries truncate with a null length, and three pass args[2] as a
					// nullable Number.
					return receiver.truncateSync(filePath = args[1] as String, length = null)
				} else if (args.size == 3) {
					val receiver = args[0] as FileSystemManager
					return receiver.truncateSync(filePath = args[1] as String, length = args[2] as Number?)
				} else {
					throw UTSError("FileSystemManager.truncateSync parameters length error, got ${args.size - 1} parameters")
				}
			} else 
			if (numberEquals(methodId, 39)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.unlink parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.unlink(createUTSUnLinkOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 40)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.unlinkSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.unlinkSync(filePath = args[1] as String)
			} else 
			if (numberEquals(methodId, 41)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.unzip parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.unzip(createUTSUnzipFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 42)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.unzipSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.unzipSync(createUTSUnzipSyncOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 43)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.writeFile parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.writeFile(createUTSWriteFileOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 44)) {
				if (args.size == 3) {
					val receiver = args[0] as FileSystemManager
					// Same arity rule as appendFileSync: three entries give a null encoding and
					// four pass args[3].
					return receiver.writeFileSync(filePath = args[1] as String, data = args[2] as Any, encoding = null)
				} else if (args.size == 4) {
					val receiver = args[0] as FileSystemManager
					return receiver.writeFileSync(filePath = args[1] as String, data = args[2] as Any, encoding = args[3] as String?)
				} else {
					throw UTSError("FileSystemManager.writeFileSync parameters length error, got ${args.size - 1} parameters")
				}
			} else 
			if (numberEquals(methodId, 45)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.write parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.write(createUTSWriteOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 46)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.writeSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.writeSync(createUTSWriteSyncOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 47)) {
				// From 47 to 56, odd ids read a Stats property and even ids write it: mode, size,
				// lastAccessedTime, lastModifiedTime, then mIsFile. These branches skip the size
				// check, so a short array fails at the index or the cast with an exception other
				// than UTSError.
				val receiver = args[0] as Stats
				return receiver.mode
			} else 
			if (numberEquals(methodId, 48)) {
				val receiver = args[0] as Stats
				// The new value must be a non-null Number. Setters return true instead of Unit.
				receiver.mode = args[1] as Number
				return true
			} else 
			if (numberEquals(methodId, 49)) {
				val receiver = args[0] as Stats
				return receiver.size
			} else 
			if (numberEquals(methodId, 50)) {
				val receiver = args[0] as Stats
				receiver.size = args[1] as Number
				return true
			} else 
			if (numberEquals(methodId, 51)) {
				val receiver = args[0] as Stats
				return receiver.lastAccessedTime
			} else 
			if (numberEquals(methodId, 52)) {
				val receiver = args[0] as Stats
				receiver.lastAccessedTime = args[1] as Number
				return true
			} else 
			if (numberEquals(methodId, 53)) {
				val receiver = args[0] as Stats
				return receiver.lastModifiedTime
			} else 
			if (numberEquals(methodId, 54)) {
				val receiver = args[0] as Stats
				receiver.lastModifiedTime = args[1] as Number
				return true
			} else 
			if (numberEquals(methodId, 55)) {
				val receiver = args[0] as Stats
				// The mIsFile field is exposed directly through ids 55 and 56, separately from the
				// isFile method at id 58.
				return receiver.mIsFile
			} else 
			if (numberEquals(methodId, 56)) {
				val receiver = args[0] as Stats
				receiver.mIsFile = args[1] as Boolean
				return true
			} else 
			if (numberEquals(methodId, 57)) {
				// Stats methods take no arguments, so only the receiver may be present. Two
				// entries report "got 1 parameters".
				if (args.size != 1) {
					throw UTSError("Stats.isDirectory parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as Stats
				return receiver.isDirectory()
			} else 
			if (numberEquals(methodId, 58)) {
				if (args.size != 1) {
					throw UTSError("Stats.isFile parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as Stats
				return receiver.isFile()
			} else 
			{
				// Any id not matched above, such as one outside 0–58, ends here. The id is
				// formatted with the io.dcloud.uts toString extension using radix 10.
				throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-fileSystemManager")
			}
		}
    }
}
