// Stand-in for the native zstd decompressor behind uts.sdk.modules.DCloudUniZstdDecompress.UniZstdDecompress
// (libUasmUniZstdDecompress), as a Robolectric shadow: it hands the file on to zstd-jni's stream decoder.
package shadows;

import com.github.luben.zstd.ZstdInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import uts.sdk.modules.DCloudUniZstdDecompress.UniZstdDecompress;

@Implements(UniZstdDecompress.class)
public class ShadowUniZstdDecompress {
    /** 0 when the whole input decompressed into the output within maxOutputSize bytes; else -1, with no output left. */
    @Implementation
    protected int nativeDecompressFile(byte[] inputPathBytes, byte[] outputPathBytes, long maxOutputSize) {
        File output = new File(new String(outputPathBytes, StandardCharsets.UTF_8));
        boolean ok = false;
        try (InputStream in = new ZstdInputStream(new BufferedInputStream(
                new FileInputStream(new String(inputPathBytes, StandardCharsets.UTF_8))));
             OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                total += n;
                if (total > maxOutputSize) {
                    return -1;
                }
                out.write(buffer, 0, n);
            }
            ok = true;
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            if (!ok) {
                output.delete();
            }
        }
    }
}
