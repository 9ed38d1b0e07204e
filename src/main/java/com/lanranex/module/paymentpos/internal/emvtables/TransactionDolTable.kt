package com.lanranex.module.paymentpos.internal.emvtables

/**
 * Equality covers id and tdol; overriding toString leaves generated equals untouched.
 */
internal data class TransactionDolTable(
    val id: Int,
    val tdol: String
) {
    // Text form uses the table's short name
    override fun toString(): String = "Table02(id=$id, tdol=$tdol)"
}
