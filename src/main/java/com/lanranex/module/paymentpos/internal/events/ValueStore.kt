package com.lanranex.module.paymentpos.internal.events

/**
 * In-memory key-value store.
 */
internal object ValueStore {
    private var values: HashMap<String, String> = HashMap()

    /** Returns the stored value for [key], or [defaultValue] if not present. */
    @JvmStatic
    fun getOrDefault(key: String, defaultValue: String): String = values.getOrDefault(key, defaultValue)

    /** Stores [value] under [key]. */
    @JvmStatic
    fun put(key: String, value: String) { values[key] = value }
}
