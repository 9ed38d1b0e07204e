package com.lanranex.module.paymentpos.internal.model

import com.lanranex.module.paymentpos.Currency

/** ISO 4217 currencies the library knows, by numeric [code]. */
internal enum class CurrencyCode(val code: Int, val symbol: String, val decimals: Int, val description: String) {
    EUR(978, "€", 2, "Euro"),
    USD(840, "$", 2, "US Dollar"),
    GBP(826, "£", 2, "Pound Sterling");

    /** The amount in minor units written with its decimals and alphabetic code, e.g. "12,34 EUR". */
    fun format(amount: Long): String = Currency(name, code, symbol, decimals, description).getFormattedAmount(amount)

    companion object {
        fun fromCode(code: Int): CurrencyCode = entries.first { it.code == code }

        fun fromNumber(number: Int): CurrencyCode = fromCode(number)
    }
}
