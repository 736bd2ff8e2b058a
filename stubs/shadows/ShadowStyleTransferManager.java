// Stand-in for the native engine's (libuniappx) side of io.dcloud.uniappxv.bridge.StyleTransferManager's shared style
// buffers, as a Robolectric shadow: it keeps the direct buffer each thread binds, where the engine writes a flush's
// style items before calling StyleTransferManager.flushBuffer on that thread.
package shadows;

import io.dcloud.uniappxv.bridge.StyleTransferManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

@Implements(StyleTransferManager.class)
public class ShadowStyleTransferManager {
    private static final ConcurrentHashMap<Long, ByteBuffer> buffers = new ConcurrentHashMap<>();

    @Implementation
    public void bindSharedBufferNative(long threadId, ByteBuffer buffer) {
        buffers.put(threadId, buffer);
    }

    @Implementation
    public void unbindSharedBufferNative(long threadId) {
        buffers.remove(threadId);
    }

    /** The buffer the current thread bound, where the engine writes the items of its next flush. */
    public static ByteBuffer boundBuffer() {
        return buffers.get(Thread.currentThread().getId());
    }
}
