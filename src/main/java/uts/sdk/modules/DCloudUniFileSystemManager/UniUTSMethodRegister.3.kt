package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

class UniUTSMethodRegister {
  // Each JS callback without a Kotlin function gets a wrapper that forwards to the callback.
  companion object {
        fun createUTSOpenFileSyncOptions (options: UTSJSONObject): OpenFileSyncOptions {
          return OpenFileSyncOptions(options["filePath"] as String, options["flag"] as String)
        }

        fun createUTSMkDirOptions (options: UTSJSONObject): MkDirOptions {
          return MkDirOptions(options["dirPath"] as String, options["recursive"] as Boolean,
            if (options.hasOwnProperty("success") && options["success"] != null) {
              if ((options["success"] as UTSCallback).fnJS == null) {
                (options["success"] as UTSCallback).fnJS = { res: FileManagerSuccessResult -> (options["success"] as UTSCallback).invoke(res); Unit }
              }
              (options["success"] as UTSCallback).fnJS as (result: FileManagerSuccessResult) -> Unit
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

        fun createUTSOpenFileOptions (options: UTSJSONObject): OpenFileOptions {
          return OpenFileOptions(
            options["filePath"] as String, options["flag"] as String,
            if (options.hasOwnProperty("success") && options["success"] != null) {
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

        fun createUTSReadCompressedFileOptions (options: UTSJSONObject): ReadCompressedFileOptions {
          return ReadCompressedFileOptions(
            options["filePath"] as String, options["compressionAlgorithm"] as String,
            if (options.hasOwnProperty("success") && options["success"] != null) {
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
  }
}
