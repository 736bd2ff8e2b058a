/*
 * Re-exports the module's convert2AbsFullPath as a function reference in this package.
 */
@file:JvmName("UniConvert2AbsFullPathKt")
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniConvert2AbsFullPath.convert2AbsFullPath as convert2AbsFullPathFn

val convert2AbsFullPath = ::convert2AbsFullPathFn
