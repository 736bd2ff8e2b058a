/*
 * Sets up process-wide state at startup in a fixed order: the counter seed, preferences, manifest
 * config, engine, lifecycle tracking, and then the network helper's context.
 */
package io.dcloud.uniappxv

import android.app.Application
import io.dcloud.uniapp.common.network.CronetHelper
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.utils.SPUtil

open class UniApplication : Application() {

    override fun onCreate() {
        super.onCreate()


        KeyedStateCache.counter = System.currentTimeMillis()
        SPUtil.initialize(this)
        APKConfig.initApkConfig(this)
        HostEngine.initEngine(this)
        UniActivityLifecycle.registerActivityLifecycle(this)

        CronetHelper.setContext(this)
    }
}
