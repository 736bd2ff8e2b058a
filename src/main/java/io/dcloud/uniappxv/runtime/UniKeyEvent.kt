/*
 * An event that adds a key code and key type to UniEvent's type.
 */
package io.dcloud.uniappxv.runtime

class UniKeyEvent(type: String, val keyCode: Number, val keyType: String) : UniEvent(type)
