/*
 * Declares an SVG image format for Fresco, plus the ASCII byte prefixes "<svg" and "<?xml" that
 * format detection can match against a file's first bytes.
 */
package io.dcloud.uniappxv;

import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatCheckerUtils;

public abstract class ImageFormats {
    public static final ImageFormat svgFormat = new ImageFormat("SVG_FORMAT", "svg");
    public static final byte[] svgHeader = ImageFormatCheckerUtils.asciiBytes("<svg");
    public static final byte[][] xmlHeaders = new byte[][]{ImageFormatCheckerUtils.asciiBytes("<?xml")};

}
