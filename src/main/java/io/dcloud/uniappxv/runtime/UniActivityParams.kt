package io.dcloud.uniappxv.runtime

import android.app.Activity

/** What an activity callback is told about the activity that raised it. */
open class UniActivityParams(val activity: Activity)
