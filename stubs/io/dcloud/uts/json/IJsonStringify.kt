// Stand-in for DCloud's UTS runtime (io.dcloud.uts.json), written from its callers in this tree:
// an object that gives its own JSON form to JSON.stringify.
package io.dcloud.uts.json

interface IJsonStringify {
    fun toJSON(): Any?
}
