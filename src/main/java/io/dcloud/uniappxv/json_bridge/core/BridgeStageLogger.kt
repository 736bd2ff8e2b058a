/*
 * Gives the JSON bridge opt-in benchmark logging. Callers check a flag from either the raw options
 * text, a parsed JSONObject or a map. Then they time stages with nowNs and elapsedUs, format the
 * times with formatUs, and prefix the log line with a label built from the case, index and bytes
 * fields of the same options.
 */
package io.dcloud.uniappxv.json_bridge.core

import android.util.Log

import com.alibaba.fastjson.JSONObject

import java.util.Locale

object BridgeStageLogger {
    /**
     * Plain substring test: it matches only the exact compact text with no space around the colon,
     * and a null payload gives false.
     */
    fun isEnabled(payload: String?): Boolean =
        payload?.contains("\"__stage_benchmark\":true") == true

    fun isDetailEnabled(payload: String?): Boolean =
        payload?.contains("\"__stage_detail\":true") == true

    fun isDetailEnabled(options: JSONObject): Boolean =
        options.getBooleanValue("__stage_detail")

    /**
     * Accepts a Boolean, a nonzero Number, or the exact lowercase string "true". For example 1 and
     * "true" give true, while "TRUE", "yes" and a missing key give false.
     */
    fun isEnabled(payload: Map<String, Any?>?): Boolean =
        when (val value = payload?.get("__stage_benchmark")) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.toBooleanStrictOrNull() == true
            else -> false
        }

    fun isDetailEnabled(payload: Map<String, Any?>?): Boolean =
        when (val value = payload?.get("__stage_detail")) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.toBooleanStrictOrNull() == true
            else -> false
        }

    /**
     * Missing fields fall back to an empty case and zero index and bytes.
     */
    fun label(prefix: String, options: JSONObject): String =
        formatLabel(
            prefix,
            options.getString("__stage_case").orEmpty(),
            options.getInteger("__stage_index")?.toInt() ?: 0,
            options.getInteger("__stage_bytes")?.toInt() ?: 0,
        )

    /**
     * Strings are parsed as integers, so "12" becomes 12, and "x" or any other type becomes 0.
     */
    fun label(prefix: String, payload: Map<String, Any?>?): String =
        formatLabel(
            prefix,
            (payload?.get("__stage_case")?.toString()).orEmpty(),
            when (val value = payload?.get("__stage_index")) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull() ?: 0
                else -> 0
            },
            when (val value = payload?.get("__stage_bytes")) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull() ?: 0
                else -> 0
            },
        )

    /**
     * For example ("kt-json", "big", 3, 1024) gives "kt-json case=big call=3 bytes=1024".
     */
    fun formatLabel(prefix: String, scenario: String, callIndex: Int, bytesLen: Int): String =
        "$prefix case=$scenario call=$callIndex bytes=$bytesLen"

    /**
     * Locale.US keeps a dot as the decimal separator, so 1234.567 prints as "1234.57us".
     */
    fun formatUs(value: Double): String = String.format(Locale.US, "%.2fus", value)

    fun log(message: String) {
        Log.i("BridgeStageBenchmark", message)
    }

    fun nowNs(): Long = System.nanoTime()

    /**
     * Converts a nanoTime difference to microseconds, so 2500 ns gives 2.5.
     */
    fun elapsedUs(startNs: Long): Double = (System.nanoTime() - startNs) / 1000.0

    fun elapsedUs(startNs: Long, endNs: Long): Double = (endNs - startNs) / 1000.0
}
