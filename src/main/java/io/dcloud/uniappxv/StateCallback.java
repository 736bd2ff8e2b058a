/*
 * Callback with two no-argument hooks, onPrepare and onComplete, that implementers run at two
 * stages.
 */
package io.dcloud.uniappxv;

public interface StateCallback {
    public void onPrepare();

    public void onComplete();
}
