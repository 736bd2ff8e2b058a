package uts.sdk.modules.DCloudUniZstdDecompress

/**
 * Zstandard 压缩文件解压工具
 */
object UniZstdDecompress {
	/** 默认最大解压缩文件大小：1TB */
	const val DEFAULT_MAX_DECOMPRESSED_SIZE = 1024L * 1024 * 1024 * 1024

	/**
	 * 对文件执行 zstd 解压
	 *
	 * @param inputPath zstd 数据 **文件** 的路径
	 * @param outputPath 输出 **文件** 的路径
	 * @param maxOutputSize 最大输出文件大小
	 *
	 * @return 成功则返回 0，失败返回非 0 值
	 */
	@JvmOverloads
	fun decompress(
		inputPath: String,
		outputPath: String,
		maxOutputSize: Long = DEFAULT_MAX_DECOMPRESSED_SIZE
	): Int {
		// 将 String 转换为字节数组
		val inputPathBytes = inputPath.toByteArray(Charsets.UTF_8)
		// Paths go to native code as UTF-8 bytes. No terminating zero byte is added here.
		val outputPathBytes = outputPath.toByteArray(Charsets.UTF_8)

		return nativeDecompressFile(inputPathBytes, outputPathBytes, maxOutputSize)
	}

	/**
	 * 执行 zstd 解压
	 */
	private external fun nativeDecompressFile(
		inputPathBytes: ByteArray,
		outputPathBytes: ByteArray,
		maxOutputSize: Long
	): Int
}
