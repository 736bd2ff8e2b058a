/*
 * App event with the scheme and link of a new intent, either of which may be null.
 */
package io.dcloud.uniappxv.runtime

class UniAppNewIntentEvent(type: String, val appScheme: String?, val appLink: String?) : UniAppEvent(type)
