// Stand-in for Umeng's OAID listener (com.umeng.commonsdk, not served): an analytics service.
package com.umeng.commonsdk.listener;

public interface OnGetOaidListener {
    void onGetOaid(String oaid);
}
