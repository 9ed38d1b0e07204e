/*
 * Turns the optional list filters into query parameters and adds each key only when its value is
 * present.
 */
package com.lanranex.module.paymentpos.internal.transactions

import com.lanranex.module.paymentpos.internal.util.formatAppDateTime
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
internal data class TransactionsListRequest(
    private val maxDate: LocalDateTime?,
    private val serialNumber: String?,
) {
    fun toParameters(): HashMap<String, String> {
        val queryParams = hashMapOf<String, String>()

        if (maxDate != null) {
            // Formatted with the pattern passed, which gives fourteen digits with no separators.
            queryParams["max_date"] = maxDate.formatAppDateTime("yyyyMMddHHmmss")
        }

        // An empty serial number is left out, just like a null one.
        if (!serialNumber.isNullOrEmpty()) {
            queryParams["serial_number"] = serialNumber
        }

        return queryParams
    }
}
