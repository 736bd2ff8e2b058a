/*
 * Finds or attaches a headless ActivityResultFragment under a fixed tag, so binders on one
 * activity share one fragment. Pending transactions run immediately, so the fragment is attached
 * once the constructor returns.
 */
package app.ocr.result;

import android.app.Activity;
import android.app.FragmentManager;

public final class ActivityResultBinder {
    public final ActivityResultFragment fragment;

    public ActivityResultBinder(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        ActivityResultFragment f = (ActivityResultFragment)
                fm.findFragmentByTag("ocr_on_act_result_event_dispatcher");
        if (f == null) {
            f = new ActivityResultFragment();
            fm.beginTransaction()
                    .add(f, "ocr_on_act_result_event_dispatcher")
                    .commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        this.fragment = f;
    }
}
