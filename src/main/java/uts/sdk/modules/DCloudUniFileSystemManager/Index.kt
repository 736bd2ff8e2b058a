/*
 * Implements the uni file system manager over java.io and java.nio. Each API resolves app paths to
 * absolute files, checks them, does the work, and reports any failure as a
 * FileSystemManagerFailImpl whose code maps to a reason text. Most APIs come in pairs. The sync
 * form returns or throws directly (unzipSync turns a failure into false), while the callback form
 * runs the same work through async, which routes the result to success or the error to fail, then
 * to complete. Open descriptors live in one shared table keyed by string ids, so open must come
 * before read, write, fstat, ftruncate and close, and close removes the entry.
 */
package uts.sdk.modules.DCloudUniFileSystemManager

import android.util.Base64
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import org.brotli.dec.BrotliInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Subject passed to every FileSystemManagerFailImpl, so errors from this module share one source
 * tag.
 */
val UniFileSystemManagerErrorSubject: String = "uni-fileSystemManager"

// errCode = 1300000 + the POSIX errno of the failure
val FS_NO_SUCH_FILE_OR_DIRECTORY: Number = 1300002
val FS_IO_ERROR: Number = 1300005
val FS_BAD_FILE_DESCRIPTOR: Number = 1300009
val FS_PERMISSION_DENIED: Number = 1300013
val FS_FILE_EXISTS: Number = 1300017
val FS_NOT_A_DIRECTORY: Number = 1300020
val FS_IS_A_DIRECTORY: Number = 1300021
val FS_INVALID_ARGUMENT: Number = 1300022
/**
 * 39 is ENOTEMPTY in the Linux errno numbering, which these codes follow.
 */
val FS_DIRECTORY_NOT_EMPTY: Number = 1300039

/**
 * Reason text per error code, read by fsError and by readZipEntry's per-entry failures; each FS_
 * code above has an entry here.
 */
private val fsReasons = mapOf<Number, String>(
    FS_NO_SUCH_FILE_OR_DIRECTORY to "no such file or directory",
    FS_IO_ERROR to "input/output error",
    FS_BAD_FILE_DESCRIPTOR to "bad file descriptor",
    FS_PERMISSION_DENIED to "permission denied",
    FS_FILE_EXISTS to "file already exists",
    FS_NOT_A_DIRECTORY to "not a directory",
    FS_IS_A_DIRECTORY to "illegal operation on a directory",
    FS_INVALID_ARGUMENT to "invalid argument",
    FS_DIRECTORY_NOT_EMPTY to "directory not empty",
)

/**
 * Type the fail callbacks receive; FileSystemManagerFailImpl is the implementation built in this
 * file.
 */
interface IFileSystemManagerFail : IUniError

/**
 * async and unzipSync catch exactly this type, so any other exception passes through them.
 */
open class FileSystemManagerFailImpl(errCode: Number, errMsg: String) :
    UniError(UniFileSystemManagerErrorSubject, errCode, errMsg), IFileSystemManagerFail

/**
 * Builds "<api>:fail <reason>, <path>"; e.g. readFileSync with FS_NO_SUCH_FILE_OR_DIRECTORY on
 * /a.txt gives "readFileSync:fail no such file or directory, /a.txt". The path argument often
 * carries extra detail instead, such as a bad flag or length.
 */
private fun fsError(api: String, code: Number, path: String): FileSystemManagerFailImpl =
    FileSystemManagerFailImpl(code, "$api:fail ${fsReasons[code]}, $path")

// ---- results ----
open class FileManagerSuccessResult(open var errMsg: String) : UTSObject()
/**
 * Stats of the file behind the descriptor, read from its path.
 */
open class FStatSuccessResult(open var errMsg: String, open var stats: Stats) : UTSObject()
/**
 * digest is lowercase hex; size is the file length in bytes.
 */
open class GetFileInfoSuccessResult(open var digest: String, open var size: Number, open var errMsg: String) : UTSObject()
/**
 * fd is the string later passed to read, write, fstat, ftruncate and close.
 */
open class OpenFileSuccessResult(open var fd: String, open var errMsg: String) : UTSObject()
/**
 * data is the decompressed content decoded as UTF-8 text.
 */
open class ReadCompressedFileResult(open var data: String) : UTSObject()
/**
 * fileList holds the paths of the regular files in the saved-files folder, sorted.
 */
open class GetSavedFileListResult(open var fileList: UTSArray<String>) : UTSObject()
/**
 * files are bare entry names, not paths, sorted.
 */
open class ReadDirSuccessResult(open var files: UTSArray<String>, open var errMsg: String) : UTSObject()
/**
 * data is a String when an encoding was given, else an ArrayBuffer of the bytes.
 */
open class ReadFileSuccessResult(open var data: Any) : UTSObject()
/**
 * bytesRead is how many bytes landed in arrayBuffer, 0 at end of file; arrayBuffer is the caller's
 * own buffer, filled in place.
 */
open class ReadSuccessCallbackResult(open var bytesRead: Number, open var arrayBuffer: ArrayBuffer, open var errMsg: String) : UTSObject()
open class ReadResult(open var bytesRead: Number, open var arrayBuffer: ArrayBuffer) : UTSObject()
/**
 * One entry's outcome in readZipEntry: data with "<api>:ok", or null data with a fail message when
 * the entry is missing.
 */
open class ZipFileItem(open var data: Any? = null, open var errMsg: String? = null) : UTSObject()
/**
 * result maps each entry name, or each requested path, to its ZipFileItem.
 */
open class EntriesResult(open var result: UTSJSONObject) : UTSObject()
open class SaveFileSuccessResult(open var savedFilePath: String) : UTSObject()
/**
 * path is "/" for the stat root and "/<relative path>" for entries below it.
 */
open class FileStats(open var path: String, open var stats: Stats) : UTSObject()
open class StatSuccessResult(open var errMsg: String, open var stats: UTSArray<FileStats>) : UTSObject()
/**
 * bytesWritten counts the bytes passed to the file after any offset/length slicing of an
 * ArrayBuffer.
 */
open class WriteResult(open var bytesWritten: Number, open var errMsg: String = "write:ok") : UTSObject()

/**
 * As statsOf fills it, mode packs a type bit (0x4000 for a folder, 0x8000 otherwise) with the nine
 * permission bits, times are whole seconds since the epoch, and size is 0 for folders.
 */
open class Stats(
    open var mode: Number,
    open var size: Number,
    open var lastAccessedTime: Number,
    open var lastModifiedTime: Number,
    open var mIsFile: Boolean,
) : UTSObject() {
    // Anything statsOf did not see as a folder, a symlink included, counts as a file.
    open fun isDirectory(): Boolean = !mIsFile
    open fun isFile(): Boolean = mIsFile
}

// ---- options ----
typealias FsFail = ((res: IFileSystemManagerFail) -> Unit)?
typealias FsComplete = ((res: Any) -> Unit)?
typealias FsSuccess = ((res: FileManagerSuccessResult) -> Unit)?

open class AccessOptions(open var path: String, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
/**
 * data is a String encoded with encoding (utf8 when null) or an ArrayBuffer whose encoding is
 * ignored; the file must already exist.
 */
open class AppendFileOptions(open var filePath: String, open var encoding: String?, open var data: Any, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class CloseOptions(open var fd: String, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class CloseSyncOptions(open var fd: String) : UTSObject()
open class CopyFileOptions(open var srcPath: String, open var destPath: String, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class EntryItem(open var path: String, open var encoding: String? = null) : UTSObject()
open class FStatOptions(open var fd: String, open var success: ((res: FStatSuccessResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class FStatSyncOptions(open var fd: String) : UTSObject()
/**
 * length is the new size in bytes; a larger value extends the file, a negative one fails.
 */
open class FTruncateFileOptions(open var fd: String, open var length: Number, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class FTruncateFileSyncOptions(open var fd: String, open var length: Number) : UTSObject()
/**
 * digestAlgorithm accepts md5 or sha1 in any case and defaults to md5.
 */
open class GetFileInfoOptions(open var filePath: String, open var digestAlgorithm: String? = null, open var success: ((res: GetFileInfoSuccessResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
/**
 * flag is one of r, r+, w, w+, wx, wx+, a, a+, ax, ax+, with any letter s ignored.
 */
open class OpenFileSyncOptions(open var filePath: String, open var flag: String) : UTSObject()
/**
 * recursive also creates missing parent folders; either way an existing dirPath fails.
 */
open class MkDirOptions(open var dirPath: String, open var recursive: Boolean, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class OpenFileOptions(open var filePath: String, open var flag: String, open var success: ((res: OpenFileSuccessResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
/**
 * Only "br" is accepted as compressionAlgorithm.
 */
open class ReadCompressedFileOptions(open var filePath: String, open var compressionAlgorithm: String, open var success: ((res: ReadCompressedFileResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class GetSavedFileListOptions(open var success: ((res: GetSavedFileListResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class ReadDirOptions(open var dirPath: String, open var success: ((res: ReadDirSuccessResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
/**
 * A null encoding gives the raw bytes as an ArrayBuffer instead of text.
 */
open class ReadFileOptions(open var encoding: String?, open var filePath: String, open var success: ((res: ReadFileSuccessResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
/**
 * offset and length select the slice of arrayBuffer to fill; position is the file offset to read
 * from, and when null the read continues from the descriptor's file pointer.
 */
open class ReadOption(open var arrayBuffer: ArrayBuffer, open var fd: String, open var length: Number? = null, open var offset: Number? = null, open var position: Number? = null, open var complete: FsComplete = null, open var fail: FsFail = null, open var success: ((res: ReadSuccessCallbackResult) -> Unit)? = null) : UTSObject()
open class ReadSyncOption(open var arrayBuffer: ArrayBuffer, open var fd: String, open var length: Number? = null, open var offset: Number? = null, open var position: Number? = null) : UTSObject()
/**
 * With entries null every file entry is read with encoding; otherwise each EntryItem's own
 * encoding wins over the shared one.
 */
open class ReadZipEntryOptions(open var filePath: String, open var encoding: String? = null, open var entries: UTSArray<EntryItem>? = null, open var success: ((res: EntriesResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class RemoveSavedFileOptions(open var filePath: String, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class RenameOptions(open var oldPath: String, open var newPath: String, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
/**
 * Without recursive only an empty folder is removed.
 */
open class RmDirOptions(open var dirPath: String, open var recursive: Boolean, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
/**
 * With filePath null the file moves into the app's saved-files folder under a random name.
 */
open class SaveFileOptions(open var tempFilePath: String, open var filePath: String? = null, open var success: ((res: SaveFileSuccessResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class TruncateFileOptions(open var filePath: String, open var length: Number, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class UnLinkOptions(open var filePath: String, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
/**
 * recursive also lists every file and folder below a folder path.
 */
open class StatOptions(open var path: String, open var recursive: Boolean, open var success: ((res: StatSuccessResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
/**
 * targetPath is created, parents included, when missing.
 */
open class UnzipFileOptions(open var zipFilePath: String, open var targetPath: String, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class UnzipSyncOptions(open var zipFilePath: String, open var targetPath: String) : UTSObject()
open class WriteFileOptions(open var filePath: String, open var encoding: String? = null, open var data: Any, open var success: FsSuccess = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
/**
 * offset and length only slice ArrayBuffer data; string data is written whole. position is ignored
 * for a descriptor opened in append mode.
 */
open class WriteOptions(open var fd: String, open var data: Any, open var offset: Number? = null, open var length: Number? = null, open var position: Number? = null, open var encoding: String? = null, open var success: ((res: WriteResult) -> Unit)? = null, open var fail: FsFail = null, open var complete: FsComplete = null) : UTSObject()
open class WriteSyncOptions(open var fd: String, open var data: Any, open var encoding: String? = null, open var length: Number? = null, open var offset: Number? = null, open var position: Number? = null) : UTSObject()

// ---- encodings ----
private fun charsetOf(api: String, encoding: String): Charset? = when (encoding.lowercase()) {
    "utf8", "utf-8" -> Charsets.UTF_8
    "ascii" -> Charsets.US_ASCII
    "binary", "latin1" -> Charsets.ISO_8859_1
    "ucs2", "ucs-2", "utf16le", "utf-16le" -> Charsets.UTF_16LE
    "base64", "hex" -> null
    else -> throw fsError(api, FS_INVALID_ARGUMENT, "unknown encoding: $encoding")
}

/**
 * Turns text into bytes: base64 and hex are parsed, other names go through charsetOf, and a null
 * encoding means utf8. Example: hex "0aff" gives the two bytes 0x0a and 0xff.
 */
private fun encode(api: String, text: String, encoding: String?): ByteArray {
    val name = encoding ?: "utf8"
    return try {
        when (name.lowercase()) {
            "base64" -> Base64.decode(text, Base64.DEFAULT)
            "hex" -> ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            else -> text.toByteArray(charsetOf(api, name)!!)
        }
    } catch (e: IllegalArgumentException) {
        // Bad base64 raises IllegalArgumentException and a bad hex digit raises
        // NumberFormatException, its subclass, so both end here as FS_INVALID_ARGUMENT naming the
        // encoding.
        throw fsError(api, FS_INVALID_ARGUMENT, "data is not valid $name")
    }
}

/**
 * Reverse of encode for read results: base64 without line breaks; hex as two lowercase digits per
 * byte, where "and 0xff" turns byte -1 into "ff" rather than a negative number; else the named
 * charset.
 */
private fun decode(api: String, bytes: ByteArray, encoding: String): String = when (encoding.lowercase()) {
    "base64" -> Base64.encodeToString(bytes, Base64.NO_WRAP)
    "hex" -> bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    else -> String(bytes, charsetOf(api, encoding)!!)
}

/**
 * Copies the bytes from index 0 up to the buffer's limit; working on a duplicate leaves the
 * caller's buffer position unchanged.
 */
private fun bytesOf(buffer: ArrayBuffer): ByteArray {
    val b = buffer.toByteBuffer().duplicate()
    b.rewind()
    return ByteArray(b.remaining()).also { b.get(it) }
}

/**
 * The encoding applies only to string data; ArrayBuffer bytes are taken as they are.
 */
private fun dataBytes(api: String, data: Any, encoding: String?): ByteArray = when (data) {
    is String -> encode(api, data, encoding)
    is ArrayBuffer -> bytesOf(data)
    else -> throw fsError(api, FS_INVALID_ARGUMENT, "data must be a string or an ArrayBuffer")
}

/** Text in [encoding], or the bytes as an ArrayBuffer when there is none. */
private fun dataOf(api: String, bytes: ByteArray, encoding: String?): Any =
    if (encoding == null) ArrayBuffer.fromByteBuffer(ByteBuffer.wrap(bytes)) else decode(api, bytes, encoding)

// ---- paths ----
private fun fileOf(path: String): File = File(UTSAndroid.convert2AbsFullPath(path))

/**
 * Fails with FS_NO_SUCH_FILE_OR_DIRECTORY when nothing is at the resolved path; files and folders
 * both pass.
 */
private fun existing(api: String, path: String): File {
    val file = fileOf(path)
    if (!file.exists()) throw fsError(api, FS_NO_SUCH_FILE_OR_DIRECTORY, path)
    return file
}

/**
 * For APIs that need file content: after the existence check, a folder fails with
 * FS_IS_A_DIRECTORY.
 */
private fun existingFile(api: String, path: String): File {
    val file = existing(api, path)
    if (file.isDirectory) throw fsError(api, FS_IS_A_DIRECTORY, path)
    return file
}

/**
 * For readdir, rmdir and similar: an existing non-folder fails with FS_NOT_A_DIRECTORY.
 */
private fun existingDirectory(api: String, path: String): File {
    val file = existing(api, path)
    if (!file.isDirectory) throw fsError(api, FS_NOT_A_DIRECTORY, path)
    return file
}

/** A file that is to be written: its folder must exist, and it must not be a folder. */
private fun writableFile(api: String, path: String): File {
    val file = fileOf(path)
    if (file.isDirectory) throw fsError(api, FS_IS_A_DIRECTORY, path)
    // A missing or non-folder parent fails before any write, so writes never create folders; a
    // missing file itself is allowed.
    if (file.parentFile?.isDirectory != true) throw fsError(api, FS_NO_SUCH_FILE_OR_DIRECTORY, path)
    return file
}

/**
 * Wraps real file operations so platform errors become module errors: SecurityException maps to
 * FS_PERMISSION_DENIED, and IOException maps to FS_IO_ERROR with its message appended. Other
 * exception types pass through unchanged.
 */
private fun <R> io(api: String, path: String, block: () -> R): R = try {
    block()
} catch (e: FileSystemManagerFailImpl) {
    // Checks made inside block keep their own code instead of being rewrapped.
    throw e
} catch (e: SecurityException) {
    throw fsError(api, FS_PERMISSION_DENIED, path)
} catch (e: IOException) {
    throw fsError(api, FS_IO_ERROR, "$path: ${e.message}")
}

/**
 * Reads attributes without following symlinks, so a link is described itself rather than its
 * target.
 */
private fun statsOf(file: File): Stats {
    val attrs = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    var perms = 0
    try {
        val bits = mapOf(
            PosixFilePermission.OWNER_READ to 256, PosixFilePermission.OWNER_WRITE to 128, PosixFilePermission.OWNER_EXECUTE to 64,
            PosixFilePermission.GROUP_READ to 32, PosixFilePermission.GROUP_WRITE to 16, PosixFilePermission.GROUP_EXECUTE to 8,
            PosixFilePermission.OTHERS_READ to 4, PosixFilePermission.OTHERS_WRITE to 2, PosixFilePermission.OTHERS_EXECUTE to 1,
        )
        // Each POSIX permission adds its octal bit. For example, rw-r--r-- gives 256+128+32+4 =
        // 420, so a regular file's mode is 0x8000 | 420 = 33188.
        Files.getPosixFilePermissions(file.toPath()).forEach { perms = perms or (bits[it] ?: 0) }
    } catch (e: UnsupportedOperationException) {
        // Where POSIX permissions are unsupported, read access sets the three read bits (292,
        // octal 444) and write access the three write bits (146, octal 222).
        perms = (if (file.canRead()) 292 else 0) or (if (file.canWrite()) 146 else 0)
    }
    // Only the folder and regular-file type bits are ever produced.
    val type = if (attrs.isDirectory) 0x4000 else 0x8000
    return Stats(
        type or perms,
        if (attrs.isDirectory) 0 else attrs.size(),
        attrs.lastAccessTime().toMillis() / 1000,
        attrs.lastModifiedTime().toMillis() / 1000,
        !attrs.isDirectory,
    )
}

// ---- open files ----
private class OpenFile(val file: File, val raf: RandomAccessFile, val append: Boolean)

// ---- the manager ----
open class FileSystemManager {
    /**
     * Descriptor table shared by all callers of this manager; every access locks on the map
     * itself. An entry lives from open until close removes it.
     */
    private val openFiles = HashMap<String, OpenFile>()
    /**
     * Descriptor counter: the first open yields "1", the next "2", and one manager never hands out
     * an id twice.
     */
    private val nextFd = AtomicInteger(0)

    /** Runs [block] as the async API [api]: its result to success, its error to fail, either to complete. */
    private fun <R : Any> async(api: String, success: ((R) -> Unit)?, fail: FsFail, complete: FsComplete, block: (String) -> R) {
        // block runs at once on the calling thread and receives the api name for its messages.
        val result: R = try {
            block(api)
        } catch (e: FileSystemManagerFailImpl) {
            // A module error goes to fail and then to complete, skipping success; any other
            // exception leaves async uncaught.
            fail?.invoke(e)
            complete?.invoke(e)
            return
        }
        // success and complete run outside the try, so an exception thrown by success is not
        // turned into a fail call.
        success?.invoke(result)
        complete?.invoke(result)
    }

    /**
     * Standard success result whose errMsg is "<api>:ok".
     */
    private fun ok(api: String) = FileManagerSuccessResult("$api:ok")

    /**
     * Looks up a live descriptor under the lock; an unknown or already closed fd fails with
     * FS_BAD_FILE_DESCRIPTOR.
     */
    private fun openFile(api: String, fd: String): OpenFile =
        synchronized(openFiles) { openFiles[fd] } ?: throw fsError(api, FS_BAD_FILE_DESCRIPTOR, fd)

    // access
    private fun doAccess(api: String, path: String) { existing(api, path) }
    /**
     * access only checks existence; files and folders both pass.
     */
    open fun access(options: AccessOptions) = async(options.success, options.fail, options.complete, "access") { doAccess(it, options.path); ok(it) }
    /**
     * Sync forms pass their own api name, so messages read e.g. "accessSync:fail ...", and they
     * throw instead of calling back.
     */
    open fun accessSync(filePath: String) = doAccess("accessSync", filePath)

    // appendFile
    private fun doAppendFile(api: String, filePath: String, data: Any, encoding: String?) {
        // Appending needs an existing file, unlike writeFile, which may create one.
        val file = existingFile(api, filePath)
        val bytes = dataBytes(api, data, encoding)
        io(api, filePath) { file.appendBytes(bytes) }
    }
    open fun appendFile(options: AppendFileOptions) = async(options.success, options.fail, options.complete, "appendFile") { doAppendFile(it, options.filePath, options.data, options.encoding); ok(it) }
    open fun appendFileSync(filePath: String, data: Any, encoding: String?) = doAppendFile("appendFileSync", filePath, data, encoding)

    // close
    private fun doClose(api: String, fd: String) {
        // The entry is removed before closing, so even if close throws the fd is gone from the
        // table and a second close fails with FS_BAD_FILE_DESCRIPTOR.
        val open = synchronized(openFiles) { openFiles.remove(fd) } ?: throw fsError(api, FS_BAD_FILE_DESCRIPTOR, fd)
        io(api, open.file.path) { open.raf.close() }
    }
    open fun close(options: CloseOptions) = async(options.success, options.fail, options.complete, "close") { doClose(it, options.fd); ok(it) }
    open fun closeSync(options: CloseSyncOptions) = doClose("closeSync", options.fd)

    // copyFile
    private fun doCopyFile(api: String, srcPath: String, destPath: String) {
        val src = existingFile(api, srcPath)
        val dest = writableFile(api, destPath)
        // Comparing canonical files stops a copy onto itself. copyTo with overwrite deletes the
        // target first, which here would be the source. The else branch only gives the if a value.
        io(api, srcPath) { if (src.canonicalFile != dest.canonicalFile) src.copyTo(dest, overwrite = true) else src }
    }
    open fun copyFile(options: CopyFileOptions) = async(options.success, options.fail, options.complete, "copyFile") { doCopyFile(it, options.srcPath, options.destPath); ok(it) }
    open fun copyFileSync(srcPath: String, destPath: String) = doCopyFile("copyFileSync", srcPath, destPath)

    // fstat
    open fun fstat(options: FStatOptions) = async(options.success, options.fail, options.complete, "fstat") {
        // Stats come from the file's path, not the open handle, so they show the file as it is on
        // disk now.
        FStatSuccessResult("$it:ok", statsOf(openFile(it, options.fd).file))
    }
    open fun fstatSync(options: FStatSyncOptions): Stats = statsOf(openFile("fstatSync", options.fd).file)

    // ftruncate
    private fun doFtruncate(api: String, fd: String, length: Number) {
        val open = openFile(api, fd)
        if (length.toLong() < 0) throw fsError(api, FS_INVALID_ARGUMENT, "length $length")
        io(api, open.file.path) { open.raf.setLength(length.toLong()) }
    }
    open fun ftruncate(options: FTruncateFileOptions) = async(options.success, options.fail, options.complete, "ftruncate") { doFtruncate(it, options.fd, options.length); ok(it) }
    open fun ftruncateSync(options: FTruncateFileSyncOptions) = doFtruncate("ftruncateSync", options.fd, options.length)

    // getFileInfo
    open fun getFileInfo(options: GetFileInfoOptions) = async(options.success, options.fail, options.complete, "getFileInfo") { api ->
        val file = existingFile(api, options.filePath)
        // Names are matched case-insensitively and mapped to the names MessageDigest.getInstance
        // expects.
        val algorithm = when ((options.digestAlgorithm ?: "md5").lowercase()) {
            "md5" -> "MD5"
            "sha1" -> "SHA-1"
            else -> throw fsError(api, FS_INVALID_ARGUMENT, "digestAlgorithm ${options.digestAlgorithm}")
        }
        // The whole file is read into memory to digest it.
        val digest = io(api, options.filePath) { MessageDigest.getInstance(algorithm).digest(file.readBytes()) }
        // Each digest byte becomes two lowercase hex digits; e.g. a 16-byte MD5 gives 32
        // characters.
        GetFileInfoSuccessResult(digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }, file.length(), "$api:ok")
    }

    // saved files
    private fun savedFilesDir(): File = File(UTSAndroid.getAppContext().filesDir, "uni-saved-files")

    /**
     * A missing saved-files folder lists as empty rather than failing, because listFiles then
     * gives null.
     */
    open fun getSavedFileList(options: GetSavedFileListOptions) = async(options.success, options.fail, options.complete, "getSavedFileList") {
        GetSavedFileListResult(UTSArray((savedFilesDir().listFiles() ?: arrayOf()).filter { f -> f.isFile }.map { f -> f.path }.sorted()))
    }

    /**
     * Returns the path the file ended up at.
     */
    private fun doSaveFile(api: String, tempFilePath: String, filePath: String?): String {
        val temp = existingFile(api, tempFilePath)
        val target = if (filePath == null) {
            savedFilesDir().mkdirs()
            // Name is a random UUID plus the temp file's extension: "photo.jpg" gives a name
            // ending in ".jpg", while "data" gets no extension.
            File(savedFilesDir(), UUID.randomUUID().toString() + temp.name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" })
        } else {
            writableFile(api, filePath)
        }
        io(api, tempFilePath) {
            // renameTo moves without copying when it can; when it returns false the content is
            // copied and the temp file deleted.
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
        }
        return target.path
    }
    open fun saveFile(options: SaveFileOptions) = async(options.success, options.fail, options.complete, "saveFile") { SaveFileSuccessResult(doSaveFile(it, options.tempFilePath, options.filePath)) }
    open fun saveFileSync(tempFilePath: String, filePath: String?): String = doSaveFile("saveFileSync", tempFilePath, filePath)

    open fun removeSavedFile(options: RemoveSavedFileOptions) = async(options.success, options.fail, options.complete, "removeSavedFile") { api ->
        val file = existingFile(api, options.filePath)
        // Only files directly inside the saved-files folder may be removed; comparing canonical
        // parents keeps paths with ".." from reaching elsewhere, and any other file fails with
        // FS_PERMISSION_DENIED.
        if (file.canonicalFile.parentFile != savedFilesDir().canonicalFile) throw fsError(api, FS_PERMISSION_DENIED, options.filePath)
        file.delete()
        ok(api)
    }

    // mkdir
    private fun doMkdir(api: String, dirPath: String, recursive: Boolean) {
        val dir = fileOf(dirPath)
        // An existing path fails even with recursive, so success always means this call made the
        // folder.
        if (dir.exists()) throw fsError(api, FS_FILE_EXISTS, dirPath)
        val made = if (recursive) dir.mkdirs() else {
            // Without recursive, the parent must already be a folder.
            if (dir.parentFile?.isDirectory != true) throw fsError(api, FS_NO_SUCH_FILE_OR_DIRECTORY, dirPath)
            dir.mkdir()
        }
        // mkdir or mkdirs returning false is reported as FS_PERMISSION_DENIED, with no finer
        // reason.
        if (!made) throw fsError(api, FS_PERMISSION_DENIED, dirPath)
    }
    open fun mkdir(options: MkDirOptions) = async(options.success, options.fail, options.complete, "mkdir") { doMkdir(it, options.dirPath, options.recursive); ok(it) }
    open fun mkdirSync(dirPath: String, recursive: Boolean) = doMkdir("mkdirSync", dirPath, recursive)

    // open
    private fun doOpen(api: String, filePath: String, flag: String): String {
        val file = fileOf(filePath)
        // Every letter s is dropped before checking, so "rs+" is treated as "r+" and "as" as "a".
        val f = flag.replace("s", "")
        if (f !in setOf("a", "ax", "a+", "ax+", "r", "r+", "w", "wx", "w+", "wx+")) throw fsError(api, FS_INVALID_ARGUMENT, "flag $flag")
        if (file.isDirectory) throw fsError(api, FS_IS_A_DIRECTORY, filePath)
        // Checks run in this order, so e.g. "wx" on an existing folder reports FS_IS_A_DIRECTORY,
        // not FS_FILE_EXISTS.
        if (f.startsWith("r") && !file.exists()) throw fsError(api, FS_NO_SUCH_FILE_OR_DIRECTORY, filePath)
        if (f.contains("x") && file.exists()) throw fsError(api, FS_FILE_EXISTS, filePath)
        // Flags that may create the file still need its parent folder.
        if (!file.exists() && file.parentFile?.isDirectory != true) throw fsError(api, FS_NO_SUCH_FILE_OR_DIRECTORY, filePath)
        // Only plain "r" opens read-only; every other flag opens read-write, which also creates a
        // missing file.
        val raf = io(api, filePath) { RandomAccessFile(file, if (f == "r") "r" else "rw") }
        // w flags empty an existing file right after opening.
        if (f.startsWith("w")) io(api, filePath) { raf.setLength(0) }
        val fd = nextFd.incrementAndGet().toString()
        // Append mode is stored with the handle so doWrite can seek to the end before each write.
        synchronized(openFiles) { openFiles[fd] = OpenFile(file, raf, f.startsWith("a")) }
        return fd
    }
    open fun open(options: OpenFileOptions) = async(options.success, options.fail, options.complete, "open") { OpenFileSuccessResult(doOpen(it, options.filePath, options.flag), "$it:ok") }
    open fun openSync(options: OpenFileSyncOptions): String = doOpen("openSync", options.filePath, options.flag)

    // readFile
    private fun doReadFile(api: String, filePath: String, encoding: String?): Any {
        val file = existingFile(api, filePath)
        return dataOf(api, io(api, filePath) { file.readBytes() }, encoding)
    }
    open fun readFile(options: ReadFileOptions) = async(options.success, options.fail, options.complete, "readFile") { ReadFileSuccessResult(doReadFile(it, options.filePath, options.encoding)) }
    open fun readFileSync(filePath: String, encoding: String?): Any = doReadFile("readFileSync", filePath, encoding)

    // read
    private fun doRead(api: String, buffer: ArrayBuffer, fd: String, length: Number?, offset: Number?, position: Number?): Number {
        val open = openFile(api, fd)
        val target = buffer.toByteBuffer()
        // offset and length address the target buffer, not the file. Example: capacity 16, offset
        // 4, length null gives count 12, filling indexes 4 to 15.
        val start = offset?.toInt() ?: 0
        val count = length?.toInt() ?: (target.capacity() - start)
        if (start < 0 || count < 0 || start + count > target.capacity()) throw fsError(api, FS_INVALID_ARGUMENT, "offset $start length $count")
        val bytes = ByteArray(count)
        val read = io(api, open.file.path) {
            // Seeking only when position is given lets successive reads continue from the file
            // pointer.
            if (position != null) open.raf.seek(position.toLong())
            open.raf.read(bytes, 0, count)
        }.coerceAtLeast(0)
        // Writing through a cleared duplicate puts bytes at absolute index start, whatever the
        // buffer's position and limit are, and leaves those unchanged for the caller.
        val view = target.duplicate()
        view.clear()
        view.position(start)
        view.put(bytes, 0, read)
        return read
    }
    open fun read(options: ReadOption) = async(options.success, options.fail, options.complete, "read") {
        ReadSuccessCallbackResult(doRead(it, options.arrayBuffer, options.fd, options.length, options.offset, options.position), options.arrayBuffer, "$it:ok")
    }
    open fun readSync(options: ReadSyncOption): ReadResult =
        ReadResult(doRead("readSync", options.arrayBuffer, options.fd, options.length, options.offset, options.position), options.arrayBuffer)

    // readdir
    private fun doReaddir(api: String, dirPath: String): UTSArray<String> =
        UTSArray((existingDirectory(api, dirPath).list() ?: arrayOf()).sorted())
    open fun readdir(options: ReadDirOptions) = async(options.success, options.fail, options.complete, "readdir") { ReadDirSuccessResult(doReaddir(it, options.dirPath), "$it:ok") }
    open fun readdirSync(dirPath: String): UTSArray<String> = doReaddir("readdirSync", dirPath)

    // readZipEntry
    open fun readZipEntry(options: ReadZipEntryOptions) = async(options.success, options.fail, options.complete, "readZipEntry") { api ->
        val file = existingFile(api, options.filePath)
        // Keys are entry names when reading all entries, or the requested paths exactly as given.
        val result = UTSJSONObject()
        io(api, options.filePath) {
            // use closes the ZipFile even when reading an entry throws.
            ZipFile(file).use { zip ->
                val wanted = options.entries
                if (wanted == null) {
                    // Folder entries are skipped, so only file contents appear.
                    for (entry in zip.entries()) {
                        if (!entry.isDirectory) result[entry.name] = readEntry(api, zip, entry, options.encoding)
                    }
                } else {
                    for (item in wanted) {
                        // Names inside a zip carry no leading slash, so "/a/b.txt" is looked up as
                        // "a/b.txt" but still reported under "/a/b.txt".
                        val entry = zip.getEntry(item.path.removePrefix("/"))
                        result[item.path] = if (entry == null) {
                            // A missing entry is recorded as a failed item instead of failing the
                            // whole call.
                            ZipFileItem(null, "$api:fail ${fsReasons[FS_NO_SUCH_FILE_OR_DIRECTORY]}, ${item.path}")
                        } else {
                            readEntry(api, zip, entry, item.encoding ?: options.encoding)
                        }
                    }
                }
            }
        }
        EntriesResult(result)
    }

    /**
     * Reads the entry fully; with encoding null the data is an ArrayBuffer.
     */
    private fun readEntry(api: String, zip: ZipFile, entry: ZipEntry, encoding: String?): ZipFileItem =
        ZipFileItem(dataOf(api, zip.getInputStream(entry).use { it.readBytes() }, encoding), "$api:ok")

    // rmdir
    private fun doRmdir(api: String, dirPath: String, recursive: Boolean) {
        val dir = existingDirectory(api, dirPath)
        // list() giving null counts as empty here.
        if (!recursive && !(dir.list()?.isEmpty() ?: true)) throw fsError(api, FS_DIRECTORY_NOT_EMPTY, dirPath)
        // A false result from delete or deleteRecursively becomes FS_PERMISSION_DENIED;
        // deleteRecursively may already have removed part of the tree when it returns false.
        if (!(if (recursive) dir.deleteRecursively() else dir.delete())) throw fsError(api, FS_PERMISSION_DENIED, dirPath)
    }
    open fun rmdir(options: RmDirOptions) = async(options.success, options.fail, options.complete, "rmdir") { doRmdir(it, options.dirPath, options.recursive); ok(it) }
    open fun rmdirSync(dirPath: String, recursive: Boolean) = doRmdir("rmdirSync", dirPath, recursive)

    // rename
    private fun doRename(api: String, oldPath: String, newPath: String) {
        val from = existing(api, oldPath)
        val to = fileOf(newPath)
        if (to.parentFile?.isDirectory != true) throw fsError(api, FS_NO_SUCH_FILE_OR_DIRECTORY, newPath)
        // renameTo gives no reason, so any refusal is reported as FS_PERMISSION_DENIED.
        if (!from.renameTo(to)) throw fsError(api, FS_PERMISSION_DENIED, "$oldPath -> $newPath")
    }
    open fun rename(options: RenameOptions) = async(options.success, options.fail, options.complete, "rename") { doRename(it, options.oldPath, options.newPath); ok(it) }
    open fun renameSync(oldPath: String, newPath: String) = doRename("renameSync", oldPath, newPath)

    // readCompressedFile
    private fun doReadCompressedFile(api: String, filePath: String, algorithm: String): String {
        // The algorithm is checked before the file, so a bad algorithm fails even for a missing
        // file.
        if (algorithm != "br") throw fsError(api, FS_INVALID_ARGUMENT, "compressionAlgorithm $algorithm")
        val file = existingFile(api, filePath)
        // The decompressed bytes are decoded as UTF-8 text.
        return io(api, filePath) { BrotliInputStream(FileInputStream(file)).use { String(it.readBytes(), Charsets.UTF_8) } }
    }
    open fun readCompressedFile(options: ReadCompressedFileOptions) = async(options.success, options.fail, options.complete, "readCompressedFile") {
        ReadCompressedFileResult(doReadCompressedFile(it, options.filePath, options.compressionAlgorithm))
    }
    open fun readCompressedFileSync(filePath: String, algorithm: String): String = doReadCompressedFile("readCompressedFileSync", filePath, algorithm)

    // stat
    private fun doStat(api: String, path: String, recursive: Boolean): UTSArray<FileStats> {
        val root = existing(api, path)
        val all = UTSArray<FileStats>()
        io(api, path) {
            // The root always comes first, under "/".
            all.push(FileStats("/", statsOf(root)))
            if (recursive && root.isDirectory) {
                // walkTopDown yields the root first, so drop(1) leaves only descendants, parents
                // before children, e.g. "/sub" then "/sub/a.txt".
                root.walkTopDown().drop(1).forEach { all.push(FileStats("/" + it.relativeTo(root).path, statsOf(it))) }
            }
        }
        return all
    }
    open fun stat(options: StatOptions) = async(options.success, options.fail, options.complete, "stat") { StatSuccessResult("$it:ok", doStat(it, options.path, options.recursive)) }
    open fun statSync(path: String, recursive: Boolean): UTSArray<FileStats> = doStat("statSync", path, recursive)

    // truncate
    private fun doTruncate(api: String, filePath: String, length: Number?) {
        val file = existingFile(api, filePath)
        // A null length, possible through truncateSync, truncates the file to empty.
        val to = length?.toLong() ?: 0L
        if (to < 0) throw fsError(api, FS_INVALID_ARGUMENT, "length $length")
        // Uses its own short-lived handle, independent of any descriptors open on the same file.
        io(api, filePath) { RandomAccessFile(file, "rw").use { it.setLength(to) } }
    }
    open fun truncate(options: TruncateFileOptions) = async(options.success, options.fail, options.complete, "truncate") { doTruncate(it, options.filePath, options.length); ok(it) }
    open fun truncateSync(filePath: String, length: Number?) = doTruncate("truncateSync", filePath, length)

    // unlink
    private fun doUnlink(api: String, filePath: String) {
        // Folders fail here with FS_IS_A_DIRECTORY; rmdir removes them.
        val file = existingFile(api, filePath)
        if (!file.delete()) throw fsError(api, FS_PERMISSION_DENIED, filePath)
    }
    open fun unlink(options: UnLinkOptions) = async(options.success, options.fail, options.complete, "unlink") { doUnlink(it, options.filePath); ok(it) }
    open fun unlinkSync(filePath: String) = doUnlink("unlinkSync", filePath)

    // unzip
    private fun doUnzip(api: String, zipFilePath: String, targetPath: String) {
        val zip = existingFile(api, zipFilePath)
        val target = fileOf(targetPath)
        // A missing target is created with its parents; if that fails, the error is
        // FS_NO_SUCH_FILE_OR_DIRECTORY.
        if (!target.isDirectory && !target.mkdirs()) throw fsError(api, FS_NO_SUCH_FILE_OR_DIRECTORY, targetPath)
        // Canonical root, so the prefix test below compares resolved paths.
        val root = target.canonicalFile
        io(api, zipFilePath) {
            ZipInputStream(FileInputStream(zip)).use { input ->
                var entry = input.nextEntry
                var any = false
                while (entry != null) {
                    any = true
                    // Resolving each entry name against the root folds "..", so an entry such as
                    // "../x" lands outside root and fails with FS_PERMISSION_DENIED. Entries
                    // written before such a failure stay on disk.
                    val out = File(root, entry.name).canonicalFile
                    if (!out.path.startsWith(root.path + File.separator)) throw fsError(api, FS_PERMISSION_DENIED, entry.name)
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        // Parent folders are made on demand because an archive may list a file
                        // before its folder entry, or without one.
                        out.parentFile?.mkdirs()
                        // copyTo reads the zip stream only up to the end of the current entry.
                        out.outputStream().use { input.copyTo(it) }
                    }
                    entry = input.nextEntry
                }
                // ZipInputStream finds no entries in a non-zip file, so no entries is taken as a
                // bad archive; an empty zip fails the same way.
                if (!any) throw fsError(api, FS_INVALID_ARGUMENT, "$zipFilePath is not a zip file")
            }
        }
    }
    open fun unzip(options: UnzipFileOptions) = async(options.success, options.fail, options.complete, "unzip") { doUnzip(it, options.zipFilePath, options.targetPath); ok(it) }

    /** True when the whole archive was extracted. */
    open fun unzipSync(options: UnzipSyncOptions): Boolean = try {
        doUnzip("unzipSync", options.zipFilePath, options.targetPath)
        true
    } catch (e: FileSystemManagerFailImpl) {
        // Every module error, a blocked entry included, becomes false with no message; other
        // exceptions still throw.
        false
    }

    // writeFile
    private fun doWriteFile(api: String, filePath: String, data: Any, encoding: String?) {
        // Creates the file or replaces its whole content.
        val file = writableFile(api, filePath)
        val bytes = dataBytes(api, data, encoding)
        io(api, filePath) { file.writeBytes(bytes) }
    }
    open fun writeFile(options: WriteFileOptions) = async(options.success, options.fail, options.complete, "writeFile") { doWriteFile(it, options.filePath, options.data, options.encoding); ok(it) }
    open fun writeFileSync(filePath: String, data: Any, encoding: String?) = doWriteFile("writeFileSync", filePath, data, encoding)

    // write
    private fun doWrite(api: String, fd: String, data: Any, offset: Number?, length: Number?, position: Number?, encoding: String?): Number {
        val open = openFile(api, fd)
        var bytes = dataBytes(api, data, encoding)
        // offset and length slice only ArrayBuffer data; for strings they are ignored. Example: a
        // 10-byte buffer with offset 2 and length null writes 8 bytes.
        if (data is ArrayBuffer) {
            val start = offset?.toInt() ?: 0
            val count = length?.toInt() ?: (bytes.size - start)
            if (start < 0 || count < 0 || start + count > bytes.size) throw fsError(api, FS_INVALID_ARGUMENT, "offset $start length $count")
            bytes = bytes.copyOfRange(start, start + count)
        }
        io(api, open.file.path) {
            when {
                // Append mode always writes at the end, ignoring position; otherwise a given
                // position seeks, and without one the write follows the file pointer.
                open.append -> open.raf.seek(open.raf.length())
                position != null -> open.raf.seek(position.toLong())
            }
            open.raf.write(bytes)
        }
        return bytes.size
    }
    open fun write(options: WriteOptions) = async(options.success, options.fail, options.complete, "write") {
        WriteResult(doWrite(it, options.fd, options.data, options.offset, options.length, options.position, options.encoding), "$it:ok")
    }
    open fun writeSync(options: WriteSyncOptions): WriteResult =
        WriteResult(doWrite("writeSync", options.fd, options.data, options.offset, options.length, options.position, options.encoding), "writeSync:ok")

    /**
     * Takes the callbacks first and the api name right before the trailing block, the order the
     * public APIs use, and only forwards to the main async.
     */
    private fun <R : Any> async(success: ((R) -> Unit)?, fail: FsFail, complete: FsComplete, api: String, block: (String) -> R) =
        async(api, success, fail, complete, block)
}

/**
 * One instance for the whole app, so its descriptor table is shared by every caller of
 * getFileSystemManager.
 */
private val fileSystemManager = FileSystemManager()

/** The app's one file system manager. */
fun getFileSystemManager(): FileSystemManager = fileSystemManager
