/*
 * Checks an optional output-size limit, loads the native zstd library, runs a file-to-file
 * decompression, and turns every outcome into a DecompressFileResult. Failures go through
 * createDecompressFileFailure, which looks up the message for the code in DecompressFileUniErrors.
 * Success uses code 0 with an empty message. Every path, including failures, reports toPath as
 * outputPath.
 */
package uts.sdk.modules.DCloudUniZstdDecompress

import io.dcloud.uniapp.extapi.loadUasmSync
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo

/** maximumOutputSize 参数不是正整数 */
val DECOMPRESS_FILE_INVALID_MAXIMUM_OUTPUT_SIZE: Number = 9010001

/** zstd 解压失败 */
val DECOMPRESS_FILE_FAILED: Number = 9010002

/** Android so 库加载失败 */
val DECOMPRESS_FILE_ANDROID_SO_LOAD_FAILED: Number = 9010003

/** iOS xcframework 加载失败 */
val DECOMPRESS_FILE_IOS_XCFRAMEWORK_LOAD_FAILED: Number = 9010004

// 错误信息映射
val DecompressFileUniErrors = Map<Number, String>(
	_uA(
		_uA(
			DECOMPRESS_FILE_INVALID_MAXIMUM_OUTPUT_SIZE,
			"decompressFile:fail maximumOutputSize must be a positive integer"
		),
		_uA(
			DECOMPRESS_FILE_FAILED,
			"decompressFile:fail zstd decompression failed"
		),
		_uA(
			DECOMPRESS_FILE_ANDROID_SO_LOAD_FAILED,
			"decompressFile:fail unable to load Android so library (UnsatisfiedLinkError)"
		),
		_uA(
			DECOMPRESS_FILE_IOS_XCFRAMEWORK_LOAD_FAILED,
			"decompressFile:fail unable to find or load iOS XCFramework"
		)
	)
)

fun createDecompressFileSuccess(outputPath: String): DecompressFileResult {
	return DecompressFileResult(
		true,
		0,
		"",
		outputPath
	)
}

/**
 * A code that is not in the map gets an empty errMsg rather than null.
 */
fun createDecompressFileFailure(errCode: Number, outputPath: String): DecompressFileResult {
	return DecompressFileResult(
		false,
		errCode,
		DecompressFileUniErrors[errCode] ?: "",
		outputPath
	)
}

/**
 * 将 fromPath 处的 zstd 文件解压到 toPath
 */
fun __zstdDecompressFile(
	fromPath: String,
	toPath: String,
	maximumOutputSize: Number?
): DecompressFileResult {
	// A null limit skips this check and later uses the default limit in UniZstdDecompress. A limit
	// of 0 or -5 fails here, before any library is loaded.
	if (maximumOutputSize != null && maximumOutputSize <= 0) {
		return createDecompressFileFailure(
			DECOMPRESS_FILE_INVALID_MAXIMUM_OUTPUT_SIZE,
			toPath
		)
	}

	// The library must be loaded before decompress runs, because decompress is backed by an
	// external native method. UnsatisfiedLinkError is an Error, not an Exception, so it needs its
	// own catch to get its own code.
	try {
		// Android 版本逻辑
		loadUasmSync("libUasmUniZstdDecompress.so", fun(): UniZstdDecompress {
			return UniZstdDecompress
		})
	} catch (e: UnsatisfiedLinkError) {
		return createDecompressFileFailure(
			DECOMPRESS_FILE_ANDROID_SO_LOAD_FAILED,
			toPath
		)
	} catch (e: Exception) {
		return createDecompressFileFailure(
			DECOMPRESS_FILE_FAILED,
			toPath
		)
	}

	try {
		val result = if (maximumOutputSize != null) {
			UniZstdDecompress.decompress(
				fromPath,
				toPath,
				maximumOutputSize.toLong()
			)
		} else {
			UniZstdDecompress.decompress(
				fromPath,
				toPath
			)
		}
		// Every non-zero native return maps to the same DECOMPRESS_FILE_FAILED code, so the native
		// detail is lost.
		if (result != 0) {
			return createDecompressFileFailure(
				DECOMPRESS_FILE_FAILED,
				toPath
			)
		}
	} catch (e: Exception) {
		return createDecompressFileFailure(
			DECOMPRESS_FILE_FAILED,
			toPath
		)
	}

	return createDecompressFileSuccess(toPath)
}
