/*
 * Holds one terminal configuration record, country and currency codes, type, capabilities,
 * category codes and bin length, each kept as unparsed text.
 */
package com.lanranex.module.paymentpos.internal.emvtables

/**
 * Equals, hashCode and copy use all nine properties; only toString is replaced.
 */
internal data class TerminalConfigTable(
    val id: Int,
    val countryCode: String,
    val currencyCode: String,
    val terminalType: String,
    val terminalCapabilities: String,
    val additionalCapabilities: String,
    val commerceCategoryCode: String,
    val transactionCategory: String,
    val binLength: String
) {
    // Text form uses the table's short name
    override fun toString(): String =
        "Table04(id=$id, countryCode=$countryCode, currencyCode=$currencyCode, terminalType=$terminalType, " +
            "terminalCapabilities=$terminalCapabilities, additionalCapabilities=$additionalCapabilities, " +
            "commerceCategoryCode=$commerceCategoryCode, transactionCategory=$transactionCategory, " +
            "binLength=$binLength)"
}
