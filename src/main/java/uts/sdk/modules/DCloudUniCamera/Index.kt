/*
 * Finds the camera element on the topmost page and wraps it in a camera context, and also holds
 * the module's error-code table and scanner registration. createCameraContext calls
 * getNativeCameraElement, which takes the last page and switches to its topmost dialog page if
 * there is one. It then searches that page's system dialogs from the top down, and falls back to
 * the page itself if none match. The found element must be a UniNativeViewElement, and
 * resolveCameraElement then climbs its ancestors to reach the enclosing UniCameraElement. The
 * scanner is a lateinit variable, so initAndroidScanner must run before any direct read, while
 * getAndroidScanner returns null until then.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uniapp.extapi.getCurrentPages
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus

val UniCameraErrorSubject = "uni-camera"
val CameraErrorCodes: Map<Number, String> = Map<Number, String>(_uA(
    _uA(2003002, "permission denied"),
    _uA(2003003, "take photo failed"),
    _uA(2003004, "camera is disabled"),
    _uA(2003005, "camera is in use"),
    _uA(2003006, "camera fatal error"),
    _uA(2003007, "video path is empty"),
    _uA(2003008, "recording failed"),
    _uA(2003009, "the application enters the background"),
    _uA(2003100, "system error"),
    _uA(2003101, "compress video fail"),
))
/**
 * Any code missing from the table becomes 2003100. For example, 2003002 is returned unchanged and
 * 42 becomes 2003100.
 */
fun getErrcode(errCode : Number) : Number {
    if (CameraErrorCodes[errCode] != null) {
        return errCode
    }
    return 2003100
}

lateinit var androidScanner: AndroidScanner

fun initAndroidScanner(scanner: AndroidScanner) {
    androidScanner = scanner
}

/** The scanner the app installed (the barcode module's, at start), if any. */
@JvmName("installedAndroidScanner")
fun getAndroidScanner(): AndroidScanner? = if (::androidScanner.isInitialized) androidScanner else null

internal fun resolveCameraElement(element: UniElement?): UniCameraElement? {
    // The search starts at the parent, so the given element itself is never returned, even when it
    // is a UniCameraElement.
    var el = element?.parentElement
    while (el != null) {
        if (el is UniCameraElement) {
            return el
        }
        el = el.parentElement
    }
    return null
}

/**
 * 查找策略：优先在当前页面的 systemDialogPages 中查找 camera 元素；
 * 找不到再退回当前页面中的 `#uni-camera-` 元素。
 */
internal fun getNativeCameraElement(): UniElement? {
    val pages = getCurrentPages()
    if (pages.length <= 0) {
        return null
    }
    // The last entry is the current page; an empty list has already returned null.
    var currentPage = pages[pages.length - 1]
    // 如果当前页面打开了 Dialog，取最上层的 Dialog
    if (currentPage != null) {
        val dialogPages = currentPage.dialogPages
        if (dialogPages != null && dialogPages.length > 0) {
            currentPage = dialogPages[dialogPages.length - 1]
        }
    }
    if (currentPage == null) {
        return null
    }
    // 优先在 system dialog 中查 camera 元素
    val sysDialogs = currentPage.systemDialogPages;
    var systemCameraContext: UniElement? = null;
    if(sysDialogs !=null && sysDialogs.length > 0) {
        // 从最上层的系统弹窗开始倒序查找
        for(i in (sysDialogs.length.toInt() -1) downTo 0 step 1) {
            val dialog = sysDialogs[i]
            val element =dialog?.getElementById("uni-camera-bW5hdGl2ZS1jYW1lcmE=");
            if(element !=null ) {
                systemCameraContext = element
                break
            }
        }

    }

    if(systemCameraContext!=null) return systemCameraContext

    // 再退回当前页面中查找 camera 元素
    return currentPage.querySelector("#uni-camera-bW5hdGl2ZS1jYW1lcmE=")
}

val createCameraContext = fun(): CameraContext? {
    val nativeElement = getNativeCameraElement() ?: return null
    // 只接受 UniNativeViewElement
    if (nativeElement !is UniNativeViewElement) {
        return null
    }
    val cameraElement = resolveCameraElement(nativeElement) ?: return null
    return CameraContextImpl(cameraElement)
}
