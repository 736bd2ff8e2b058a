/*
 * Receives the image loader's result for one AnimatedImageView request and hands it to the UI
 * thread. Each callback wraps owner, requestId and imageKey in a runnable posted through
 * ThreadManager: ImageLoadRunnable on success, ImageLoadFailTask on failure and
 * ClearPendingRunnable on cancel. buildImageLoadEvent records a decoded image's size and builds
 * the load event.
 */
package io.dcloud.uniappxv;

import com.facebook.common.references.CloseableReference;

import io.dcloud.uniappxv.bridge.Bridge;
import io.dcloud.uniappxv.runtime.BitmapListener;
import io.dcloud.uniappxv.runtime.UniImageLoadEvent;
import io.dcloud.uniappxv.runtime.UniImageLoadEventDetail;
import io.dcloud.uniappxv.utils.ThreadManager;

public final class BitmapLoadCallback implements BitmapListener {
    public final AnimatedImageView owner;
    public final long requestId;
    public final String imageKey;
    public final String originalUrl;
    public final AppRuntime app;

    public BitmapLoadCallback(AnimatedImageView owner, long requestId, String imageKey, String originalUrl, AppRuntime app) {
        this.owner = owner;
        this.requestId = requestId;
        this.imageKey = imageKey;
        this.originalUrl = originalUrl;
        this.app = app;
    }

    // 记录图片原始尺寸，必要时标记元素待更新，并生成加载事件
    public static final UniImageLoadEvent buildImageLoadEvent(BitmapLoadCallback callback, String cacheKey, String src, int width, int height) {
        // The size is recorded only when both sides are positive. With width 0 nothing is stored
        // or reported, yet an event carrying (0, height) is still returned.
        if (width > 0 && height > 0) {
            callback.app.getBitmapLoader().setImageSize(cacheKey, new IntPair(width, height));
            Bridge.INSTANCE.updateImageOriginalSize(src, width, height);
            AnimatedImageView owner = callback.owner;
            int mode = owner.getMode();
            // In modes 3 and 4 the host element's id is added to the page's dirtyElementIds,
            // marking the element for update now that the real size is known.
            if (mode == 3 || mode == 4) {
                NativeNodeBase node = owner.getHost();
                UniElementImpl element = node.getNativeLayoutListener();
                // A host without a layout listener element is skipped.
                if (element != null) {
                    UniPageImpl2 document = node.getRuntimeContext();
                    int elementId = element.getElementId();
                    document.dirtyElementIds.add(elementId);
                }
            }
        }
        return new UniImageLoadEvent(new UniImageLoadEventDetail(width, height));
    }

    @Override
    public void onSuccess(CloseableReference source) {
        final AnimatedImageView owner = this.owner;
        final long requestId = this.requestId;
        String imageKey = this.imageKey;
        final String originalUrl = this.originalUrl;
        // The fields are copied and passed on unchanged, some of them more than once.
        ThreadManager.INSTANCE.runOnUI(new ImageLoadRunnable(owner, requestId, imageKey, source, source, owner, this, originalUrl, imageKey, requestId));
    }

    @Override
    public void onFail(Object error) {
        final AnimatedImageView owner = this.owner;
        final long requestId = this.requestId;
        String imageKey = this.imageKey;
        ThreadManager.INSTANCE.runOnUI(new ImageLoadFailTask(owner, requestId, imageKey, owner, requestId, imageKey, error));
    }

    @Override
    public void onCancel() {
        final AnimatedImageView owner = this.owner;
        final long requestId = this.requestId;
        String imageKey = this.imageKey;
        ThreadManager.INSTANCE.runOnUI(new ClearPendingRunnable(owner, requestId, imageKey, owner, requestId, imageKey));
    }
}
