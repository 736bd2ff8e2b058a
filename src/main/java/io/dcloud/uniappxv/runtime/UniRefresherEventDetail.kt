/*
 * Wraps a single dy number, and toString renders it as {dy:<value>}, for example {dy:12}.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

public class UniRefresherEventDetail(
    public val dy: Number
) : UTSObject() {

    public override fun toString(): String {
        return "{dy:" + this.dy + "}";
    }
}
