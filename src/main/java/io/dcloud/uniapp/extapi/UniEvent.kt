/*
 * Exposes the global event functions; `$emit` forwards its vararg with the spread operator, so
 * each argument passes separately.
 */
package io.dcloud.uniapp.extapi

val `$on` = uts.sdk.modules.DCloudUniEvent.`$on`
val `$once` = uts.sdk.modules.DCloudUniEvent.`$once`
val `$off` = uts.sdk.modules.DCloudUniEvent.`$off`
fun `$emit`(eventName: String, vararg spreadArgs: Any?) {
    uts.sdk.modules.DCloudUniEvent.`$emit`(eventName, *spreadArgs)
}
