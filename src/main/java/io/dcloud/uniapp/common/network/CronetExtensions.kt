/*
 * Lets CronetHelper configure the builder when a backend loaded; returns the same builder.
 */
package io.dcloud.uniapp.common.network

import okhttp3.OkHttpClient

fun OkHttpClient.Builder.supportCronet(): OkHttpClient.Builder {
    return if (CronetHelper.isSupported) {
        CronetHelper.supportCronet(this)
        this
    } else {
        this
    }
}
