/*
 * Key-value storage for the app: each value goes through JSON.stringify into a String entry of the
 * app's SharedPreferences file, and back out through Gson's JsonParser and JSON.fromJson. The sync
 * functions do the work. The callback-style ones wrap them and call success or fail, then complete
 * with the same object. Every write uses commit, so it is finished on disk before the call
 * returns. Only setStorageSync checks commit's result, and only getStorage reports a missing key
 * as an error.
 */
package uts.sdk.modules.DCloudUniStorage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonParser
import io.dcloud.uniapp.UniError
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * The subject of every UniError built by storageError.
 */
val UniStorageErrorSubject: String = "uni-storage"

/** The key names no value. */
val STORAGE_DATA_NOT_FOUND: Number = 1290001

/** The value could not be written. */
val STORAGE_WRITE_FAILED: Number = 1290002

/** Storage limit reported by getStorageInfo, in KB. */
const val STORAGE_LIMIT_SIZE_KB = 10240

open class SetStorageSuccess : UTSObject()
open class RemoveStorageSuccess : UTSObject()
open class ClearStorageSuccess : UTSObject()
open class GetStorageSuccess(open var data: Any?) : UTSObject()
open class GetStorageInfoSuccess(
    open var keys: UTSArray<String>,
    open var currentSize: Number,
    open var limitSize: Number,
) : UTSObject()

open class SetStorageOptions(
    open var key: String,
    open var data: Any,
    open var success: ((res: SetStorageSuccess) -> Unit)? = null,
    open var fail: ((res: UniError) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

open class GetStorageOptions(
    open var key: String,
    open var success: ((res: GetStorageSuccess) -> Unit)? = null,
    open var fail: ((res: UniError) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

open class RemoveStorageOptions(
    open var key: String,
    open var success: ((res: RemoveStorageSuccess) -> Unit)? = null,
    open var fail: ((res: UniError) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

open class GetStorageInfoOptions(
    open var success: ((res: GetStorageInfoSuccess) -> Unit)? = null,
    open var fail: ((res: UniError) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

open class ClearStorageOptions(
    open var success: ((res: ClearStorageSuccess) -> Unit)? = null,
    open var fail: ((res: UniError) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

/** Each app keeps its values in SharedPreferences of its own, as JSON text. */
private fun preferences(): SharedPreferences =
    UTSAndroid.getAppContext().getSharedPreferences("uni-storage-" + UTSAndroid.getAppId(), Context.MODE_PRIVATE)

/**
 * Builds messages such as "getStorage:fail data not found" with code 1290001.
 */
private fun storageError(api: String, code: Number, reason: String): UniError =
    UniError(UniStorageErrorSubject, code, "$api:fail $reason")

fun setStorageSync(key: String, data: Any) {
    // commit blocks until written and returns false on failure; that becomes a thrown UniError
    // with 1290002, which setStorage catches.
    if (!preferences().edit().putString(key, JSON.stringify(data)).commit()) {
        throw storageError("setStorageSync", STORAGE_WRITE_FAILED, "unable to write storage")
    }
}

/** The value stored under [key], or null when there is none. */
fun getStorageSync(key: String): Any? {
    // A missing key gives null without parsing, and a stored JSON null also parses to null;
    // getStorage checks contains first, which is how it tells the two apart.
    val raw = preferences().getString(key, null) ?: return null
    return JSON.fromJson(JsonParser.parseString(raw))
}

fun removeStorageSync(key: String) {
    // Removing an absent key is no error, and commit's result is not checked.
    preferences().edit().remove(key).commit()
}

fun clearStorageSync() {
    preferences().edit().clear().commit()
}

fun getStorageInfoSync(): GetStorageInfoSuccess {
    val all = preferences().all
    var bytes = 0
    // Counts the bytes of each key plus its stored JSON text in the default charset: key "a"
    // holding the string hi, stored as "hi" with its quotes, adds 1 + 4 = 5.
    all.forEach { (key, value) -> bytes += key.toByteArray().size + (value?.toString()?.toByteArray()?.size ?: 0) }
    // Rounds up to whole KB: 0 bytes give 0, 5 give 1, 1025 give 2. Keys come back sorted.
    return GetStorageInfoSuccess(UTSArray(all.keys.sorted()), Math.ceil(bytes / 1024.0).toInt(), STORAGE_LIMIT_SIZE_KB)
}

fun setStorage(options: SetStorageOptions) {
    try {
        setStorageSync(options.key, options.data)
    } catch (e: UniError) {
        options.fail?.invoke(e)
        options.complete?.invoke(e)
        return
    }
    val res = SetStorageSuccess()
    options.success?.invoke(res)
    options.complete?.invoke(res)
}

fun getStorage(options: GetStorageOptions) {
    // Checked before reading, so a key that holds JSON null still succeeds with data null.
    if (!preferences().contains(options.key)) {
        val err = storageError("getStorage", STORAGE_DATA_NOT_FOUND, "data not found")
        options.fail?.invoke(err)
        options.complete?.invoke(err)
        return
    }
    val res = GetStorageSuccess(getStorageSync(options.key))
    options.success?.invoke(res)
    options.complete?.invoke(res)
}

fun removeStorage(options: RemoveStorageOptions) {
    // removeStorage and the two after it always answer success.
    removeStorageSync(options.key)
    val res = RemoveStorageSuccess()
    options.success?.invoke(res)
    options.complete?.invoke(res)
}

fun getStorageInfo(options: GetStorageInfoOptions) {
    val res = getStorageInfoSync()
    options.success?.invoke(res)
    options.complete?.invoke(res)
}

/**
 * Only clearStorage takes a nullable options; the call clears even when nobody is told.
 */
fun clearStorage(options: ClearStorageOptions?) {
    clearStorageSync()
    val res = ClearStorageSuccess()
    options?.success?.invoke(res)
    options?.complete?.invoke(res)
}
