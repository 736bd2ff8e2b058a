/*
 * Holds four mutable edge values, plus a flag recording whether they were last set to one shared
 * value.
 */
package io.dcloud.uniappxv.runtime

import android.graphics.RectF
import io.dcloud.uniappxv.HashUtils

data class UniLTRB(var left: Float, var top: Float, var right: Float, var bottom: Float) {
    /**
     * It is declared outside the primary constructor, so equals and copy ignore it and a copy
     * starts as false.
     */
    var isUniform: Boolean = false

    constructor(all: Float) : this(all, all, all, all) {
        isUniform = true
    }

    fun add(values: RectF) {
        left += values.left
        top += values.top
        right += values.right
        bottom += values.bottom
        // The flag is cleared even when the added values happen to leave all four sides equal.
        isUniform = false
    }

    fun setAll(all: Float) {
        left = all
        top = all
        right = all
        bottom = all
        isUniform = true
    }


    override fun hashCode(): Int {
        var hash = left.hashCode() * 31
        hash = HashUtils.combineHash(top, hash, 31)
        hash = HashUtils.combineHash(right, hash, 31)
        return bottom.hashCode() + hash
    }
}
