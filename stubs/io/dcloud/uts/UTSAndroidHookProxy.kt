// Stand-in for DCloud's UTS runtime (io.dcloud.uts): a plugin's hook into the app's start, run once with the application.
package io.dcloud.uts

import android.app.Application

interface UTSAndroidHookProxy {
    fun onCreate(application: Application)
}
