/*
 * Registers a method dispatcher for the "_uni-media" module with UTSBridge and turns each bridged
 * call into one of nine typed media operations. A numeric method id selects the operation, its
 * single argument must be a UTSJSONObject, and a matching create* factory converts that object
 * into the options type the operation takes. The factories read each field by key and cast it, and
 * they wrap script-side UTSCallback values as Kotlin functions. For most callbacks the wrapper is
 * cached on the callback's fnJS, so converting the same callback again yields the same function
 * object. Calls through the bridge can only reach this dispatcher after registerUTSMethod has run.
 */
package uts.sdk.modules.DCloudUniMedia

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds no state; all of its behaviour lives in companion functions, so it is used without
 * creating an instance.
 */
internal class UniUTSMethodRegister {
	companion object {
		/**
		 * Returns whatever UTSBridge.registerUTSMethod returns, and the lambda passed to it
		 * receives each bridged call as a method id plus an argument array.
		 */
		fun registerUTSMethod() {
			return UTSBridge.registerUTSMethod("_uni-media", { methodId, args ->
				if (numberEquals(methodId, 0)) {
					// Every operation takes exactly one argument, and both zero and extra
					// arguments are rejected; for example, a call with two arguments throws
					// "chooseImage parameters length error, got 2 parameters".
					if (args.size != 1) {
						throw UTSError("chooseImage parameters length error, got ${args.size} parameters")
					}
					// The labelled return exits only the lambda, handing the operation's result
					// back to the bridge, and the cast of args[0] fails with a cast error if the
					// argument is not a UTSJSONObject.
					return@registerUTSMethod chooseImage(createUTSChooseImageOptions(args[0] as UTSJSONObject))
				}
				if (numberEquals(methodId, 1)) {
					if (args.size != 1) {
						throw UTSError("chooseFile parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod chooseFile(createUTSChooseFileOptions(args[0] as UTSJSONObject))
				}
				if (numberEquals(methodId, 2)) {
					if (args.size != 1) {
						throw UTSError("getImageInfo parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod getImageInfo(createUTSGetImageInfoOptions(args[0] as UTSJSONObject))
				}
				if (numberEquals(methodId, 3)) {
					if (args.size != 1) {
						throw UTSError("saveImageToPhotosAlbum parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod saveImageToPhotosAlbum(createUTSSaveImageToPhotosAlbumOptions(args[0] as UTSJSONObject))
				}
				if (numberEquals(methodId, 4)) {
					if (args.size != 1) {
						throw UTSError("compressImage parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod compressImage(createUTSCompressImageOptions(args[0] as UTSJSONObject))
				}
				if (numberEquals(methodId, 5)) {
					if (args.size != 1) {
						throw UTSError("chooseVideo parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod chooseVideo(createUTSChooseVideoOptions(args[0] as UTSJSONObject))
				}
				if (numberEquals(methodId, 6)) {
					if (args.size != 1) {
						throw UTSError("getVideoInfo parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod getVideoInfo(createUTSGetVideoInfoOptions(args[0] as UTSJSONObject))
				}
				if (numberEquals(methodId, 7)) {
					if (args.size != 1) {
						throw UTSError("saveVideoToPhotosAlbum parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod saveVideoToPhotosAlbum(createUTSSaveVideoToPhotosAlbumOptions(args[0] as UTSJSONObject))
				}
				if (numberEquals(methodId, 8)) {
					if (args.size != 1) {
						throw UTSError("compressVideo parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod compressVideo(createUTSCompressVideoOptions(args[0] as UTSJSONObject))
				}
				// Reached only when no branch matched, for example id 9; the id is formatted in
				// decimal in the error message.
				throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-media")
			})
		}
		/**
		 * Here sizeType is passed through uncast, while the other plain fields are cast to
		 * nullable types, so an absent key becomes null. A callback becomes null when its key is
		 * absent or explicitly null. Otherwise the first conversion builds a forwarding lambda and
		 * stores it in the callback's fnJS, and later conversions of the same UTSCallback reuse
		 * that stored lambda. The cast to the typed function is unchecked, so a mismatched result
		 * type is only detected when the callback runs.
		 */
		fun createUTSChooseFileOptions(options: UTSJSONObject): ChooseFileOptions {
			return ChooseFileOptions(count = options.get("count") as Number?, type = options.get("type") as String?, extension = options.get("extension") as UTSArray<String>?, sizeType = options.get("sizeType"), sourceType = options.get("sourceType") as UTSArray<String>?, success = if (options.hasOwnProperty("success")) if (options.get("success") != null) { ((options.get("success") as UTSCallback).fnJS ?: { r: ChooseFileSuccess -> (options.get("success") as UTSCallback).invoke(r) }.also({ fn -> (options.get("success") as UTSCallback).fnJS = fn })) as ((r: ChooseFileSuccess) -> Unit) } else null else null, fail = if (options.hasOwnProperty("fail")) if (options.get("fail") != null) { ((options.get("fail") as UTSCallback).fnJS ?: { e: IMediaError -> (options.get("fail") as UTSCallback).invoke(e) }.also({ fn -> (options.get("fail") as UTSCallback).fnJS = fn })) as ((e: IMediaError) -> Unit) } else null else null, complete = if (options.hasOwnProperty("complete")) if (options.get("complete") != null) { ((options.get("complete") as UTSCallback).fnJS ?: { res: Any? -> (options.get("complete") as UTSCallback).invoke(res) }.also({ fn -> (options.get("complete") as UTSCallback).fnJS = fn })) as ((res: Any?) -> Unit) } else null else null)
		}
		/**
		 * Both width and height use non-null casts, so a crop object that lacks either one, or
		 * sets it to null, makes the conversion throw. Both quality and resize may be absent.
		 */
		fun createUTSChooseImageCropOptions(options: UTSJSONObject): ChooseImageCropOptions {
			return ChooseImageCropOptions(width = options.get("width") as Number, height = options.get("height") as Number, quality = options.get("quality") as Number?, resize = options.get("resize") as Boolean?)
		}
		fun createUTSChooseImageOptions(options: UTSJSONObject): ChooseImageOptions {
			// The nested crop object is converted only when its key is present and not null, so
			// omitting crop and passing crop: null both produce a null crop. The success, fail and
			// complete callbacks all go through the fnJS cache, as in the file options.
			return ChooseImageOptions(pageOrientation = options.get("pageOrientation") as String?, albumMode = options.get("albumMode") as String?, count = options.get("count") as Number?, sizeType = options.get("sizeType") as UTSArray<String>?, sourceType = options.get("sourceType") as UTSArray<String>?, extension = options.get("extension") as UTSArray<String>?, crop = if (options.hasOwnProperty("crop")) if (options.get("crop") != null) { createUTSChooseImageCropOptions(options.get("crop") as UTSJSONObject) } else null else null, success = if (options.hasOwnProperty("success")) if (options.get("success") != null) { ((options.get("success") as UTSCallback).fnJS ?: { res: ChooseImageSuccess -> (options.get("success") as UTSCallback).invoke(res) }.also({ fn -> (options.get("success") as UTSCallback).fnJS = fn })) as ((res: ChooseImageSuccess) -> Unit) } else null else null, fail = if (options.hasOwnProperty("fail")) if (options.get("fail") != null) { ((options.get("fail") as UTSCallback).fnJS ?: { err: IMediaError -> (options.get("fail") as UTSCallback).invoke(err) }.also({ fn -> (options.get("fail") as UTSCallback).fnJS = fn })) as ((err: IMediaError) -> Unit) } else null else null, complete = if (options.hasOwnProperty("complete")) if (options.get("complete") != null) { ((options.get("complete") as UTSCallback).fnJS ?: { res: Any? -> (options.get("complete") as UTSCallback).invoke(res) }.also({ fn -> (options.get("complete") as UTSCallback).fnJS = fn })) as ((res: Any?) -> Unit) } else null else null)
		}
		fun createUTSChooseVideoOptions(options: UTSJSONObject): ChooseVideoOptions {
			// Unlike success and fail, complete is not cached on fnJS: every conversion builds a
			// new lambda, so two conversions of the same callback give different function objects.
			// The nullable cast maps both an absent key and an explicit null to null. The trailing
			// Unit makes the lambda's type match the required function type.
			return ChooseVideoOptions(pageOrientation = options.get("pageOrientation") as String?, albumMode = options.get("albumMode") as String?, sourceType = options.get("sourceType") as UTSArray<String>?, compressed = options.get("compressed") as Boolean?, maxDuration = options.get("maxDuration") as Number?, camera = options.get("camera") as String?, extension = options.get("extension") as UTSArray<String>?, success = if (options.hasOwnProperty("success")) if (options.get("success") != null) { ((options.get("success") as UTSCallback).fnJS ?: { r: ChooseVideoSuccess -> (options.get("success") as UTSCallback).invoke(r) }.also({ fn -> (options.get("success") as UTSCallback).fnJS = fn })) as ((r: ChooseVideoSuccess) -> Unit) } else null else null, fail = if (options.hasOwnProperty("fail")) if (options.get("fail") != null) { ((options.get("fail") as UTSCallback).fnJS ?: { e: IMediaError -> (options.get("fail") as UTSCallback).invoke(e) }.also({ fn -> (options.get("fail") as UTSCallback).fnJS = fn })) as ((e: IMediaError) -> Unit) } else null else null, complete = (options.get("complete") as UTSCallback?)?.let { c -> { res: Any? -> c.invoke(res); Unit } })
		}
		fun createUTSCompressImageOptions(options: UTSJSONObject): CompressImageOptions {
			// Here src is required and throws if absent or null. Width and height are read as
			// strings, while compressedWidth and compressedHeight are read as numbers, so
			// supplying the other type for any of them throws a cast error.
			return CompressImageOptions(src = options.get("src") as String, quality = options.get("quality") as Number?, rotate = options.get("rotate") as Number?, width = options.get("width") as String?, height = options.get("height") as String?, compressedHeight = options.get("compressedHeight") as Number?, compressedWidth = options.get("compressedWidth") as Number?, success = if (options.hasOwnProperty("success")) if (options.get("success") != null) { ((options.get("success") as UTSCallback).fnJS ?: { r: CompressImageSuccess -> (options.get("success") as UTSCallback).invoke(r) }.also({ fn -> (options.get("success") as UTSCallback).fnJS = fn })) as ((r: CompressImageSuccess) -> Unit) } else null else null, fail = if (options.hasOwnProperty("fail")) if (options.get("fail") != null) { ((options.get("fail") as UTSCallback).fnJS ?: { e: IMediaError -> (options.get("fail") as UTSCallback).invoke(e) }.also({ fn -> (options.get("fail") as UTSCallback).fnJS = fn })) as ((e: IMediaError) -> Unit) } else null else null, complete = (options.get("complete") as UTSCallback?)?.let { c -> { res: Any? -> c.invoke(res); Unit } })
		}
		fun createUTSCompressVideoOptions(options: UTSJSONObject): CompressVideoOptions {
			// Here quality is read as a String, whereas image compression reads quality as a
			// Number, so the same script value cannot serve both operations. Only src is required.
			return CompressVideoOptions(src = options.get("src") as String, quality = options.get("quality") as String?, bitrate = options.get("bitrate") as Number?, fps = options.get("fps") as Number?, resolution = options.get("resolution") as Number?, success = if (options.hasOwnProperty("success")) if (options.get("success") != null) { ((options.get("success") as UTSCallback).fnJS ?: { r: CompressVideoSuccess -> (options.get("success") as UTSCallback).invoke(r) }.also({ fn -> (options.get("success") as UTSCallback).fnJS = fn })) as ((r: CompressVideoSuccess) -> Unit) } else null else null, fail = if (options.hasOwnProperty("fail")) if (options.get("fail") != null) { ((options.get("fail") as UTSCallback).fnJS ?: { e: IMediaError -> (options.get("fail") as UTSCallback).invoke(e) }.also({ fn -> (options.get("fail") as UTSCallback).fnJS = fn })) as ((e: IMediaError) -> Unit) } else null else null, complete = (options.get("complete") as UTSCallback?)?.let { c -> { res: Any? -> c.invoke(res); Unit } })
		}
		fun createUTSGetImageInfoOptions(options: UTSJSONObject): GetImageInfoOptions {
			// Only src is required; success and fail use the fnJS cache, while complete gets a new
			// wrapper on every conversion.
			return GetImageInfoOptions(src = options.get("src") as String, success = if (options.hasOwnProperty("success")) if (options.get("success") != null) { ((options.get("success") as UTSCallback).fnJS ?: { r: GetImageInfoSuccess -> (options.get("success") as UTSCallback).invoke(r) }.also({ fn -> (options.get("success") as UTSCallback).fnJS = fn })) as ((r: GetImageInfoSuccess) -> Unit) } else null else null, fail = if (options.hasOwnProperty("fail")) if (options.get("fail") != null) { ((options.get("fail") as UTSCallback).fnJS ?: { e: IMediaError -> (options.get("fail") as UTSCallback).invoke(e) }.also({ fn -> (options.get("fail") as UTSCallback).fnJS = fn })) as ((e: IMediaError) -> Unit) } else null else null, complete = (options.get("complete") as UTSCallback?)?.let { c -> { res: Any? -> c.invoke(res); Unit } })
		}
		fun createUTSGetVideoInfoOptions(options: UTSJSONObject): GetVideoInfoOptions {
			// Built the same way as the image info options: src must be a non-null string, and a
			// missing callback key gives a null callback.
			return GetVideoInfoOptions(src = options.get("src") as String, success = if (options.hasOwnProperty("success")) if (options.get("success") != null) { ((options.get("success") as UTSCallback).fnJS ?: { r: GetVideoInfoSuccess -> (options.get("success") as UTSCallback).invoke(r) }.also({ fn -> (options.get("success") as UTSCallback).fnJS = fn })) as ((r: GetVideoInfoSuccess) -> Unit) } else null else null, fail = if (options.hasOwnProperty("fail")) if (options.get("fail") != null) { ((options.get("fail") as UTSCallback).fnJS ?: { e: IMediaError -> (options.get("fail") as UTSCallback).invoke(e) }.also({ fn -> (options.get("fail") as UTSCallback).fnJS = fn })) as ((e: IMediaError) -> Unit) } else null else null, complete = (options.get("complete") as UTSCallback?)?.let { c -> { res: Any? -> c.invoke(res); Unit } })
		}
		fun createUTSSaveImageToPhotosAlbumOptions(options: UTSJSONObject): SaveImageToPhotosAlbumOptions {
			// A missing or null filePath throws at the cast before any callback is wrapped, so no
			// fnJS value is stored for that call.
			return SaveImageToPhotosAlbumOptions(filePath = options.get("filePath") as String, success = if (options.hasOwnProperty("success")) if (options.get("success") != null) { ((options.get("success") as UTSCallback).fnJS ?: { res: SaveImageToPhotosAlbumSuccess -> (options.get("success") as UTSCallback).invoke(res) }.also({ fn -> (options.get("success") as UTSCallback).fnJS = fn })) as ((res: SaveImageToPhotosAlbumSuccess) -> Unit) } else null else null, fail = if (options.hasOwnProperty("fail")) if (options.get("fail") != null) { ((options.get("fail") as UTSCallback).fnJS ?: { err: IMediaError -> (options.get("fail") as UTSCallback).invoke(err) }.also({ fn -> (options.get("fail") as UTSCallback).fnJS = fn })) as ((err: IMediaError) -> Unit) } else null else null, complete = (options.get("complete") as UTSCallback?)?.let { c -> { res: Any? -> c.invoke(res); Unit } })
		}
		fun createUTSSaveVideoToPhotosAlbumOptions(options: UTSJSONObject): SaveVideoToPhotosAlbumOptions {
			// Mirrors the image save options: filePath is required, and complete is wrapped
			// without caching.
			return SaveVideoToPhotosAlbumOptions(filePath = options.get("filePath") as String, success = if (options.hasOwnProperty("success")) if (options.get("success") != null) { ((options.get("success") as UTSCallback).fnJS ?: { res: SaveVideoToPhotosAlbumSuccess -> (options.get("success") as UTSCallback).invoke(res) }.also({ fn -> (options.get("success") as UTSCallback).fnJS = fn })) as ((res: SaveVideoToPhotosAlbumSuccess) -> Unit) } else null else null, fail = if (options.hasOwnProperty("fail")) if (options.get("fail") != null) { ((options.get("fail") as UTSCallback).fnJS ?: { err: IMediaError -> (options.get("fail") as UTSCallback).invoke(err) }.also({ fn -> (options.get("fail") as UTSCallback).fnJS = fn })) as ((err: IMediaError) -> Unit) } else null else null, complete = (options.get("complete") as UTSCallback?)?.let { c -> { res: Any? -> c.invoke(res); Unit } })
		}
	}
}
