/*
 * Re-exports the module's getFileSystemManager in this package by delegating to it.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniFileSystemManager.FileSystemManager

fun getFileSystemManager(): FileSystemManager = uts.sdk.modules.DCloudUniFileSystemManager.getFileSystemManager()
