/*
 * Zip helpers. One resolves an entry name against a destination directory and rejects paths that
 * leave it. Another creates missing directories. addToZip writes a file tree into a
 * ZipOutputStream recursively.
 */
package io.dcloud.uniappxv

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream

object ZipHelper {

    fun resolveEntryFile(destDir: File, entry: ZipEntry): File {
        val parent = destDir
        // Canonicalizing resolves segments such as "..", so an entry like "../x" lands outside the
        // destination and is rejected.
        val output = File(parent, entry.name).canonicalFile
        if (output != parent && !output.path.startsWith(parent.path + File.separator)) {
            throw ZipException("ZIP entry escapes destination directory: ${entry.name}")
        }
        return output
    }


    fun ensureDirectory(directory: File?) {
        // A null or already existing directory passes; an exception is thrown only when creation
        // fails.
        if (directory != null && !directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Failed to create directory: $directory")
        }
    }

    fun addToZip(file: File, zos: ZipOutputStream, basePath: String) {
        // A blank basePath yields just the file name; otherwise parent names are joined with the
        // platform separator.
        val name = "$basePath${if (basePath.isBlank()) "" else File.separator}${file.name}"
        
        // Directories add no entry of their own, so empty directories produce nothing in the
        // archive.
        if (file.isDirectory) {
            file.listFiles()?.forEach { child ->
                addToZip(child, zos, name)
            }
        } else {
            val entry = ZipEntry(name)
            zos.putNextEntry(entry)
            try {
                BufferedInputStream(FileInputStream(file), 1024 * 1024).use { input ->
                    input.copyTo(zos, 1024 * 1024)
                }
            } finally {
                zos.closeEntry()
            }
        }
    }
}
