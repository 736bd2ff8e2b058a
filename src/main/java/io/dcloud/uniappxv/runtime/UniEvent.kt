/*
 * Carries one runtime event: its type, targets, creation time, bubbling and cancelable flags, and
 * a stop-propagation flag that stopPropagation sets and isStopPropagation reads back. toLogMap and
 * toJSON turn the event into a log map or a JSON object, and toJSON also adds fields of the
 * concrete class through reflection.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import io.dcloud.uts.json.IJsonStringify
import io.dcloud.uts.log.ILogParent

open class UniEvent : IJsonStringify, ILogParent {
  var target: UniElement?
  var currentTarget: UniElement?
  var type: String
  val timeStamp: Long
  open var bubbles: Boolean = false
  open var cancelable: Boolean = false
  private var stopPropagationRequested: Boolean
  fun isStopPropagation(): Boolean {
    return stopPropagationRequested
  }

  
  constructor(type: String) {
    target = null
    currentTarget = null
    stopPropagationRequested = false
    bubbles = false
    cancelable = false
    this.type = type
    // Recorded once, in milliseconds, when the event is built.
    timeStamp = System.currentTimeMillis()
  }

  fun stopPropagation(): Unit {
    this.stopPropagationRequested = true
  }
  
  override fun toLogMap(): MutableMap<String, Any?> {
    return mutableMapOf(
      "type" to this.type,
      "target" to this.target,
      "currentTarget" to this.currentTarget,
      "timeStamp" to this.timeStamp,
      "bubbles" to this.bubbles,
      "cancelable" to this.cancelable,
      "isStopPropagation" to this.stopPropagationRequested
    )
  }
  
  override fun toJSON(): UTSJSONObject {
    val json = UTSJSONObject()
    json["type"] = this.type
    this.target?.let {
      json["target"] = it
    }
    this.currentTarget?.let {
      json["currentTarget"] = it
    }
    try {
      // Adds the runtime class's own fields that are serializable
      val fields = this::class.java.declaredFields
      fields.forEach { it ->
        it.isAccessible = (true)
        val value = it.get(this)
        // Primitive-typed fields are copied as they are, object fields only when they are
        // UTSObject or IJsonStringify; other objects, such as Strings, are left out.
        if (it.type.isPrimitive) {
          json[it.name] = value
        } else if (value is UTSObject) {
          json[it.name] = value
        } else if (value is IJsonStringify) {
          json[it.name] = value
        }
      }
    } catch(e: Exception) {}
    return json
  }

  open fun preventDefault() : Unit  {
    
  }
}
