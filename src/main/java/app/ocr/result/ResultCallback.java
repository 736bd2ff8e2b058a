/*
 * Receives the result code and data of a launched activity.
 */
package app.ocr.result;

import android.content.Intent;

public interface ResultCallback {
    void onActivityResult(int resultCode, Intent data);
}
