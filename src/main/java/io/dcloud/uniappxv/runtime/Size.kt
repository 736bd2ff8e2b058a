/*
 * Window and screen dimensions, each held as a Number.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

class Size(
    val windowWidth : Number,
    val windowHeight: Number,
    val screenWidth: Number,
    val screenHeight: Number
) : UTSObject()
