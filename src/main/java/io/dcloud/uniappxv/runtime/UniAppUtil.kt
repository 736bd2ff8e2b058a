/*
 * Looks up a running UniApp by integer id by delegating to HostEngine.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.HostEngine

/**
 * 用于获取应用信息
 */
object UniAppUtil {
    fun findAppById(appId: Int): UniApp? {
        return HostEngine.findAppById(appId)
    }
}
