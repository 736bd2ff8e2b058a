package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniZstdDecompress.DecompressFileResult
import uts.sdk.modules.DCloudUniZstdDecompress.__zstdDecompressFile
import kotlin.reflect.KFunction3

// Zstandard 文件解压函数的引用
val __zstdDecompressFile: KFunction3<String, String, Number?, DecompressFileResult> = ::__zstdDecompressFile
