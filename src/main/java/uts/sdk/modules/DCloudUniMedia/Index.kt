package uts.sdk.modules.DCloudUniMedia

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniResource
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import io.dcloud.uts._uO
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

// ---- options and results, as the register builds and the JS side reads them ----

open class ChooseImageCropOptions(open var width: Number, open var height: Number, open var quality: Number? = null, open var resize: Boolean? = null) : UTSObject()

open class ChooseImageOptions(
    open var pageOrientation: String? = null, open var albumMode: String? = null, open var count: Number? = null,
    open var sizeType: UTSArray<String>? = null, open var sourceType: UTSArray<String>? = null, open var extension: UTSArray<String>? = null,
    open var crop: ChooseImageCropOptions? = null, open var success: ((res: ChooseImageSuccess) -> Unit)? = null,
    open var fail: ((err: IMediaError) -> Unit)? = null, open var complete: ((res: Any?) -> Unit)? = null,
) : UTSObject()

open class ChooseImageSuccess(open var errSubject: String, open var errMsg: String, open var tempFilePaths: UTSArray<String>, open var tempFiles: UTSArray<UTSJSONObject>) : UTSObject()

open class ChooseFileOptions(
    open var count: Number? = null, open var type: String? = null, open var extension: UTSArray<String>? = null, open var sizeType: Any? = null,
    open var sourceType: UTSArray<String>? = null, open var success: ((r: ChooseFileSuccess) -> Unit)? = null,
    open var fail: ((e: IMediaError) -> Unit)? = null, open var complete: ((res: Any?) -> Unit)? = null,
) : UTSObject()

open class ChooseFileSuccess(open var errMsg: String, open var tempFilePaths: UTSArray<String>, open var tempFiles: UTSArray<UTSJSONObject>) : UTSObject()

open class ChooseVideoOptions(
    open var pageOrientation: String? = null, open var albumMode: String? = null, open var sourceType: UTSArray<String>? = null,
    open var compressed: Boolean? = null, open var maxDuration: Number? = null, open var camera: String? = null, open var extension: UTSArray<String>? = null,
    open var success: ((r: ChooseVideoSuccess) -> Unit)? = null, open var fail: ((e: IMediaError) -> Unit)? = null, open var complete: ((res: Any?) -> Unit)? = null,
) : UTSObject()

open class ChooseVideoSuccess(open var errMsg: String, open var tempFilePath: String, open var duration: Number, open var size: Number, open var height: Number, open var width: Number) : UTSObject()

open class GetImageInfoOptions(open var src: String, open var success: ((r: GetImageInfoSuccess) -> Unit)? = null, open var fail: ((e: IMediaError) -> Unit)? = null, open var complete: ((res: Any?) -> Unit)? = null) : UTSObject()

open class GetImageInfoSuccess(open var errMsg: String, open var width: Number, open var height: Number, open var path: String, open var orientation: String, open var type: String) : UTSObject()

open class CompressImageOptions(
    open var src: String, open var quality: Number? = null, open var rotate: Number? = null, open var width: String? = null, open var height: String? = null,
    open var compressedHeight: Number? = null, open var compressedWidth: Number? = null, open var success: ((r: CompressImageSuccess) -> Unit)? = null,
    open var fail: ((e: IMediaError) -> Unit)? = null, open var complete: ((res: Any?) -> Unit)? = null,
) : UTSObject()

open class CompressImageSuccess(open var errMsg: String, open var tempFilePath: String) : UTSObject()

open class SaveImageToPhotosAlbumOptions(open var filePath: String, open var success: ((res: SaveImageToPhotosAlbumSuccess) -> Unit)? = null, open var fail: ((err: IMediaError) -> Unit)? = null, open var complete: ((res: Any?) -> Unit)? = null) : UTSObject()

open class SaveImageToPhotosAlbumSuccess(open var errMsg: String, open var path: String) : UTSObject()

open class GetVideoInfoOptions(open var src: String, open var success: ((r: GetVideoInfoSuccess) -> Unit)? = null, open var fail: ((e: IMediaError) -> Unit)? = null, open var complete: ((res: Any?) -> Unit)? = null) : UTSObject()

open class GetVideoInfoSuccess(
    open var errMsg: String, open var orientation: String, open var type: String, open var duration: Number, open var size: Number,
    open var height: Number, open var width: Number, open var fps: Number?, open var bitrate: Number?,
) : UTSObject()

open class CompressVideoOptions(
    open var src: String, open var quality: String? = null, open var bitrate: Number? = null, open var fps: Number? = null, open var resolution: Number? = null,
    open var success: ((r: CompressVideoSuccess) -> Unit)? = null, open var fail: ((e: IMediaError) -> Unit)? = null, open var complete: ((res: Any?) -> Unit)? = null,
) : UTSObject()

open class CompressVideoSuccess(open var errMsg: String, open var tempFilePath: String, open var size: Number) : UTSObject()

open class SaveVideoToPhotosAlbumOptions(open var filePath: String, open var success: ((res: SaveVideoToPhotosAlbumSuccess) -> Unit)? = null, open var fail: ((err: IMediaError) -> Unit)? = null, open var complete: ((res: Any?) -> Unit)? = null) : UTSObject()

open class SaveVideoToPhotosAlbumSuccess(open var errMsg: String) : UTSObject()

interface IMediaError : IUniError

val MediaErrorCodes: Map<Int, String> = mapOf(
    1101001 to "user cancel",
    1101002 to "file not found",
    1101003 to "not an image",
    1101004 to "not a video",
    1101005 to "save to album failed",
    1101006 to "no activity to start the picker",
    1101007 to "copy of the picked file failed",
    1101008 to "compress failed",
)

open class MediaErrorImpl(errSubject: String, errCode: Number) : UniError(errSubject, errCode, MediaErrorCodes[errCode.toInt()] ?: "unknown error"), IMediaError

// ---- helpers ----

private fun <T> answer(res: T, success: ((T) -> Unit)?, complete: ((Any?) -> Unit)?) {
    success?.invoke(res)
    complete?.invoke(res)
}

private fun failWith(subject: String, code: Int, fail: ((IMediaError) -> Unit)?, complete: ((Any?) -> Unit)?) {
    val err = MediaErrorImpl(subject, code)
    fail?.invoke(err)
    complete?.invoke(err)
}

/** The app's temp folder for picked and made media files. */
private fun tempDir(): File {
    val cache = HostEngine.currentApp?.environment?.cacheDir ?: UTSAndroid.getAppContext().cacheDir.path
    return File(cache, "uni-media").apply { mkdirs() }
}

private var fileSeq = 0

private fun tempFile(ext: String): File = File(tempDir(), "${System.currentTimeMillis()}_${fileSeq++}.$ext")

private var nextRequestCode = 0x6d10

/** Starts [intent] from the app's activity; [onResult] gets its result once. False when there is no activity. */
private fun startForResult(intent: Intent, onResult: (resultCode: Int, data: Intent?) -> Unit): Boolean {
    val activity = UTSAndroid.getUniActivity() ?: return false
    val code = nextRequestCode++
    var listener: ((Int, Int, Intent?) -> Unit)? = null
    listener = { requestCode, resultCode, data ->
        if (requestCode == code) {
            UTSAndroid.utsAndroid.offAppActivityResult(listener!!)
            onResult(resultCode, data)
        }
    }
    UTSAndroid.utsAndroid.onAppActivityResult(listener)
    @Suppress("DEPRECATION")
    activity.startActivityForResult(intent, code)
    return true
}

/** The URIs a picker answered: several in clip data, or one. */
private fun pickedUris(data: Intent?): List<Uri> {
    val clip = data?.clipData
    if (clip != null) return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
    return listOfNotNull(data?.data)
}

private fun extensionOf(uri: Uri, fallback: String): String {
    val resolver = UTSAndroid.getAppContext().contentResolver
    val fromMime = resolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
    return fromMime ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 } ?: fallback
}

private fun displayName(uri: Uri): String {
    if (uri.scheme == "content") {
        UTSAndroid.getAppContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
    }
    return uri.lastPathSegment?.substringAfterLast('/') ?: ""
}

/** Copies a picked URI into the temp folder; null when it cannot be read. */
private fun copyToTemp(uri: Uri, fallbackExt: String): File? {
    val input: InputStream = try {
        UTSAndroid.getAppContext().contentResolver.openInputStream(uri)
    } catch (e: Exception) {
        null
    } ?: return null
    val file = tempFile(extensionOf(uri, fallbackExt))
    try {
        input.use { i -> FileOutputStream(file).use { o -> i.copyTo(o) } }
    } catch (e: IOException) {
        file.delete()
        return null
    }
    return file
}

private fun localPath(src: String): String = UTSAndroid.convert2AbsFullPath(src).removePrefix("file://")

/** Whether [path] is a file that can be read (the bundled app's `www` is in the assets). */
private fun isLocalFile(path: String): Boolean = UniResource.openStream(path)?.use { true } ?: false

private fun saveJpeg(bitmap: Bitmap, quality: Int): File {
    val file = tempFile("jpg")
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    return file
}

// ---- the APIs ----

val chooseImage = fun(options: ChooseImageOptions) {
    val subject = "uni-chooseImage"
    val sources = options.sourceType ?: UTSArray.of("album", "camera")
    val count = (options.count ?: 9).toInt()
    val camera = !sources.contains("album")
    val intent = if (camera) Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    else Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
    val started = startForResult(intent) { resultCode, data ->
        if (resultCode != android.app.Activity.RESULT_OK) {
            failWith(subject, 1101001, options.fail, options.complete)
            return@startForResult
        }
        val compressOnly = options.sizeType?.let { it.contains("compressed") && !it.contains("original") } ?: false
        val files = ArrayList<File>()
        // a camera without an output answers its picture as a bitmap extra
        @Suppress("DEPRECATION")
        val shot = data?.extras?.get("data") as? Bitmap
        if (shot != null) files.add(saveJpeg(shot, 90))
        for (uri in pickedUris(data).take(count)) {
            var file = copyToTemp(uri, "jpg")
            if (file == null) {
                failWith(subject, 1101007, options.fail, options.complete)
                return@startForResult
            }
            if (compressOnly) BitmapFactory.decodeFile(file.path)?.let { file = saveJpeg(it, 80) }
            files.add(file!!)
        }
        if (files.isEmpty()) {
            failWith(subject, 1101001, options.fail, options.complete)
            return@startForResult
        }
        val paths = UTSArray(files.map { it.path })
        val tempFiles = UTSArray(files.map { _uO("path" to it.path, "size" to it.length()) })
        answer(ChooseImageSuccess(subject, "chooseImage:ok", paths, tempFiles), options.success, options.complete)
    }
    if (!started) failWith(subject, 1101006, options.fail, options.complete)
}

val chooseFile = fun(options: ChooseFileOptions) {
    val subject = "uni-chooseFile"
    val count = (options.count ?: 100).toInt()
    val mime = when (options.type) {
        "image" -> "image/*"
        "video" -> "video/*"
        "audio" -> "audio/*"
        else -> "*/*"
    }
    val intent = Intent(Intent.ACTION_GET_CONTENT).setType(mime).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
    val started = startForResult(intent) { resultCode, data ->
        val uris = pickedUris(data).take(count)
        if (resultCode != android.app.Activity.RESULT_OK || uris.isEmpty()) {
            failWith(subject, 1101001, options.fail, options.complete)
            return@startForResult
        }
        val paths = UTSArray<String>()
        val tempFiles = UTSArray<UTSJSONObject>()
        for (uri in uris) {
            val file = copyToTemp(uri, "bin")
            if (file == null) {
                failWith(subject, 1101007, options.fail, options.complete)
                return@startForResult
            }
            paths.add(file.path)
            tempFiles.add(_uO("path" to file.path, "size" to file.length(), "name" to displayName(uri), "type" to (UTSAndroid.getAppContext().contentResolver.getType(uri) ?: "")))
        }
        answer(ChooseFileSuccess("chooseFile:ok", paths, tempFiles), options.success, options.complete)
    }
    if (!started) failWith(subject, 1101006, options.fail, options.complete)
}

/** Width, height, rotation (degrees), duration (s), bitrate and frame rate of a video file; null when it is none. */
private class VideoMeta(val width: Int, val height: Int, val rotation: Int, val duration: Double, val bitrate: Int?, val fps: Double?, val mime: String?)

private fun videoMeta(path: String): VideoMeta? {
    val retriever = MediaMetadataRetriever()
    return try {
        UniResource.openAssetFd(path)?.use { retriever.setDataSource(it.fileDescriptor, it.startOffset, it.length) } ?: retriever.setDataSource(path)
        fun key(k: Int) = retriever.extractMetadata(k)
        val width = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: return null
        VideoMeta(
            width, key(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0,
            key(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull() ?: 0,
            (key(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000.0,
            key(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull(),
            key(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.toDoubleOrNull(),
            key(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
        )
    } catch (e: Exception) {
        null
    } finally {
        retriever.release()
    }
}

val chooseVideo = fun(options: ChooseVideoOptions) {
    val subject = "uni-chooseVideo"
    val sources = options.sourceType ?: UTSArray.of("album", "camera")
    val intent = if (!sources.contains("album")) Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_DURATION_LIMIT, (options.maxDuration ?: 60).toInt())
    else Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE)
    val started = startForResult(intent) { resultCode, data ->
        val uri = pickedUris(data).firstOrNull()
        if (resultCode != android.app.Activity.RESULT_OK || uri == null) {
            failWith(subject, 1101001, options.fail, options.complete)
            return@startForResult
        }
        val file = copyToTemp(uri, "mp4")
        if (file == null) {
            failWith(subject, 1101007, options.fail, options.complete)
            return@startForResult
        }
        val meta = videoMeta(file.path)
        answer(ChooseVideoSuccess("chooseVideo:ok", file.path, meta?.duration ?: 0, file.length(), meta?.height ?: 0, meta?.width ?: 0), options.success, options.complete)
    }
    if (!started) failWith(subject, 1101006, options.fail, options.complete)
}

private fun exifOrientation(path: String): String = try {
    when (UniResource.openStream(path)?.use { ExifInterface(it) }?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_180 -> "down"
        ExifInterface.ORIENTATION_ROTATE_90 -> "right"
        ExifInterface.ORIENTATION_ROTATE_270 -> "left"
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> "up-mirrored"
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> "down-mirrored"
        ExifInterface.ORIENTATION_TRANSPOSE -> "left-mirrored"
        ExifInterface.ORIENTATION_TRANSVERSE -> "right-mirrored"
        else -> "up"
    }
} catch (e: Exception) {
    "up"
}

val getImageInfo = fun(options: GetImageInfoOptions) {
    val subject = "uni-getImageInfo"
    val path = localPath(options.src)
    val input = UniResource.openStream(path)
    if (input == null) {
        failWith(subject, 1101002, options.fail, options.complete)
        return
    }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    input.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        failWith(subject, 1101003, options.fail, options.complete)
        return
    }
    val type = bounds.outMimeType?.substringAfter("image/") ?: path.substringAfterLast('.', "")
    answer(GetImageInfoSuccess("getImageInfo:ok", bounds.outWidth, bounds.outHeight, path, exifOrientation(path), type), options.success, options.complete)
}

/** A target size from "auto", "50%" or pixels, against the source's [size]; null for auto. */
private fun sizeOf(value: String?, size: Int): Int? {
    if (value == null || value == "auto") return null
    if (value.endsWith("%")) return value.removeSuffix("%").toDoubleOrNull()?.let { (size * it / 100).toInt() }
    return value.removeSuffix("px").toDoubleOrNull()?.toInt()
}

val compressImage = fun(options: CompressImageOptions) {
    val subject = "uni-compressImage"
    val path = localPath(options.src)
    val input = UniResource.openStream(path)
    val source = input?.use { BitmapFactory.decodeStream(it) }
    if (source == null) {
        failWith(subject, if (input != null) 1101003 else 1101002, options.fail, options.complete)
        return
    }
    var w = options.compressedWidth?.toInt() ?: sizeOf(options.width, source.width)
    var h = options.compressedHeight?.toInt() ?: sizeOf(options.height, source.height)
    // one side given: keep the aspect ratio
    if (w != null && h == null) h = (source.height.toLong() * w / source.width).toInt()
    if (h != null && w == null) w = (source.width.toLong() * h / source.height).toInt()
    val matrix = Matrix()
    if (w != null && h != null) matrix.postScale(w.toFloat() / source.width, h.toFloat() / source.height)
    options.rotate?.let { matrix.postRotate(it.toFloat()) }
    val out = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    val file = saveJpeg(out, (options.quality ?: 80).toInt().coerceIn(0, 100))
    answer(CompressImageSuccess("compressImage:ok", file.path), options.success, options.complete)
}

/** Copies [path] into the shared collection [collection] (MediaStore); the new item's URI, or null. */
private fun saveToAlbum(path: String, collection: Uri, mime: String, dir: String): Uri? {
    val resolver = UTSAndroid.getAppContext().contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, File(path).name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        if (Build.VERSION.SDK_INT >= 29) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    val uri = resolver.insert(collection, values) ?: return null
    return try {
        resolver.openOutputStream(uri)!!.use { o -> UniResource.openStream(path)!!.use { it.copyTo(o) } }
        if (Build.VERSION.SDK_INT >= 29) resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        uri
    } catch (e: Exception) {
        resolver.delete(uri, null, null)
        null
    }
}

private fun mimeOf(path: String, fallback: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.', "").lowercase()) ?: fallback

val saveImageToPhotosAlbum = fun(options: SaveImageToPhotosAlbumOptions) {
    val subject = "uni-saveImageToPhotosAlbum"
    val path = localPath(options.filePath)
    if (!isLocalFile(path)) {
        failWith(subject, 1101002, options.fail, options.complete)
        return
    }
    val uri = saveToAlbum(path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mimeOf(path, "image/jpeg"), "Pictures")
    if (uri == null) failWith(subject, 1101005, options.fail, options.complete)
    else answer(SaveImageToPhotosAlbumSuccess("saveImageToPhotosAlbum:ok", uri.toString()), options.success, options.complete)
}

val getVideoInfo = fun(options: GetVideoInfoOptions) {
    val subject = "uni-getVideoInfo"
    val path = localPath(options.src)
    if (!isLocalFile(path)) {
        failWith(subject, 1101002, options.fail, options.complete)
        return
    }
    val meta = videoMeta(path)
    if (meta == null) {
        failWith(subject, 1101004, options.fail, options.complete)
        return
    }
    val orientation = when (meta.rotation) {
        90 -> "right"
        180 -> "down"
        270 -> "left"
        else -> "up"
    }
    val type = meta.mime?.substringAfter('/') ?: path.substringAfterLast('.', "")
    answer(GetVideoInfoSuccess("getVideoInfo:ok", orientation, type, meta.duration, UniResource.openAssetFd(path)?.use { it.length } ?: File(path).length(), meta.height, meta.width, meta.fps, meta.bitrate?.let { it / 1000 }), options.success, options.complete)
}

val compressVideo = fun(options: CompressVideoOptions) {
    val subject = "uni-compressVideo"
    val path = localPath(options.src)
    if (!isLocalFile(path)) {
        failWith(subject, 1101002, options.fail, options.complete)
        return
    }
    val meta = videoMeta(path)
    if (meta == null) {
        failWith(subject, 1101004, options.fail, options.complete)
        return
    }
    val file = VideoCompressor.compress(path, meta.width, meta.height, meta.rotation, options.quality, options.bitrate?.toInt()?.times(1000) ?: meta.bitrate, options.fps?.toInt(), options.resolution?.toDouble())
    if (file == null) failWith(subject, 1101008, options.fail, options.complete)
    else answer(CompressVideoSuccess("compressVideo:ok", file.path, file.length()), options.success, options.complete)
}

val saveVideoToPhotosAlbum = fun(options: SaveVideoToPhotosAlbumOptions) {
    val subject = "uni-saveVideoToPhotosAlbum"
    val path = localPath(options.filePath)
    if (!isLocalFile(path)) {
        failWith(subject, 1101002, options.fail, options.complete)
        return
    }
    val uri = saveToAlbum(path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mimeOf(path, "video/mp4"), "Movies")
    if (uri == null) failWith(subject, 1101005, options.fail, options.complete)
    else answer(SaveVideoToPhotosAlbumSuccess("saveVideoToPhotosAlbum:ok"), options.success, options.complete)
}

internal fun mediaTempFile(ext: String): File = tempFile(ext)
