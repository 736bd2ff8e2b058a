/*
 * Re-exports the module's element lookup by id; the result may be null.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement

val getElementById: (elementId: String) -> UniElement? = uts.sdk.modules.DCloudUniGetElementById.getElementById
