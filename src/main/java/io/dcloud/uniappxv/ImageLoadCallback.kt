package io.dcloud.uniappxv

/** Told when an image view's image has loaded or failed: the url, whether it succeeded, and its size or error. */
fun interface ImageLoadCallback {
    fun onImageLoaded(image: String?, success: Boolean, loadResult: HashMap<String, Any?>?)
}
