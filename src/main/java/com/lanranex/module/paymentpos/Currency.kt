/*
 * Serializable currency descriptor that formats integer minor-unit amounts as strings with a comma
 * decimal separator.
 */
package com.lanranex.module.paymentpos

import kotlinx.serialization.Serializable

@Serializable
data class Currency(
    val alpha: String,
    val code: Int,
    val symbol: String,
    val fractionDigits: Int,
    val description: String
) {
    @JvmOverloads
    fun getFormattedAmount(amount: Long, appendCurrencyAlpha: Boolean = true): String {
        var str = amount.toString()
        // Left-pads with zeros so at least one integer digit stays before the comma; for example,
        // amount 5 with fractionDigits 2 becomes "005" and then "0,05".
        while (str.length < fractionDigits + 1) str = "0$str"
        if (fractionDigits > 0) str = str.substring(0, str.length - fractionDigits) + ',' + str.substring(str.length - fractionDigits)
        if (appendCurrencyAlpha) str = str + ' ' + alpha
        return str
    }
}
