package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
	
	companion object {
		
		/*
		 * Maps a numeric method id to a call on the file system manager or on a
		 * Stats object, checking the argument count and casting each argument.
		 */
		fun invokeUTSMethod(methodId: Number, args: Array<Any?>): Any? {
			if (numberEquals(methodId, 0)) {
				if (args.size != 0) {
					throw UTSError("getFileSystemManager parameters length error, got ${args.size} parameters")
				}
				return UTSBridge.registerJavaScriptClassInstance(getFileSystemManager())
			} else 
			if (numberEquals(methodId, 1)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.access parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
				return receiver.access(createUTSAccessOptions(args[1] as UTSJSONObject))
			} else 
			if (numberEquals(methodId, 2)) {
				if (args.size != 2) {
					throw UTSError("FileSystemManager.accessSync parameters length error, got ${args.size - 1} parameters")
				}
				val receiver = args[0] as FileSystemManager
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
				val receiver = args[0] as Stats
				return receiver.mode
			} else 
			if (numberEquals(methodId, 48)) {
				val receiver = args[0] as Stats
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
				return receiver.mIsFile
			} else 
			if (numberEquals(methodId, 56)) {
				val receiver = args[0] as Stats
				receiver.mIsFile = args[1] as Boolean
				return true
			} else 
			if (numberEquals(methodId, 57)) {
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
				throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-fileSystemManager")
			}
		}
	}
}
