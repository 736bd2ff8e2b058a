package uts.sdk.modules.DCloudUniZstdDecompress

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Zstandard 解压结果
 */
open class DecompressFileResult(
	@JsonNotNull
	var success: Boolean = false,
	@JsonNotNull
	var errCode: Number,
	@JsonNotNull
	var errMsg: String,
	@JsonNotNull
	var outputPath: String,
) : UTSObject()
