/*
 * Retained headless fragment that launches activities for result and routes each result to its
 * callback, keyed by the callback's hash shifted right one bit, which gives a non-negative request
 * code.
 */
package app.ocr.result;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class ActivityResultFragment extends Fragment {
    public final SparseArray<ResultCallback> callbacks = new SparseArray<>();

    public final void startForResult(Intent intent, ResultCallback callback) {
        callbacks.put(callback.hashCode() >>> 1, callback);
        startActivityForResult(intent, callback.hashCode() >>> 1);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The entry is removed on delivery, so each registration is answered at most once; unknown
        // codes are ignored.
        ResultCallback cb = callbacks.get(requestCode);
        callbacks.remove(requestCode);
        if (cb != null) cb.onActivityResult(resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
