// Stand-in for Fresco's native GIF decoder (libgifimage) behind com.facebook.animated.gif.GifImage and GifFrame, as
// Robolectric shadows of the natives that Fresco's animated-gif calls: the JDK's GIF reader (javax.imageio) decodes
// each frame's own pixels, its place, delay and disposal, the screen's size and the NETSCAPE loop count.
package shadows;

import android.graphics.Bitmap;

import com.facebook.animated.gif.GifFrame;
import com.facebook.animated.gif.GifImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.NodeList;

@Implements(GifImage.class)
public class ShadowGifImage {
    private static final List<String> DISPOSALS = Arrays.asList("none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious");

    /** The decoded GIFs, and frames ({its place etc., its pixels}), by the objects that hold them. */
    private static final Map<Object, Gif> GIFS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, int[][]> FRAMES = Collections.synchronizedMap(new WeakHashMap<>());

    private static class Gif {
        int width, height, loopCount = -1, sizeInBytes;
        /** Per frame: x, y, width, height, disposal, duration (ms). */
        int[][] frames;
        int[][] pixels;
    }

    @RealObject private GifImage real;

    /** The library's load: nothing to load here. */
    @Implementation
    protected static void ensure() {
    }

    @Implementation
    protected static GifImage nativeCreateFromDirectByteBuffer(ByteBuffer buffer, int maxDimensionPx, boolean forceStaticImage) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        Gif gif = new Gif();
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try {
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)));
            IIOMetadataNode screen = first((IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            gif.width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
            gif.height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
            int count = forceStaticImage ? 1 : reader.getNumImages(true);
            gif.frames = new int[count][];
            gif.pixels = new int[count][];
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode place = first(meta, "ImageDescriptor"), control = first(meta, "GraphicControlExtension");
                int w = frame.getWidth(), h = frame.getHeight();
                gif.frames[i] = new int[] {Integer.parseInt(place.getAttribute("imageLeftPosition")),
                        Integer.parseInt(place.getAttribute("imageTopPosition")), w, h,
                        control == null ? 0 : DISPOSALS.indexOf(control.getAttribute("disposalMethod")),
                        control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10};
                gif.pixels[i] = frame.getRGB(0, 0, w, h, null, 0, w);
                NodeList apps = meta.getElementsByTagName("ApplicationExtension");
                for (int a = 0; a < apps.getLength(); a++) {
                    IIOMetadataNode app = (IIOMetadataNode) apps.item(a);
                    byte[] data = (byte[]) app.getUserObject();
                    if ("NETSCAPE".equals(app.getAttribute("applicationID")) && data.length >= 3 && data[0] == 1) {
                        gif.loopCount = (data[1] & 0xff) | (data[2] & 0xff) << 8;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to decode GIF", e);
        } finally {
            reader.dispose();
        }
        gif.sizeInBytes = bytes.length;
        // Fresco's native decoder returns a GifImage bound to its native context, but this one has
        // none: its size, frames and loop count live only in GIFS, keyed weakly by the object.
        GifImage image = new GifImage();
        GIFS.put(image, gif);
        return image;
    }

    private static IIOMetadataNode first(IIOMetadataNode node, String name) {
        return (IIOMetadataNode) node.getElementsByTagName(name).item(0);
    }

    @Implementation
    protected int nativeGetWidth() {
        return GIFS.get(real).width;
    }

    @Implementation
    protected int nativeGetHeight() {
        return GIFS.get(real).height;
    }

    @Implementation
    protected int nativeGetFrameCount() {
        return GIFS.get(real).frames.length;
    }

    @Implementation
    protected int[] nativeGetFrameDurations() {
        int[][] frames = GIFS.get(real).frames;
        int[] durations = new int[frames.length];
        for (int i = 0; i < frames.length; i++) durations[i] = frames[i][5];
        return durations;
    }

    @Implementation
    protected int nativeGetLoopCount() {
        return GIFS.get(real).loopCount;
    }

    @Implementation
    protected int nativeGetSizeInBytes() {
        return GIFS.get(real).sizeInBytes;
    }

    @Implementation
    protected GifFrame nativeGetFrame(int index) throws ReflectiveOperationException {
        Constructor<GifFrame> create = GifFrame.class.getDeclaredConstructor(long.class);
        create.setAccessible(true);
        // The native decoder gives each GifFrame its own native context, but here it is 0, and the
        // frame's place, disposal and pixels live only in FRAMES, keyed weakly by the frame.
        GifFrame frame = create.newInstance(0L);
        Gif gif = GIFS.get(real);
        FRAMES.put(frame, new int[][] {gif.frames[index], gif.pixels[index]});
        return frame;
    }

    /** One frame of a decoded GIF: its place and its own pixels, transparent where the GIF says so. */
    @Implements(GifFrame.class)
    public static class ShadowGifFrame {
        @RealObject private GifFrame real;

        @Implementation
        protected void nativeRenderFrame(int width, int height, Bitmap bitmap) {
            bitmap.setPixels(FRAMES.get(real)[1], 0, width, 0, 0, width, height);
        }

        @Implementation
        protected int nativeGetXOffset() {
            return FRAMES.get(real)[0][0];
        }

        @Implementation
        protected int nativeGetYOffset() {
            return FRAMES.get(real)[0][1];
        }

        @Implementation
        protected int nativeGetWidth() {
            return FRAMES.get(real)[0][2];
        }

        @Implementation
        protected int nativeGetHeight() {
            return FRAMES.get(real)[0][3];
        }

        @Implementation
        protected int nativeGetDisposalMode() {
            return FRAMES.get(real)[0][4];
        }
    }
}
