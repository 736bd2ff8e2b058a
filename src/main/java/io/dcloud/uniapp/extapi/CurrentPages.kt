/*
 * Re-exports the js_invoke getCurrentPages function as a no-argument function reference returning
 * a page array.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.js_invoke.getCurrentPages as jsGetCurrentPages
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSArray
import kotlin.reflect.KFunction0

val getCurrentPages: KFunction0<UTSArray<UniPage>> = ::jsGetCurrentPages
