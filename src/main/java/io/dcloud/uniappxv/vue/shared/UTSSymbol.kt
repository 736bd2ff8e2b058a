/*
 * A symbol object with an optional name, printed as Symbol(name) or Symbol().
 */
package io.dcloud.uniappxv.vue.shared

open class UTSSymbol {
    companion object {
        fun keyFor(symbol: UTSSymbol): String? {
            var result: String? = null;
            // Compares values by identity, not by name; if several keys hold this instance, the
            // last one visited wins, and the result is null when none does.
            map.forEach({ value, key ->
                if (value === symbol) {
                    result = key;
                }
            });
            return result;
        }
    }

    open var name: String? = null;

    constructor(name: String? = null){
        this.name = name;
    }

    override fun toString(): String {
        if (this.name != null) {
            return "Symbol(" + this.name + ")";
        }
        return "Symbol()";
    }
}
