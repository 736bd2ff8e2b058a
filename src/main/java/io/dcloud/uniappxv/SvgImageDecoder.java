/*
 * Fresco decoder that parses the encoded stream as SVG with AndroidSVG and wraps the result in
 * SvgCloseableImage. The length, quality and options arguments are not used.
 */
package io.dcloud.uniappxv;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.decoder.ImageDecoder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.QualityInfo;

import java.util.Objects;

public final class SvgImageDecoder implements ImageDecoder {
    @Override
    public final CloseableImage decode(EncodedImage encodedImage, int length, QualityInfo qualityInfo, ImageDecodeOptions options) {
        try {
            // Only an SVGParseException is turned into a null result. Other exceptions propagate,
            // and a null parse result makes requireNonNull throw.
            SVG svg = SVG.getFromInputStream(encodedImage.getInputStream());
            return new SvgCloseableImage(Objects.requireNonNull(svg));
        } catch (SVGParseException e) {
            return null;
        }
    }
}
