/*
 * Holds one record of three limits and a device format, kept as unparsed text with an integer id.
 */
package com.lanranex.module.paymentpos.internal.emvtables

/**
 * Equality covers all five properties.
 */
internal data class CvmLimitTable(
    val id: Int,
    val terminalLimit: String,
    val onlineLimit: String,
    val cardholderVerificationLimit: String,
    val deviceFormat: String
) {
    // Text form uses the table's short name
    override fun toString(): String =
        "Table09(id=$id, terminalLimit=$terminalLimit, onlineLimit=$onlineLimit, " +
            "cardholderVerificationLimit=$cardholderVerificationLimit, deviceFormat=$deviceFormat)"
}
