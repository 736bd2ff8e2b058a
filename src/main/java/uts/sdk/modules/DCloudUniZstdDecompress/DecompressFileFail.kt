/*
 * Error shape for a failed Zstandard decompression, requiring a numeric errCode on top of
 * IUniError.
 */
package uts.sdk.modules.DCloudUniZstdDecompress

import io.dcloud.uniapp.IUniError

/**
 * Zstandard 解压失败的错误数据
 */
interface DecompressFileFail : IUniError {
	override var errCode: Number
}
