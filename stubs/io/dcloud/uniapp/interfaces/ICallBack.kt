// Stand-in for DCloud's uni-app runtime (io.dcloud.uniapp.interfaces), written from its callers in this tree:
// a native callback that is given a result code and its data.
package io.dcloud.uniapp.interfaces

interface ICallBack {
    fun onCallBack(code: Int, data: Any?): Any?
}
