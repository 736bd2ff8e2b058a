package uts.sdk.modules.DCloudUniBase64ToArrayBuffer

import android.util.Base64
import io.dcloud.uts.ArrayBuffer
import java.nio.ByteBuffer

/** The bytes that the Base64 text [base64] stands for. */
fun base64ToArrayBuffer(base64: String): ArrayBuffer {
    return ArrayBuffer.fromByteBuffer(ByteBuffer.wrap(Base64.decode(base64, Base64.DEFAULT)))
}
