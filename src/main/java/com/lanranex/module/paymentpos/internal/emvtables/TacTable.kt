package com.lanranex.module.paymentpos.internal.emvtables

/**
 * The three tac strings are stored unchecked; equality compares all four fields.
 */
internal data class TacTable(
    val id: Int,
    val tacDenied: String,
    val tacOnline: String,
    val tacDefault: String
) {
    // Text form uses the table's short name
    override fun toString(): String =
        "Table05(id=$id, tacDenied=$tacDenied, tacOnline=$tacOnline, tacDefault=$tacDefault)"
}
