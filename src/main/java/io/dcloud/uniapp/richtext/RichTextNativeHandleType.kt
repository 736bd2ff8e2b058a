/*
 * Enumerates the native image handle kinds, covering Android, iOS, OHOS, raw RGBA and none.
 */
package io.dcloud.uniapp.richtext

enum class RichTextNativeHandleType {
    NONE,
    OHOS_PIXELMAP,
    IOS_CGIMAGE,
    IOS_CVPIXELBUFFER,
    RGBA_BITMAP,
    ANDROID_BITMAP
}
