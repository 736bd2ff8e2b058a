/*
 * Lets callers abort an image request through ImageLoaderAdapter.RequestHandle; the boolean that
 * close() returns is dropped, so cancel does not report whether the source was already closed.
 */
package io.dcloud.uniappxv.adapter;

import androidx.annotation.NonNull;

import com.facebook.datasource.DataSource;

/** 持有 DataSource 的请求句柄：cancel() 关闭 DataSource。 */
public final class DataSourceRequestHandle implements ImageLoaderAdapter.RequestHandle {
    @NonNull public final DataSource<?> dataSource;

    public DataSourceRequestHandle(@NonNull DataSource<?> dataSource) {
        this.dataSource = dataSource;
    }

    @Override public void cancel() {
        //noinspection CheckResult
        dataSource.close();
    }
}
