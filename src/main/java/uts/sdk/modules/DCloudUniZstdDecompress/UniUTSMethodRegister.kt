/*
 * Registers one bridge handler for the "_uni-zstd-decompress" module that routes method id 0 to
 * __zstdDecompressFile. It chooses the call by argument count: two arguments pass a null limit,
 * and three pass the third argument as the limit. Any other count or method id throws UTSError.
 */
package uts.sdk.modules.DCloudUniZstdDecompress

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("_uni-zstd-decompress", fun(
				methodId: Number,
				args: Array<Any?>
			): Any? {
				return when {
					numberEquals(methodId, 0) -> {
						when (args.size) {
							2 -> return __zstdDecompressFile(
								args[0] as String,
								args[1] as String,
								null
							)
							3 -> return __zstdDecompressFile(
								args[0] as String,
								args[1] as String,
								args[2] as Number?
							)
							else -> throw UTSError("__zstdDecompressFile parameters length error, got " + args.size + " parameters")
						}
					}
					else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-zstd-decompress")
				}
			})
		}
	}
}
