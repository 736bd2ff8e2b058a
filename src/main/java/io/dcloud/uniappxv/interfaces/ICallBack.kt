/*
 * Re-exports the uniapp ICallBack interface under this package, marked deprecated.
 */
package io.dcloud.uniappxv.interfaces

@Deprecated("Use io.dcloud.uniapp.interfaces.ICallBack instead.")
interface ICallBack : io.dcloud.uniapp.interfaces.ICallBack
