/*
 * Adapts a Fresco image DataSubscriber to a BitmapListener: a finished image becomes onSuccess,
 * errors and empty results become onFail, and cancellation becomes onCancel. Each success, failure
 * and cancellation path closes the DataSource; with a null listener events are dropped, but
 * closing still happens.
 */
package io.dcloud.uniappxv.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;

import io.dcloud.uniappxv.runtime.BitmapListener;

public final class BitmapDataSubscriber implements DataSubscriber<CloseableReference<CloseableImage>> {

    @Nullable public final BitmapListener listener;

    public BitmapDataSubscriber(@Nullable BitmapListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNewResult(@NonNull DataSource<CloseableReference<CloseableImage>> dataSource) {
        // Intermediate results return here without closing anything; only the finished result is
        // handled.
        if (!dataSource.isFinished()) return;
        // getResult hands back a reference this method owns, released in the finally block.
        CloseableReference<CloseableImage> result = dataSource.getResult();
        try {
            if (result == null) {
                doFail("image result is null");
                return;
            }
            CloseableImage closeable = result.get();
            if (closeable == null) {
                doFail("closeable image is null");
                return;
            }
            // The listener receives a clone, its own reference to close, because the original is
            // released in the finally block.
            doSuccess(result.clone());
        } catch (Throwable t) {
            doFail(t.getMessage());
        } finally {
            CloseableReference.closeSafely(result);
            //noinspection CheckResult
            dataSource.close();
        }
    }

    @Override public void onFailure(@NonNull DataSource<CloseableReference<CloseableImage>> dataSource) {
        try {
            // A null failure cause gives onFail a null message.
            String msg = dataSource.getFailureCause() != null
                    ? dataSource.getFailureCause().getMessage() : null;
            doFail(msg);
        } finally {
            //noinspection CheckResult
            dataSource.close();
        }
    }

    @Override public void onCancellation(@NonNull DataSource<CloseableReference<CloseableImage>> dataSource) {
        try {
            if (listener != null) listener.onCancel();
        } finally {
            //noinspection CheckResult
            dataSource.close();
        }
    }

    @Override public void onProgressUpdate(@NonNull DataSource<CloseableReference<CloseableImage>> dataSource) {
        // No-op
    }

    private void doSuccess(@NonNull CloseableReference<CloseableImage> result) {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    private void doFail(@Nullable String msg) {
        if (listener != null) {
            listener.onFail(msg);
        }
    }
}
