package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// Companion factory functions turn UTS JSON options into typed option objects and wire the
// success, fail and complete callbacks, caching each created wrapper in the callback's fnJS.
open class UniUTSMethodRegister {

    companion object {
        fun createUTSAccessOptions(options: UTSJSONObject): AccessOptions {
            return AccessOptions(
              options["path"] as String,
              if (options.hasOwnProperty("success") && options["success"] != null) {
                  var fnJS = (options["success"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { result: FileManagerSuccessResult ->
                          accessOptionsSuccessCallback(options, result)
                      }
                      (options["success"] as UTSCallback).fnJS = fnJS
                  }
                  fnJS as (FileManagerSuccessResult) -> Unit
              } else {
                  null
              },
              if (options.hasOwnProperty("fail") && options["fail"] != null) {
                  var fnJS = (options["fail"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { fail: IFileSystemManagerFail ->
                          accessOptionsFailCallback(options, fail)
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

        private fun accessOptionsSuccessCallback(options: UTSJSONObject, result: FileManagerSuccessResult) {
            (options["success"] as UTSCallback)(result)
        }

        private fun accessOptionsFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail) {
            (options["fail"] as UTSCallback)(fail)
        }

        private fun accessOptionsCompleteCallback(options: UTSJSONObject, any: Any) {
            (options["complete"] as UTSCallback)(any)
        }
        fun createUTSAppendFileOptions(options: UTSJSONObject): AppendFileOptions {
            return AppendFileOptions(
              options["filePath"] as String,
              options["encoding"] as String?,
              options["data"] as Any,
              if (options.hasOwnProperty("success") && options["success"] != null) {
                  var fnJS = (options["success"] as UTSCallback).fnJS
                  if (fnJS == null) {
                      fnJS = { result: FileManagerSuccessResult ->
                          appendFileOptionsSuccessCallback(options, result)
                      }
                      (options["success"] as UTSCallback).fnJS = fnJS
                  }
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

        private fun appendFileOptionsSuccessCallback(options: UTSJSONObject, result: FileManagerSuccessResult) {
            (options["success"] as UTSCallback)(result)
        }

        private fun appendFileOptionsFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail) {
            (options["fail"] as UTSCallback)(fail)
        }

        private fun appendFileOptionsCompleteCallback(options: UTSJSONObject, any: Any) {
            (options["complete"] as UTSCallback)(any)
        }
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
        fun createUTSCloseSyncOptions(options: UTSJSONObject): CloseSyncOptions {
            return CloseSyncOptions(
              options["fd"] as String
            )
        }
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

        private fun copyFileSuccessCallback(options: UTSJSONObject, result: FileManagerSuccessResult) {
            (options["success"] as UTSCallback)(result)
        }

        private fun copyFileFailCallback(options: UTSJSONObject, fail: IFileSystemManagerFail) {
            (options["fail"] as UTSCallback)(fail)
        }

    }
}
