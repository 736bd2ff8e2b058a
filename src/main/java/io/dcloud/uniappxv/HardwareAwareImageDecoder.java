/*
 * Decodes an encoded image for the Fresco pipeline with Android's platform ImageDecoder, and only
 * on API 31 and above. The bytes come from the image's pooled buffer or, if there is none, from
 * its input stream. The bitmap allocator follows the requested bitmap config, and the result is
 * wrapped in a BitmapCloseableImage. A missing source or any exception gives null.
 */
package io.dcloud.uniappxv;

import android.graphics.Bitmap;
import android.os.Build;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.decoder.ImageDecoder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.QualityInfo;

import java.io.InputStream;

import kotlin.io.ByteStreamsKt;

public final class HardwareAwareImageDecoder implements ImageDecoder {
    /**
     * Uses the hardware allocator only when the options ask for a HARDWARE config; any other
     * config, null included, uses software.
     */
    public static final void configureAllocator(ImageDecodeOptions options, android.graphics.ImageDecoder decoder, android.graphics.ImageDecoder.ImageInfo imageInfo, android.graphics.ImageDecoder.Source source) {
        // 3 = ALLOCATOR_HARDWARE, 1 = ALLOCATOR_SOFTWARE
        decoder.setAllocator(options.bitmapConfig == Bitmap.Config.HARDWARE ? 3 : 1);
    }

    @Override // com.facebook.imagepipeline.decoder.ImageDecoder
    public CloseableImage decode(EncodedImage encodedImage, int length, QualityInfo qualityInfo, final ImageDecodeOptions options) {
        // Below API 31 this returns null without reading the image.
        if (Build.VERSION.SDK_INT < 31) {
            return null;
        }
        CloseableReference byteBufferRef = encodedImage.getByteBufferRef();
        try {
            PooledByteBuffer pooledByteBuffer = byteBufferRef != null ? (PooledByteBuffer) byteBufferRef.get() : null;
            android.graphics.ImageDecoder.Source source = null;
            if (pooledByteBuffer != null) {
                // A length of zero or less means the whole encoded size; for example, length 0
                // with a 2048-byte image copies 2048 bytes.
                int bytesRead = length <= 0 ? encodedImage.getSize() : length;
                byte[] bytes = new byte[bytesRead];
                pooledByteBuffer.read(0, bytes, 0, bytesRead);
                source = android.graphics.ImageDecoder.createSource(bytes);
            } else {
                InputStream inputStream = encodedImage.getInputStream();
                if (inputStream != null) {
                    // try-with-resources closes the stream once it has been read fully into
                    // memory.
                    try (InputStream inputStream2 = inputStream) {
                        source = android.graphics.ImageDecoder.createSource(ByteStreamsKt.readBytes(inputStream2));
                    }
                }
            }
            if (source == null) {
                return null;
            }
            Bitmap bitmap = android.graphics.ImageDecoder.decodeBitmap(source,
                    (imageDecoder, imageInfo, source2) -> configureAllocator(options, imageDecoder, imageInfo, source2));
            return new BitmapCloseableImage(bitmap);
        } catch (Exception error) {
            return null;
        } finally {
            // The buffer reference is closed on every path, including early returns and caught
            // errors.
            CloseableReference.closeSafely(byteBufferRef);
        }
    }
}
