/*
 * Wraps Android runtime permission checks and requests for camera, microphone and photo album,
 * plus a camera-presence probe, as promise-returning functions for the UTS layer. Grant checks go
 * through checkGranted, which reads the current uni activity. Camera, microphone and API 33+ album
 * requests go through requestPerms, which uses the module-level permInflight state so that only
 * one system dialog runs at a time. Failure callbacks record lastDoNotAskAgain, which callers read
 * with getLastDoNotAskAgain after a promise settles. Errors are caught and reported as false
 * rather than as rejections.
 */
package uts.sdk.modules.aimcbdHarmonyPermission

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.camera2.CameraManager
import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.await
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toUpperCase
import io.dcloud.uts.wrapUTSPromise

val PERM_CAMERA = "android.permission.CAMERA"
val PERM_READ_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
val PERM_READ_IMAGES = "android.permission.READ_MEDIA_IMAGES"
val PERM_MIC = "android.permission.RECORD_AUDIO"

/**
 * API 33 and later use media permissions, so images need READ_MEDIA_IMAGES there, while older
 * versions use READ_EXTERNAL_STORAGE.
 */
fun albumPermissionList (): UTSArray<String> {
    return if (Build.VERSION.SDK_INT >= 33) {
        _uA(PERM_READ_IMAGES)
    } else {
        _uA(PERM_READ_STORAGE)
    }
}

/** 上一次权限请求失败回调给出的「不再询问」标记 */
var lastDoNotAskAgain: Boolean = false

/** 进行中的权限请求，非空表示尚未结束 */
var permInflight: UTSPromise<Boolean>? = null
/**
 * Holds the permission list of the current or most recent request, and is only compared while
 * permInflight is non-null.
 */
var permInflightPerms: UTSArray<String>? = null

/**
 * Returns false when there is no activity or the check throws, so callers treat an unknown state
 * as not granted.
 */
fun checkGranted (perms: UTSArray<String>): Boolean {
    return try {
        val act = UTSAndroid.getUniActivity()
        if (act == null) return false
        UTSAndroid.checkSystemPermissionGranted(act, perms)
    } catch (e: Throwable) {
        false
    }
}

/**
 * Resolves true at once if already granted. While another request is pending, an equal list shares
 * that promise, and a different list waits for it to settle and then calls requestPerms again,
 * which checks the grant state first. Example: with camera pending, a microphone request opens its
 * dialog only after the camera promise resolves.
 */
fun requestPerms (perms: UTSArray<String>): UTSPromise<Boolean> {
    if (checkGranted(perms)) return UTSPromise.resolve(true)

    // 一次只发起一个权限对话框，后续调用等待结果
    if (permInflight != null) {
        val pending = permInflight!!
        if (perms == permInflightPerms) return pending
        return wrapUTSPromise(suspend w@{
            await(pending)
            return@w await(requestPerms(perms))
        })
    }

    // This promise never calls reject. Denial, a missing activity, errors and the timeout all
    // resolve false or the current grant state.
    val inner = UTSPromise<Boolean>(fun(resolve, reject) {
        // Reset here so a flag from an earlier request does not carry into this one.
        lastDoNotAskAgain = false
        var settled = false
        var timeoutId: Number = 0

        // Several paths can call finish: the dialog callbacks, the error path and the 20-second
        // timer. The settled flag makes resolve run once, and finish also cancels the timer so it
        // does not fire later.
        fun finish(ok: Boolean) {
            if (settled) return
            settled = true

            // A timeoutId of 0 means no timer is pending, either because it was never set or
            // because it already fired.
            if (!numberEquals(timeoutId, 0)) {
                clearTimeout(timeoutId)
                timeoutId = 0
            }

            resolve(ok)
        }

        // 延迟 280ms 再发起系统权限请求
        setTimeout(fun() {
            // The 20-second timer may already have settled the promise before this delayed start
            // runs.
            if (settled) return

            try {
                val act = UTSAndroid.getUniActivity()
                if (act == null) {
                    finish(false)
                    return
                }

                // Checked again because the grant state may have changed during the 280 ms delay.
                if (checkGranted(perms)) {
                    finish(true)
                    return
                }

                UTSAndroid.requestSystemPermission(act, perms, fun(allRight: Boolean, _: UTSArray<String>) {
                    finish(allRight)
                }, fun(doNotAskAgain: Boolean, _: UTSArray<String>) {
                    // Stored before finish so callers that read getLastDoNotAskAgain after the
                    // promise settles see this value.
                    lastDoNotAskAgain = doNotAskAgain
                    finish(false)
                })
            } catch (e: Throwable) {
                finish(false)
            }
        }, 280)

        // 20 秒兜底：超时后按当前授权状态结束
        timeoutId = setTimeout(fun() {
            // Zeroed first so that finish does not try to clear the timer that is firing now.
            timeoutId = 0
            finish(checkGranted(perms))
        }, 20000)
    })

    // Published so that callers arriving later queue behind this request in the branch above.
    permInflight = inner
    permInflightPerms = perms

    return inner.then(fun (ok: Boolean): Boolean {
        // Cleared only if no newer request has replaced it. Queued callers with an equal list hold
        // inner itself, not this chained promise.
        if (permInflight == inner) {
            permInflight = null
        }
        return ok
    })
}

/** 上一次权限流程是否被用户永久拒绝（不再询问） */
val getLastDoNotAskAgain = fun (): Boolean {
    return lastDoNotAskAgain
}

val FEATURE_TELEVISION_HW = "android.hardware.type.television"

/**
 * Vendor-string heuristics run first: a brand containing ROCKCHIP, a model with one of the listed
 * RK chip names, or brand, model and device text naming one of the listed SoC vendors. After that
 * come the leanback and television features and then the UI mode. Each probe has its own try, so a
 * failure in one still lets the later ones run.
 */
fun isAndroidTvOrSetTopBox (pm: PackageManager, activity: Activity): Boolean {
    try {
        val brand = ("" + Build.BRAND).toUpperCase()
        val model = ("" + Build.MODEL).toUpperCase()
        val hw = ("" + Build.DEVICE).toUpperCase()
        val surface = "$brand $model $hw"

        if (brand.indexOf("ROCKCHIP") >= 0) return true
        if (model.indexOf("RK3588") >= 0 || model.indexOf("RK356") >= 0 || model.indexOf("RK3399") >= 0) return true
        // An index of 0 means the model starts with RK35. Example: "RK3576X" matches here but not
        // the checks above.
        if (numberEquals(model.indexOf("RK35"), 0)) return true
        if (surface.indexOf("AMLOGIC") >= 0 || surface.indexOf("ALLWINNER") >= 0 || surface.indexOf("HISILICON") >= 0 || surface.indexOf("HI3751") >= 0) {
            return true
        }
    } catch (e: Throwable) {}

    try {
        val FEATURE_LEANBACK = "android.software.leanback"

        if (pm.hasSystemFeature(FEATURE_LEANBACK)) return true
    } catch (e: Throwable) {}

    try {
        if (pm.hasSystemFeature(FEATURE_TELEVISION_HW)) return true
    } catch (e: Throwable) {}

    try {
        // The television type sits in the UI_MODE_TYPE_MASK bits of uiMode.
        val utm = activity.resources.configuration.uiMode
        if ((utm and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
    } catch (e: Throwable) {}

    try {
        val uim = activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        if (uim.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
    } catch (e: Throwable) {}

    return false
}

/**
 * Returns the number of camera IDs, so callers can tell no cameras (0) from an unknown count (-1).
 */
fun androidCameraCount (activity: Activity): Number {
    return try {
        val mgr = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val list = mgr.cameraIdList
        list.size
    } catch (e: Throwable) {
        // -1：无法获取摄像头列表
        -1
    }
}

// 是否存在可调用的摄像头：
// - TV/盒子：返回 false；
// - 能枚举到摄像头 ID 时返回 true，否则按 PackageManager 特性位与 CAMERA 权限判断。
val checkCameraHardwareAvailable = fun (): Boolean {
    return try {
        val act = UTSAndroid.getUniActivity()
        if (act == null) return false

        val pm = act.getPackageManager() ?: return false

        if (isAndroidTvOrSetTopBox(pm, act)) {
            return false
        }

        // A positive count settles the answer. Otherwise: a count of 0 with permission granted
        // gives false; any camera feature flag gives true; permission not granted gives true;
        // anything else gives false. Example: a count of -1 with no feature flags and permission
        // granted gives false.
        val cams = androidCameraCount(act)
        if (cams > 0) return true

        val hasAny = try {
            pm.hasSystemFeature("android.hardware.camera.any")
        } catch (ee: Throwable) {
            false
        }

        // Each flag is true if the one before it was, so hasFront means any of camera.any, camera
        // or camera.front is declared.
        val hasCam = if (hasAny) {
            true
        } else {
            try {
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
            } catch (ee: Throwable) {
                false
            }
        }

        val hasFront = if (hasCam) {
            true
        } else {
            try {
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
            } catch (ee: Throwable) {
                false
            }
        }

        val camPermOk = checkGranted(_uA(PERM_CAMERA))

        // 已授权但枚举到 0 个摄像头：视为无摄像头
        if (numberEquals(cams, 0) && camPermOk) {
            return false
        }

        if (hasFront) return true

        // 未授权时无法通过枚举确认，按存在摄像头处理
        if (!camPermOk) return true

        false
    } catch (e: Throwable) {
        false
    }
}

/**
 * Only reads the grant state inside a promise and never shows a dialog.
 */
val checkCameraGranted = fun (): UTSPromise<Boolean> {
    return wrapUTSPromise(suspend w@{
        return@w checkGranted(_uA(PERM_CAMERA))
    })
}

val requestCameraPermissionNative = fun (): UTSPromise<Boolean> {
    return wrapUTSPromise(suspend w@{
        return@w await(requestPerms(_uA(PERM_CAMERA)))
    })
}

val checkMicrophoneGranted = fun (): UTSPromise<Boolean> {
    return wrapUTSPromise(suspend w@{
        return@w checkGranted(_uA(PERM_MIC))
    })
}

val requestMicrophonePermissionNative = fun (): UTSPromise<Boolean> {
    return wrapUTSPromise(suspend w@{
        return@w await(requestPerms(_uA(PERM_MIC)))
    })
}

val checkAlbumGranted = fun (): UTSPromise<Boolean> {
    return wrapUTSPromise(suspend w@{
        return@w checkGranted(albumPermissionList())
    })
}

/**
 * A missing activity or an error while showing the tip is ignored.
 */
val showPermissionPurposeTip = fun (title: String, desc: String) {
    try {
        val act = UTSAndroid.getUniActivity()
        if (act == null) return
        PermissionTipsAndroidHelper.show(act, title, desc)
    } catch (e: Throwable) {}
}

val hidePermissionPurposeTip = fun () {
    try {
        PermissionTipsAndroidHelper.hide()
    } catch (e: Throwable) {}
}

@Suppress("UNCHECKED_CAST")
val requestAlbumPermissionNative = fun (): UTSPromise<Boolean> {
    // On API 33+ the request goes through requestPerms, with its queue, delay and timeout. The
    // block returns a Boolean on that path and a promise on the other, which is why it uses the
    // Any type parameter and the cast.
    return wrapUTSPromise<Any>(suspend w@{
        val needPerms = albumPermissionList()
        if (Build.VERSION.SDK_INT >= 33) {
            return@w await(requestPerms(needPerms))
        }

        // Older versions call requestSystemPermission directly. This path has no 280 ms delay, no
        // 20-second timeout and does not consult permInflight.
        return@w UTSPromise<Boolean>(fun (resolve, reject) {
            lastDoNotAskAgain = false

            try {
                val act = UTSAndroid.getUniActivity()
                if (act == null) {
                    resolve(false)
                    return
                }

                if (checkGranted(needPerms)) {
                    resolve(true)
                    return
                }

                var done = false

                // The done flag keeps resolve to a single call if both callbacks fire.
                fun finish(ok: Boolean) {
                    if (done) {
                        return
                    }

                    done = true
                    resolve(ok)
                }

                UTSAndroid.requestSystemPermission(
                    act,
                    needPerms,
                    fun (bool: Boolean, data: UTSArray<String>) {
                        finish(bool)
                    },
                    fun (bool: Boolean, data: UTSArray<String>) {
                        lastDoNotAskAgain = bool
                        finish(false)
                    },
                    true
                )
            } catch (e: Throwable) {
                resolve(false)
            }
        })
    }) as UTSPromise<Boolean>
}
