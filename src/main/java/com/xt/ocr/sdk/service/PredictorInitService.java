/*
 * On start, initialises OcrPredictor on ExecutorHolder's executor, creating the holder if it is
 * absent, and sets ScanFlags if the predictor reports itself loaded. The task then calls stopSelf,
 * loaded or not. Binding returns null, and START_NOT_STICKY keeps the system from restarting the
 * service after it is killed.
 */
package com.xt.ocr.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.state.ScanFlags;
import scan.ocr.OcrPredictor;
import scan.support.ExecutorHolder;

/**
 * 扫描页启动时加载实时识别模型，加载完成后置位 {@link ScanFlags}。
 */
public class PredictorInitService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (ExecutorHolder.instance == null) {
            ExecutorHolder.instance = new ExecutorHolder();
        }
        ExecutorHolder.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                OcrPredictor.init(getApplicationContext());
                if (OcrPredictor.instance.loaded) {
                    ScanFlags.set();
                }
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }
}
