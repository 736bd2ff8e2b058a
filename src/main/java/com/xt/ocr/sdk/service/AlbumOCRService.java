/*
 * Android service that loads the OCR model into the shared OcrPredictor instance when it is
 * created and again on each start request. Bound clients reach the running service object through
 * a local binder. Loading is skipped whenever the instance already reports itself as loaded, so
 * repeated starts cost only a log line.
 */
package com.xt.ocr.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xt.ocr.sdk.log.XtScannerLog;

import scan.ocr.OcrPredictor;

public class AlbumOCRService extends Service {

    public static final int INITIAL_STATE = 0;

    public final class LocalBinder extends Binder {
        public AlbumOCRService getService() {
            return AlbumOCRService.this;
        }
    }

    public final LocalBinder binder = new LocalBinder();

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        initModel();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        initModel();
        // With START_NOT_STICKY, if the system kills the process the service is not recreated
        // until another start request arrives.
        return START_NOT_STICKY;
    }

    public final void initModel() {
        if (!OcrPredictor.instance.loaded) {
            XtScannerLog.d(AlbumOCRService.class, "OCR model not initialized, starting init...");
            OcrPredictor.init(getApplicationContext());
            XtScannerLog.d(AlbumOCRService.class, "OCR model init finished");
        } else {
            XtScannerLog.d(AlbumOCRService.class, "OCR model already initialized, skip");
        }
    }
}
