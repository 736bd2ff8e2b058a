/*
 * Three UTS entry points each hand params to a fresh XtScanner, calling scanStart,
 * recognizeImgFromAblum or getImageBase64. Each first looks up the current uni activity and
 * returns at once if there is none, so complete is then never called. Otherwise whatever result
 * the scanner's callback delivers goes unchanged to complete, if one was set.
 */
package uts.sdk.modules.ltOcrRecognize

import com.xt.ocr.sdk.api.XtCallback
import com.xt.ocr.sdk.api.XtScanResultCallback
import com.xt.ocr.sdk.api.XtScanner
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject

open class OCROptions (
	@JsonNotNull
	open var params: String,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()

open class LScanOptions (
	@JsonNotNull
	open var params: String,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()

fun UTSOCRRecognize(options: OCROptions) {
	val activity = UTSAndroid.getUniActivity() ?: return
	XtScanner().scanStart(activity, options.params, XtScanResultCallback { result ->
		options.complete?.invoke(result)
	})
}

fun UTSOCRAblumRecognize(options: OCROptions) {
	val activity = UTSAndroid.getUniActivity() ?: return
	XtScanner().recognizeImgFromAblum(activity, options.params, XtScanResultCallback { result ->
		options.complete?.invoke(result)
	})
}

fun getBase64FromFilePath(options: LScanOptions) {
	val activity = UTSAndroid.getUniActivity() ?: return
	XtScanner().getImageBase64(activity, options.params, XtCallback { result ->
		options.complete?.invoke(result)
	})
}
