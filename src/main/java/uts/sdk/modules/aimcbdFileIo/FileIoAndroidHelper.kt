/*
 * Converts local image files or content URIs into forms callers consume: display-oriented bounds,
 * raw Base64, re-encoded JPEG Base64, OCR-sized crops, and downscaled or rotated JPEG files in the
 * app cache. Each path-based entry first resolves its input through ensureLocalFile, which copies
 * content URIs into a cache temp file, and deletes that temp in a finally block through
 * deleteTemp. The decoding entries read bounds and EXIF orientation, pick a power-of-two sample
 * size, decode as RGB_565, rotate to display orientation, then encode. When an OutOfMemoryError
 * occurs, they recycle whatever bitmaps exist, double the sample and retry, up to 64. Failures
 * come back as empty strings or empty arrays, and cache files returned by path are left for the
 * caller to remove.
 */
package uts.sdk.modules.aimcbdFileIo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.jvm.JvmStatic

/**
 * Stateless singleton, so concurrent calls share nothing except the cache directory; each written
 * file gets a millisecond-timestamp name.
 */
object FileIoAndroidHelper {
    /**
     * Longest side, in pixels, targeted when full images are decoded for Base64 or file output.
     */
    private const val MAX_DECODE_SIDE = 1600
    /**
     * Output bounds for OCR crops: a crop is subsampled and then scaled to fit within
     * MAX_CROP_OUT_W by MAX_CROP_OUT_H.
     */
    private const val MAX_CROP_OUT_W = 1280
    private const val MAX_CROP_OUT_H = 360
    /**
     * Upper limit on raw bytes readLocalFileBase64 will buffer, 40 MiB; larger inputs yield an
     * empty string.
     */
    private const val MAX_RAW_READ = 40 * 1024 * 1024

    /**
     * A readable file path, with temp set when the file is a cache copy of a content URI that must
     * be deleted after use.
     */
    private data class LocalFile(val path: String, val temp: Boolean)

    /**
     * Obtains the Application through reflection on ActivityThread.currentApplication, so no
     * Context has to be passed in; any reflection failure yields null, and every operation that
     * needs the cache directory then returns empty.
     */
    private fun appContext(): Context? {
        return try {
            val cls = Class.forName("android.app.ActivityThread")
            val app = cls.getMethod("currentApplication").invoke(null)
            app as? Context
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Only the scheme prefix is removed; percent-encoded characters are left as they are.
     */
    private fun normalizePath(path: String): String {
        var p = path.trim()
        if (p.startsWith("file://")) {
            p = p.substring(7)
            if (p.startsWith("localhost/")) {
                p = p.substring(9)
            }
        }
        return p
    }

    private fun isContentUri(path: String): Boolean {
        return path.startsWith("content://")
    }

    /**
     * Returns a path BitmapFactory and ExifInterface can open directly, or null when the input is
     * blank, missing, not a regular file, or an unreadable content URI. Callers own the result and
     * must pass it to deleteTemp.
     */
    private fun ensureLocalFile(path: String): LocalFile? {
        val p = normalizePath(path)
        if (p.isEmpty()) {
            return null
        }
        if (!isContentUri(p)) {
            val file = File(p)
            // A plain path is used in place, never copied, so temp is false and deleteTemp leaves
            // it alone.
            return if (file.exists() && file.isFile) LocalFile(p, false) else null
        }
        val ctx = appContext() ?: return null
        return try {
            // Content URIs are streamed into a cache file because the bitmap decoders and
            // ExifInterface here work on file paths.
            val tmp = File(ctx.cacheDir, "vin_ocr_" + System.currentTimeMillis() + ".img")
            // A null stream returns before FileOutputStream is opened, so no empty temp file is
            // created in that case.
            ctx.contentResolver.openInputStream(Uri.parse(p)).use { input ->
                if (input == null) return null
                FileOutputStream(tmp).use { out -> input.copyTo(out) }
            }
            // An empty copy counts as failure and is deleted, so callers never get a zero-length
            // temp path.
            if (tmp.exists() && tmp.length() > 0) LocalFile(tmp.absolutePath, true) else {
                try {
                    tmp.delete()
                } catch (e: Throwable) {
                }
                null
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Removes only files this helper created; original user files are never deleted.
     */
    private fun deleteTemp(local: LocalFile?) {
        if (local != null && local.temp) {
            try {
                File(local.path).delete()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Fallback source for decoders when the path-based BitmapFactory call yields nothing; returns
     * null instead of throwing, and the caller closes the stream through use.
     */
    private fun openFileStream(filePath: String): InputStream? {
        return try {
            val file = File(filePath)
            if (file.exists() && file.isFile) FileInputStream(file) else null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Maps EXIF orientation to the clockwise rotation applied for display. Unreadable EXIF counts
     * as 0, and mirrored or transposed orientations also fall to 0, so they are handled as
     * upright.
     */
    private fun exifRotateDegrees(filePath: String): Float {
        val orientation = try {
            ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Throwable) {
            return 0f
        }
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    }

    /**
     * Consumes src: when a rotated copy is made, src is recycled and must not be used again. If
     * rotation throws, the unrotated src comes back, so the caller always holds exactly one live
     * bitmap.
     */
    private fun applyExifOrientation(src: Bitmap, deg: Float): Bitmap {
        if (deg == 0f) {
            return src
        }
        return try {
            val m = Matrix()
            m.postRotate(deg)
            val rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
            // Bitmap.createBitmap may return the same instance, which must not be recycled.
            if (rotated !== src) {
                try {
                    src.recycle()
                } catch (e: Throwable) {
                }
            }
            rotated
        } catch (e: Throwable) {
            src
        }
    }

    /**
     * Reads only the header, with no pixel memory allocated. outWidth and outHeight stay at or
     * below zero when neither the path decode nor the stream fallback can parse the file, and
     * every caller treats that as failure.
     */
    private fun decodeBounds(filePath: String): BitmapFactory.Options {
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            openFileStream(filePath).use { if (it != null) BitmapFactory.decodeStream(it, null, opts) }
        }
        return opts
    }

    /**
     * Smallest power of two that brings the longer side to maxSide or less, capped at 64. Example:
     * 4000x3000 with maxSide 1600 gives 4000 > 1600, then 2000 > 1600, then 1000, so the result is
     * 4.
     */
    private fun calcSample(srcW: Int, srcH: Int, maxSide: Int): Int {
        val side = if (srcW > srcH) srcW else srcH
        if (side <= 0) {
            return 1
        }
        var sample = 1
        // The cap means very large images can still exceed maxSide after sampling; later scaling
        // steps handle the remainder.
        while (side / sample > maxSide && sample < 64) {
            sample *= 2
        }
        return sample
    }

    /**
     * Picks a power of two that brings both crop sides within the OCR box, capped at 64. Example:
     * 3000x500 gives 1500x250 at 2, still too wide, then 750x125 at 4, so the result is 4.
     */
    private fun calcCropSample(cw: Int, ch: Int): Int {
        var sample = 1
        while ((cw / sample > MAX_CROP_OUT_W || ch / sample > MAX_CROP_OUT_H) && sample < 64) {
            sample *= 2
        }
        if (sample < 1) {
            return 1
        }
        return sample
    }

    /**
     * Full decode at the given sample; RGB_565 uses half the memory of ARGB_8888 and drops alpha,
     * which JPEG output does not keep anyway.
     */
    private fun decodeBitmap(filePath: String, sample: Int): Bitmap? {
        val opts = BitmapFactory.Options()
        opts.inSampleSize = if (sample < 1) 1 else sample
        opts.inPreferredConfig = Bitmap.Config.RGB_565
        var bmp = BitmapFactory.decodeFile(filePath, opts)
        if (bmp != null) {
            return bmp
        }
        // Second attempt through a stream for files decodeFile could not read; the result may
        // still be null.
        bmp = openFileStream(filePath).use { if (it != null) BitmapFactory.decodeStream(it, null, opts) else null }
        return bmp
    }

    /**
     * Converts a rectangle given in display orientation (after EXIF rotation) into pixel
     * coordinates of the stored file, which is what BitmapRegionDecoder reads. After clamping, it
     * returns null when nothing of the rectangle lies inside the file.
     */
    private fun orientedRectToFile(left: Int, top: Int, cw: Int, ch: Int, fileW: Int, fileH: Int, deg: Float): Rect? {
        val r = Rect()
        when (deg) {
            // Display is the file rotated 90° clockwise, so display x runs along file height in
            // reverse. Example: file 4000x3000, crop left 100, top 200, 500x300 gives file rect
            // (200, 2400, 500, 2900).
            90f -> {
                r.left = top
                r.top = fileH - left - cw
                r.right = top + ch
                r.bottom = fileH - left
            }
            // A half turn mirrors both axes, so the far display corner maps to the near file
            // corner.
            180f -> {
                val fx = fileW - left
                val fy = fileH - top
                r.left = fx - cw
                r.top = fy - ch
                r.right = fx
                r.bottom = fy
            }
            // The display is rotated 270°, so display y runs along file width in reverse and
            // display x becomes file y.
            270f -> {
                val fy = fileW - top
                r.left = fy - ch
                r.top = left
                r.right = fy
                r.bottom = left + cw
            }
            else -> {
                r.left = left
                r.top = top
                r.right = left + cw
                r.bottom = top + ch
            }
        }
        // Clamping keeps the rect inside the file, which decodeRegion requires.
        if (r.left < 0) {
            r.left = 0
        }
        if (r.top < 0) {
            r.top = 0
        }
        if (r.right > fileW) {
            r.right = fileW
        }
        if (r.bottom > fileH) {
            r.bottom = fileH
        }
        return if (r.width() < 1 || r.height() < 1) null else r
    }

    /**
     * Decodes only the requested file-oriented rectangle, so huge images need not fit in memory
     * whole. The result is still in file orientation and is null on any failure, which makes the
     * caller fall back to a full decode.
     */
    private fun decodeRegion(filePath: String, rect: Rect, sample: Int): Bitmap? {
        return try {
            val opts = BitmapFactory.Options()
            opts.inSampleSize = if (sample < 1) 1 else sample
            opts.inPreferredConfig = Bitmap.Config.RGB_565
            // On API 31 and later the path-only overload is used; older levels need the overload
            // with the shareable flag.
            val decoder = if (Build.VERSION.SDK_INT >= 31) {
                BitmapRegionDecoder.newInstance(filePath)
            } else {
                BitmapRegionDecoder.newInstance(filePath, false)
            }
            if (decoder == null) {
                return null
            }
            try {
                decoder.decodeRegion(rect, opts)
            } finally {
                // Native decoder memory is released whether or not decodeRegion succeeds.
                decoder.recycle()
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Copies a sub-rectangle 1:1 into a new ARGB_8888 bitmap; both rects are the same size, so no
     * scaling happens. Returns null when allocation or drawing fails.
     */
    private fun copyCrop(src: Bitmap, sx: Int, sy: Int, sw: Int, sh: Int): Bitmap? {
        return try {
            val out = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
            val cv = Canvas(out)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            cv.drawBitmap(src, Rect(sx, sy, sx + sw, sy + sh), Rect(0, 0, sw, sh), paint)
            out
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Fits the bitmap inside 1280x360 while keeping aspect ratio, and recycles src when a new
     * bitmap is made. Example: 2000x400 gives scale min(0.64, 0.9) = 0.64, so the output is
     * 1280x256.
     */
    private fun scaleForOcr(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        if (w <= 0 || h <= 0) {
            return src
        }
        if (w <= MAX_CROP_OUT_W && h <= MAX_CROP_OUT_H) {
            return src
        }
        val scale = minOf(MAX_CROP_OUT_W.toFloat() / w, MAX_CROP_OUT_H.toFloat() / h)
        // Reductions of less than 2% are skipped so a near-fitting crop is not resampled for
        // nothing.
        if (scale >= 0.98f) {
            return src
        }
        val nw = maxOf(1, (w * scale).toInt())
        val nh = maxOf(1, (h * scale).toInt())
        val scaled = try {
            Bitmap.createScaledBitmap(src, nw, nh, true)
        } catch (e: Throwable) {
            return src
        }
        if (scaled !== src) {
            try {
                src.recycle()
            } catch (e: Throwable) {
            }
        }
        return scaled
    }

    /**
     * Out-of-range quality is replaced by 85. Returns an empty string when compression fails,
     * produces no bytes, or the output does not begin with the JPEG start-of-image marker.
     */
    private fun toJpegBase64(bmp: Bitmap, quality: Int): String {
        val out = ByteArrayOutputStream()
        var q = quality
        if (q < 40 || q > 100) {
            q = 85
        }
        val ok = bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
        if (!ok) {
            return ""
        }
        val bytes = out.toByteArray()
        if (bytes.isEmpty()) {
            return ""
        }
        if (bytes.size < 2 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) {
            return ""
        }
        // Flag 2 is Base64.NO_WRAP, so the string has no line breaks.
        return Base64.encodeToString(bytes, 2) ?: ""
    }

    /**
     * Tolerates null and already-recycled bitmaps, so cleanup paths can call it on every variable
     * without tracking which ones are still live.
     */
    private fun safeRecycle(b: Bitmap?) {
        try {
            if (b != null && !b.isRecycled) {
                b.recycle()
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Returns [width, height] as displayed, or an empty array on any failure. Example: a 4000x3000
     * file with a 90° EXIF tag gives [3000, 4000].
     */
    @JvmStatic
    fun readLocalImageBounds(path: String): IntArray {
        val local = ensureLocalFile(path) ?: return intArrayOf()
        return try {
            val opts = decodeBounds(local.path)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return intArrayOf()
            }
            val deg = exifRotateDegrees(local.path)
            val rot = deg == 90f || deg == 270f
            val w = if (rot) opts.outHeight else opts.outWidth
            val h = if (rot) opts.outWidth else opts.outHeight
            intArrayOf(w, h)
        } catch (e: Throwable) {
            intArrayOf()
        } finally {
            deleteTemp(local)
        }
    }

    /**
     * Base64 (NO_WRAP) of the file's bytes with no decoding or re-encoding. Returns an empty
     * string for empty files, read errors or files over MAX_RAW_READ.
     */
    @JvmStatic
    fun readLocalFileBase64(path: String): String {
        val local = ensureLocalFile(path) ?: return ""
        return try {
            val input = openFileStream(local.path) ?: return ""
            input.use { stream ->
                val buffer = ByteArrayOutputStream()
                // Counts bytes while reading in 16 KiB chunks, so an oversized file is rejected
                // after MAX_RAW_READ bytes without being buffered whole.
                val chunk = ByteArray(16 * 1024)
                var total = 0
                while (true) {
                    val n = stream.read(chunk)
                    if (n < 0) {
                        break
                    }
                    total += n
                    if (total > MAX_RAW_READ) {
                        // The non-local return still runs the finally below, so a temp copy is
                        // deleted.
                        return ""
                    }
                    buffer.write(chunk, 0, n)
                }
                val bytes = buffer.toByteArray()
                if (bytes.isNotEmpty()) Base64.encodeToString(bytes, 2) ?: "" else ""
            }
        } catch (e: Throwable) {
            ""
        } finally {
            deleteTemp(local)
        }
    }

    /**
     * Re-encodes the whole image as JPEG Base64, upright per EXIF, with the longer side reduced to
     * about 1600 or less through power-of-two sampling.
     */
    @JvmStatic
    fun readLocalImageJpegBase64(path: String, quality: Int = 92): String {
        val local = ensureLocalFile(path) ?: return ""
        return try {
            val bounds = decodeBounds(local.path)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return ""
            }
            val deg = exifRotateDegrees(local.path)
            var sample = calcSample(bounds.outWidth, bounds.outHeight, MAX_DECODE_SIDE)
            // Each OutOfMemoryError doubles the sample for one more try; after the pass at 64 the
            // loop ends and returns an empty string.
            while (sample <= 64) {
                var src: Bitmap? = null
                try {
                    src = decodeBitmap(local.path, sample) ?: return ""
                    // src is reassigned so the OOM handler recycles whichever bitmap is live,
                    // since applyExifOrientation already recycled the original when it rotated.
                    src = applyExifOrientation(src, deg)
                    val b64 = toJpegBase64(src, quality)
                    safeRecycle(src)
                    return b64
                } catch (e: OutOfMemoryError) {
                    safeRecycle(src)
                    System.gc()
                } catch (e: Throwable) {
                    safeRecycle(src)
                    return ""
                }
                sample *= 2
            }
            return ""
        } finally {
            deleteTemp(local)
        }
    }

    /** 按最长边等比缩小，未超过 maxSide 时原样返回。 */
    private fun scaleToMaxSide(src: Bitmap, maxSide: Int): Bitmap {
        val w = src.width
        val h = src.height
        if (w <= 0 || h <= 0 || maxSide < 1) {
            return src
        }
        val longSide = if (w > h) w else h
        if (longSide <= maxSide) {
            return src
        }
        // Example: 3000x2000 with maxSide 1600 gives scale 0.5333 and output 1600x1066; like
        // scaleForOcr, it recycles src when a new bitmap is made.
        val scale = maxSide.toFloat() / longSide
        val nw = maxOf(1, (w * scale).toInt())
        val nh = maxOf(1, (h * scale).toInt())
        val scaled = try {
            Bitmap.createScaledBitmap(src, nw, nh, true)
        } catch (e: Throwable) {
            return src
        }
        if (scaled !== src) {
            try {
                src.recycle()
            } catch (e: Throwable) {
            }
        }
        return scaled
    }

    /** 将文件拷贝为 cache 下的临时 jpg，返回绝对路径；失败返回空串。 */
    private fun copyFileToVinCropCache(srcPath: String, ctx: Context): String {
        // The bytes are copied unchanged, with no re-encoding.
        val out = File(ctx.cacheDir, "vin_crop_" + System.currentTimeMillis() + ".jpg")
        return try {
            FileInputStream(File(srcPath)).use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
            if (out.exists() && out.length() > 0) out.absolutePath else {
                try {
                    out.delete()
                } catch (e: Throwable) {
                }
                ""
            }
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * JPEG 落盘到 app cache，返回绝对路径，不返回 base64。
     * maxSide 过小（如 <320）按默认 1600；quality 40~100。
     */
    @JvmStatic
    fun materializeLocalJpegFile(path: String, maxSide: Int = MAX_DECODE_SIDE, quality: Int = 85): String {
        // Checked before resolving the input because the output has to go into the cache
        // directory.
        val ctx = appContext() ?: return ""
        val local = ensureLocalFile(path) ?: return ""
        return try {
            val bounds = decodeBounds(local.path)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return ""
            }
            // Limits below 320 fall back to MAX_DECODE_SIDE, so the output's longer side is never
            // asked to go under 320.
            val side = if (maxSide < 320) MAX_DECODE_SIDE else maxSide
            val deg = exifRotateDegrees(local.path)
            val rot = deg == 90f || deg == 270f
            val logicalW = if (rot) bounds.outHeight else bounds.outWidth
            val logicalH = if (rot) bounds.outWidth else bounds.outHeight
            // Fast path for images that already fit and need no rotation: no decode or
            // recompression takes place.
            if (maxOf(logicalW, logicalH) <= side && deg == 0f) {
                // A plain file is returned by its own path; the caller must not delete it, since
                // it is not a cache copy.
                if (!isContentUri(normalizePath(path)) && !local.temp) {
                    return local.path
                }
                // A temp copy from a content URI is deleted in the finally below, so it is copied
                // again into a file that outlives this call. If that copy fails, the full decode
                // path runs.
                val quick = copyFileToVinCropCache(local.path, ctx)
                if (quick.isNotEmpty()) {
                    return quick
                }
            }
            // Sampling alone only brings the longer side near the limit; scaleToMaxSide then makes
            // it exact.
            var sample = calcSample(bounds.outWidth, bounds.outHeight, side)
            val q = if (quality < 40 || quality > 100) 85 else quality
            while (sample <= 64) {
                var src: Bitmap? = null
                try {
                    src = decodeBitmap(local.path, sample) ?: return ""
                    val oriented = applyExifOrientation(src, deg)
                    src = oriented
                    val out = scaleToMaxSide(oriented, side)
                    src = out
                    // The file left in the cache is owned by the caller; this helper never deletes
                    // it.
                    val outFile = File(ctx.cacheDir, "vin_crop_" + System.currentTimeMillis() + ".jpg")
                    val ok = FileOutputStream(outFile).use { fos ->
                        out.compress(Bitmap.CompressFormat.JPEG, q, fos)
                    }
                    if (!ok || !outFile.exists() || outFile.length() <= 0) {
                        try {
                            outFile.delete()
                        } catch (e: Throwable) {
                        }
                        return ""
                    }
                    val abs = outFile.absolutePath
                    safeRecycle(out)
                    return abs
                } catch (e: OutOfMemoryError) {
                    // src always tracks the newest live bitmap, so this frees exactly one, and
                    // setting it to null keeps the retry from touching a recycled bitmap.
                    safeRecycle(src)
                    src = null
                    System.gc()
                } catch (e: Throwable) {
                    safeRecycle(src)
                    return ""
                }
                sample *= 2
            }
            return ""
        } finally {
            deleteTemp(local)
        }
    }

    /**
     * 整幅 JPEG 顺时针 90° 并写入 cache 临时 jpg，返回绝对路径。
     */
    @JvmStatic
    fun rotateLocalImageJpegFile90(path: String, quality: Int = 90): String {
        // Output is the display-oriented image turned a further 90° clockwise, sampled so the
        // longer side is about 1600 or less, and written to a new cache file.
        val ctx = appContext() ?: return ""
        val local = ensureLocalFile(path) ?: return ""
        return try {
            val bounds = decodeBounds(local.path)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return ""
            }
            // EXIF is applied first so the extra quarter turn is relative to how the image is
            // displayed, not to the stored pixels.
            val deg = exifRotateDegrees(local.path)
            // The default here is 90, unlike the 85 that toJpegBase64 falls back to.
            val q = if (quality < 40 || quality > 100) 90 else quality
            var sample = calcSample(bounds.outWidth, bounds.outHeight, MAX_DECODE_SIDE)
            while (sample <= 64) {
                var src: Bitmap? = null
                try {
                    src = decodeBitmap(local.path, sample) ?: return ""
                    val oriented = applyExifOrientation(src, deg)
                    src = oriented
                    val matrix = Matrix()
                    matrix.postRotate(90f)
                    val rotated = Bitmap.createBitmap(oriented, 0, 0, oriented.width, oriented.height, matrix, true)
                    if (rotated !== oriented) {
                        safeRecycle(oriented)
                    }
                    src = rotated
                    // A separate name prefix keeps rotated outputs apart from the crop and OCR
                    // cache files.
                    val outFile = File(ctx.cacheDir, "vin_rot_" + System.currentTimeMillis() + ".jpg")
                    val ok = FileOutputStream(outFile).use { fos ->
                        rotated.compress(Bitmap.CompressFormat.JPEG, q, fos)
                    }
                    if (!ok || !outFile.exists() || outFile.length() <= 0) {
                        try {
                            outFile.delete()
                        } catch (e: Throwable) {
                        }
                        return ""
                    }
                    val abs = outFile.absolutePath
                    safeRecycle(rotated)
                    return abs
                } catch (e: OutOfMemoryError) {
                    safeRecycle(src)
                    src = null
                    System.gc()
                } catch (e: Throwable) {
                    safeRecycle(src)
                    return ""
                }
                sample *= 2
            }
            return ""
        } finally {
            deleteTemp(local)
        }
    }

    /** Base64(无 data 前缀)/data URL 解码为临时 jpg，返回绝对路径。 */
    @JvmStatic
    fun writeJpegBase64ToTempFile(b64: String): String {
        // The payload is validated as JPEG before any file is created, so invalid input leaves
        // nothing in the cache.
        val bytes = decodeJpegBase64Bytes(b64) ?: return ""
        val ctx = appContext() ?: return ""
        val out = File(ctx.cacheDir, "avatar_crop_" + System.currentTimeMillis() + ".jpg")
        return try {
            FileOutputStream(out).use { fos ->
                fos.write(bytes)
                fos.flush()
            }
            if (out.exists() && out.length() > 0) out.absolutePath else ""
        } catch (e: Throwable) {
            try {
                out.delete()
            } catch (e2: Throwable) {
            }
            ""
        }
    }

    /**
     * Accepts raw Base64 or a data URL. Everything through "base64," is dropped, e.g.
     * "data:image/jpeg;base64,AAAA" becomes "AAAA". Returns null unless the decoded bytes begin
     * with the JPEG start-of-image marker.
     */
    private fun decodeJpegBase64Bytes(b64: String): ByteArray? {
        var s = b64.trim()
        val idx = s.indexOf("base64,")
        if (idx >= 0) {
            s = s.substring(idx + 7)
        }
        // Whitespace is removed because pasted or wrapped Base64 may contain line breaks and
        // spaces.
        s = s.replace("\n", "").replace("\r", "").replace(" ", "").replace("\t", "")
        if (s.isEmpty()) {
            return null
        }
        val bytes = try {
            Base64.decode(s, Base64.DEFAULT)
        } catch (e: Throwable) {
            return null
        }
        if (bytes == null || bytes.size < 2 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) {
            return null
        }
        return bytes
    }

    /** JPEG Base64 顺时针旋转 90°，返回新的 JPEG Base64；失败返回空串。 */
    @JvmStatic
    fun rotateJpegBase64Clockwise90(b64: String, quality: Int = 90): String {
        // The bytes are decoded directly, so any EXIF orientation inside them is ignored and the
        // raw pixels are turned 90° clockwise.
        val bytes = decodeJpegBase64Bytes(b64) ?: return ""
        var src: Bitmap? = null
        var rotated: Bitmap? = null
        try {
            src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return ""
            val matrix = Matrix()
            matrix.postRotate(90f)
            rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            // src is nulled once recycled so the later cleanup calls do not handle it twice.
            if (rotated !== src) {
                safeRecycle(src)
                src = null
            }
            val q = if (quality < 40 || quality > 100) 90 else quality
            val result = toJpegBase64(rotated, q)
            safeRecycle(rotated)
            safeRecycle(src)
            return result
        } catch (e: Throwable) {
            safeRecycle(rotated)
            safeRecycle(src)
            return ""
        }
    }

    /** 按显示方向裁剪区域，缩放到 OCR 尺寸后返回 JPEG Base64；区域解码失败时整图解码再裁剪。 */
    @JvmStatic
    fun cropLocalImageJpegBase64(path: String, x: Int, y: Int, w: Int, h: Int, quality: Int = 85): String {
        // x, y, w and h are in display orientation, the same space readLocalImageBounds reports.
        val local = ensureLocalFile(path) ?: return ""
        try {
            // Non-positive crop sizes are rejected before any decoding; the temp copy is still
            // removed by the finally.
            if (w <= 0 || h <= 0) {
                return ""
            }
            val bounds = decodeBounds(local.path)
            val fileW = bounds.outWidth
            val fileH = bounds.outHeight
            if (fileW <= 0 || fileH <= 0) {
                return ""
            }
            val deg = exifRotateDegrees(local.path)
            val rot = deg == 90f || deg == 270f
            val orientedW = if (rot) fileH else fileW
            val orientedH = if (rot) fileW else fileH
            if (orientedW <= 0 || orientedH <= 0) {
                return ""
            }
            // Negative origins are clamped to 0 and the size is trimmed to fit. Example: displayed
            // width 3000, x 2800, w 500 gives cw 200.
            val left = if (x < 0) 0 else x
            val top = if (y < 0) 0 else y
            if (left >= orientedW || top >= orientedH) {
                return ""
            }
            var cw = if (w < 1) 1 else w
            var ch = if (h < 1) 1 else h
            if (left + cw > orientedW) {
                cw = orientedW - left
            }
            if (top + ch > orientedH) {
                ch = orientedH - top
            }
            if (cw < 1 || ch < 1) {
                return ""
            }
            // The same sample serves the region decode and the lower bound for the fallback, so
            // neither decodes more pixels than the OCR box needs.
            val cropSample = calcCropSample(cw, ch)
            val rect = orientedRectToFile(left, top, cw, ch, fileW, fileH, deg)
            if (rect != null) {
                var direct: Bitmap? = null
                var oriented: Bitmap? = null
                var out: Bitmap? = null
                try {
                    // The region path reads only the crop from the file, then rotates it to
                    // display orientation, since the decoder returns file-oriented pixels.
                    direct = decodeRegion(local.path, rect, cropSample)
                    if (direct != null) {
                        // applyExifOrientation has already recycled direct when it rotated; direct
                        // is nulled so cleanup does not touch it again.
                        oriented = applyExifOrientation(direct, deg)
                        if (oriented !== direct) {
                            safeRecycle(direct)
                            direct = null
                        }
                        out = scaleForOcr(oriented)
                        if (out !== oriented) {
                            safeRecycle(oriented)
                            oriented = null
                        }
                        val b64 = toJpegBase64(out, quality)
                        safeRecycle(out)
                        safeRecycle(oriented)
                        safeRecycle(direct)
                        return b64
                    }
                } catch (e: OutOfMemoryError) {
                    // A region failure of any kind, or a null region, falls through to the
                    // full-image path below instead of returning.
                    System.gc()
                    safeRecycle(out)
                    safeRecycle(oriented)
                    safeRecycle(direct)
                } catch (e: Throwable) {
                    safeRecycle(out)
                    safeRecycle(oriented)
                    safeRecycle(direct)
                }
            }
            // The full-image path decodes the whole picture, so the sample also has to keep the
            // longer side near 1600 or less.
            var sample = maxOf(cropSample, calcSample(orientedW, orientedH, MAX_DECODE_SIDE))
            while (sample <= 64) {
                var fullSrc: Bitmap? = null
                var cropped: Bitmap? = null
                var out: Bitmap? = null
                try {
                    val src = decodeBitmap(local.path, sample) ?: return ""
                    val full = applyExifOrientation(src, deg)
                    fullSrc = full
                    // The sampled image is rotated after decoding, so display coordinates divided
                    // by the sample address it. Example: left 1000, top 600, 2000x400 at sample 4
                    // gives sx 250, sy 150, 500x100.
                    val sx = left / sample
                    val sy = top / sample
                    var sw = cw / sample
                    var sh = ch / sample
                    if (sw < 1) {
                        sw = 1
                    }
                    if (sh < 1) {
                        sh = 1
                    }
                    if (sx < 0 || sy < 0) {
                        safeRecycle(full)
                        return ""
                    }
                    // Integer division can still push the origin past the edge of the sampled
                    // bitmap, so it is rechecked against the actual size.
                    if (sx >= full.width || sy >= full.height) {
                        safeRecycle(full)
                        return ""
                    }
                    if (sx + sw > full.width) {
                        sw = full.width - sx
                    }
                    if (sy + sh > full.height) {
                        sh = full.height - sy
                    }
                    if (sw < 1 || sh < 1) {
                        safeRecycle(full)
                        return ""
                    }
                    // copyCrop allocates a fresh bitmap, so full can be recycled once the crop is
                    // encoded.
                    cropped = copyCrop(full, sx, sy, sw, sh)
                    if (cropped == null) {
                        safeRecycle(full)
                        return ""
                    }
                    out = scaleForOcr(cropped)
                    if (out !== cropped) {
                        safeRecycle(cropped)
                        cropped = null
                    }
                    val b64 = toJpegBase64(out, quality)
                    safeRecycle(out)
                    safeRecycle(cropped)
                    safeRecycle(full)
                    fullSrc = null
                    return b64
                } catch (e: OutOfMemoryError) {
                    // Frees every bitmap from this attempt before retrying at double the sample;
                    // fullSrc covers full, which the success path clears only after recycling it.
                    safeRecycle(out)
                    safeRecycle(cropped)
                    safeRecycle(fullSrc)
                    System.gc()
                } catch (e: Throwable) {
                    safeRecycle(out)
                    safeRecycle(cropped)
                    safeRecycle(fullSrc)
                    return ""
                }
                sample *= 2
            }
            return ""
        } finally {
            deleteTemp(local)
        }
    }
}
