/*
 * App event that carries the Throwable of an error along with its type.
 */
package io.dcloud.uniappxv.runtime

class UniAppErrorEvent(type: String, val error: Throwable) : UniAppEvent(type)
