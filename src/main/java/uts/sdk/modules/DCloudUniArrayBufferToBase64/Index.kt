package uts.sdk.modules.DCloudUniArrayBufferToBase64

import android.util.Base64
import io.dcloud.uts.ArrayBuffer

/** The bytes of [arrayBuffer] (from its start to its limit) as standard Base64 without line breaks. */
fun arrayBufferToBase64(arrayBuffer: ArrayBuffer): String {
    val buffer = arrayBuffer.toByteBuffer().duplicate()
    buffer.rewind()
    val bytes = ByteArray(buffer.remaining())
    buffer.get(bytes)
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}
