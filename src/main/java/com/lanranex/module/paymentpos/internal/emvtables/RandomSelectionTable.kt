/*
 * Holds one record of limit, percentage and maximum values, all stored as text with no parsing or
 * range checks.
 */
package com.lanranex.module.paymentpos.internal.emvtables

/**
 * Equality spans all fields.
 */
internal data class RandomSelectionTable(
    val id: Int,
    val terminalLimit: String,
    val randomLimit: String,
    val randomPercentage: String,
    val randomMaximum: String
) {
    // Text form uses the table's short name
    override fun toString(): String =
        "Table07(id=$id, terminalLimit=$terminalLimit, randomLimit=$randomLimit, " +
            "randomPercentage=$randomPercentage, randomMaximum=$randomMaximum)"
}
