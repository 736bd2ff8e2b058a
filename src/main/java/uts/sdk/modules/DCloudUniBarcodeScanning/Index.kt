/*
 * Returns the display density, caching it after the first lookup; without a context it returns 1.0
 * uncached, so later calls retry.
 */
package uts.sdk.modules.DCloudUniBarcodeScanning

import io.dcloud.uts.compareTo

var cachedPixelRatio: Number = 0.0

fun getPixelRatio():Number{
    if(cachedPixelRatio > 0){
        return cachedPixelRatio;
    }
    val context =  io.dcloud.uts.UTSAndroid.getAppContext();
    var current: Number = 1.0;
    if(context != null){
        var f = context.resources.displayMetrics.density
        cachedPixelRatio = f
        current = f;
    }
    return current;
}
