package io.dcloud.uniappxv;

import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;

public final class CloseDataSourceSubscriber implements DataSubscriber<Object> {
    @Override // com.facebook.datasource.DataSubscriber
    public void onCancellation(DataSource<Object> dataSource) {
        dataSource.close();
    }

    @Override // com.facebook.datasource.DataSubscriber
    public void onFailure(DataSource<Object> dataSource) {
        dataSource.close();
    }

    @Override // com.facebook.datasource.DataSubscriber
    public void onNewResult(DataSource<Object> dataSource) {
        if (dataSource.isFinished()) {
            dataSource.close();
        }
    }

    @Override // com.facebook.datasource.DataSubscriber
    public void onProgressUpdate(DataSource<Object> dataSource) {
    }
}
