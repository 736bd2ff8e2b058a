// Stand-in for DCloud's UTS runtime (io.dcloud.uts.gson, its copy of Gson), written from its callers in this tree.
package io.dcloud.uts.gson

class Gson {
    private val gson = com.google.gson.Gson()

    fun toJson(src: Any?): String = gson.toJson(src)
}
