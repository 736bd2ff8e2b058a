/*
 * Subscriber that does nothing but close the data source it observes: on cancellation, on failure,
 * and on a new result once the source reports it is finished.
 */
package io.dcloud.uniappxv;

import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;

public final class CloseDataSourceSubscriber<T> implements DataSubscriber<T> {
    @Override // com.facebook.datasource.DataSubscriber
    public void onCancellation(DataSource<T> dataSource) {
        dataSource.close();
    }

    @Override // com.facebook.datasource.DataSubscriber
    public void onFailure(DataSource<T> dataSource) {
        dataSource.close();
    }

    @Override // com.facebook.datasource.DataSubscriber
    public void onNewResult(DataSource<T> dataSource) {
        // Intermediate results arrive while the source is still running, so it stays open until
        // the final one.
        if (dataSource.isFinished()) {
            dataSource.close();
        }
    }

    @Override // com.facebook.datasource.DataSubscriber
    public void onProgressUpdate(DataSource<T> dataSource) {
    }
}
