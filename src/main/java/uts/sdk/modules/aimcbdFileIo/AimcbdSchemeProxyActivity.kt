/*
 * Opens the host app from an incoming link. onCreate runs forwardScheme, which starts the first
 * candidate activity that loads and copies the incoming Intent's contents onto it. onCreate then
 * finishes this activity without animation, and because every failure is caught, the proxy closes
 * even when nothing was started.
 */
package uts.sdk.modules.aimcbdFileIo

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * 把收到的 Intent（action、data、extras）转发给宿主中第一个可用的 uni-app Activity，随后立即关闭自身。
 */
class AimcbdSchemeProxyActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		try {
			forwardScheme()
		} catch (e: Throwable) {
			// ignore
		}
		finish()
		try {
			overridePendingTransition(0, 0)
		} catch (e: Throwable) {
			// ignore
		}
	}

	private fun forwardScheme() {
		val incoming = getIntent()
		// Order matters here: the first name that loads and starts wins, and later names are tried
		// only after an earlier one fails.
		val candidates = listOf(
			"io.dcloud.uniappxv.UniAppActivity",
			"io.dcloud.uniappxv.activity.AppLaunchActivity",
			"io.dcloud.uniapp.UniAppActivity",
			"io.dcloud.uniapp.appframe.activity.AppLaunchActivity"
		)
		for (fqn in candidates) {
			try {
				val target = Class.forName(fqn)
				val out = Intent(this, target)
				if (incoming != null) {
					out.action = incoming.action
					out.data = incoming.data
					val e = incoming.extras
					if (e != null) {
						out.putExtras(e)
					}
				}
				// With both flags, if the target already runs in the task, the activities above it
				// are cleared and that instance receives the Intent instead of a new copy being
				// stacked.
				out.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP or
						Intent.FLAG_ACTIVITY_SINGLE_TOP
				)
				startActivity(out)
				return
			} catch (e: Throwable) {
				// 类不存在或启动失败时尝试下一个
			}
		}
	}
}
