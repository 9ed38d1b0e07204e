/*
 * Keeps its own copy of string parameters and looks values up by an enum constant's name, so
 * subclasses can read typed keys from a plain string map.
 */
package com.lanranex.module.paymentpos.internal.connection

open class ParamMap protected constructor(parameters: HashMap<String, String>?) {
    private val values: HashMap<String, String> = HashMap()

    init {
        if (parameters != null)
            // A null map leaves the copy empty, so every lookup returns null or the default.
            values.putAll(parameters)
    }

    protected val params: HashMap<String, String> get() = values

    fun <T : Enum<T>> getValue(key: T): String? {
        return values[key.name]
    }

    fun <T : Enum<T>> getValueOrDefault(key: T, defaultValue: String): String {
        return values[key.name] ?: defaultValue
    }
}
