/*
 * Unpacks a zip file into a directory and packs files into a zip, leaving directory creation,
 * entry path resolution and per-file adding to ZipHelper. Both stream through 1 MB buffers and
 * close their streams with use, even when an IOException is thrown.
 */
package io.dcloud.uniappxv.utils

import io.dcloud.uniappxv.ZipHelper
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.copyTo
import kotlin.jvm.JvmStatic

class ZipUtil {
	companion object {
		@JvmStatic
		@Throws(IOException::class)
		fun unzip(zipFile: File, destinationDir: String) {
			val destFolder = File(destinationDir)
			ZipHelper.ensureDirectory(destFolder)
			// Each entry is resolved against this canonical absolute root rather than the raw
			// destination string.
			val zipRoot = destFolder.canonicalFile
			ZipInputStream(BufferedInputStream(FileInputStream(zipFile), 1024 * 1024)).use { zipInputStream ->
				var entry = zipInputStream.nextEntry
				while (entry != null) {
					val destFile = ZipHelper.resolveEntryFile(zipRoot, entry)
					if (entry.isDirectory) {
						ZipHelper.ensureDirectory(destFile)
					} else {
						// Parent folders are created for every file entry, because a zip does not
						// have to list a directory before the files inside it.
						ZipHelper.ensureDirectory(destFile.parentFile)
						BufferedOutputStream(FileOutputStream(destFile), 1024 * 1024).use { out ->
							zipInputStream.copyTo(out, 1024 * 1024)
						}
					}
					zipInputStream.closeEntry()
					entry = zipInputStream.nextEntry
				}
			}
		}


		// 接受文件集合和压缩文件路径
		@JvmStatic
		@Throws(IOException::class)
		fun zipFiles(files: Array<File?>, zipFile: File) {
			ZipHelper.ensureDirectory(zipFile.parentFile)
			ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), 1024 * 1024)).use { zos ->
				files.filterNotNull().forEach { file ->
					ZipHelper.addToZip(file, zos, "")
				}
			}
		}
	}
}
