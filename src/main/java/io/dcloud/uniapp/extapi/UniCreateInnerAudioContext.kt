/*
 * Exposes the inner audio context creator and the option setter as package-level values.
 */
package io.dcloud.uniapp.extapi

val createInnerAudioContext = uts.sdk.modules.DCloudUniCreateInnerAudioContext.createInnerAudioContext
val setInnerAudioOption = uts.sdk.modules.DCloudUniCreateInnerAudioContext.setInnerAudioOption
