package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniZstdDecompress.DecompressFileResult
import uts.sdk.modules.DCloudUniZstdDecompress.__zstdDecompressFile
import kotlin.reflect.KFunction

// Zstandard 文件解压函数的引用
val __zstdDecompressFile: KFunction<DecompressFileResult> = ::__zstdDecompressFile
