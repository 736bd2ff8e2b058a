/*
 * Detects AVIF data for Fresco's format detection. Fresco reads getHeaderSize bytes, and
 * determineFormat searches them for any of AvifSizeReader's brand signatures.
 */
package io.dcloud.uniappxv;

import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatCheckerUtils;

public final class ImageFormatChecker2 implements ImageFormat.FormatChecker {
    @Override
    public final int getHeaderSize() {
        return 12;
    }

    @Override
    public final ImageFormat determineFormat(byte[] headerBytes, int headerSize) {
        // With fewer than 12 bytes available the result is UNKNOWN, and no search is made.
        if (headerSize < 12) {
            return ImageFormat.UNKNOWN;
        }
        for (byte[] signature : AvifSizeReader.avifBrandSignatures) {
            // indexOfPattern matches a signature anywhere within the first headerSize bytes, not
            // only at a fixed offset. The first matching signature wins.
            if (ImageFormatCheckerUtils.indexOfPattern(headerBytes, headerSize, signature, signature.length) >= 0) {
                return AvifSizeReader.avifFormat;
            }
        }
        return ImageFormat.UNKNOWN;
    }
}
