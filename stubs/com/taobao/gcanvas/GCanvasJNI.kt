// Stand-in for the GCanvas renderer's JNI entry (com.taobao.gcanvas, native library not served here):
// a plain stand-in that loads no native library and draws nothing.
package com.taobao.gcanvas

import android.content.res.AssetManager
import android.graphics.Bitmap

object GCanvasJNI {
    @JvmStatic
    fun load() {}

    @JvmStatic
    fun addFontFamily(names: Array<String>, fontFiles: Array<String>, assetManager: AssetManager) {}

    @JvmStatic
    fun bindTexture(canvasId: String, bitmap: Bitmap, textureId: Int, target: Int, level: Int, internalFormat: Int, format: Int, type: Int) {}

    @JvmStatic
    fun setClearColor(canvasId: String, color: Int) {}

    @JvmStatic
    fun flushCmd(canvasId: String, sync: Boolean) {}

    @JvmStatic
    fun refreshArguments(canvasId: String) {}

    @JvmStatic
    fun setWrapperContextType(canvasId: String, contextType: Int) {}

    @JvmStatic
    fun setWrapperHiQuality(canvasId: String, hiQuality: Boolean) {}
}
