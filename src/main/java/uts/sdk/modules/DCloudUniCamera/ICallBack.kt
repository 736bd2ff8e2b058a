/*
 * Declares one callback that receives a type string and an optional parameter.
 */
package uts.sdk.modules.DCloudUniCamera

interface ICallBack{
    fun callback(type : String, param : Any?) : Unit
}
