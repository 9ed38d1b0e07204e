package com.lanranex.module.paymentpos.internal.emvtables

/**
 * Equality covers id and ddol; nothing here checks the ddol text.
 */
internal data class DefaultDolTable(
    val id: Int,
    val ddol: String
) {
    // Text form uses the table's short name
    override fun toString(): String = "Table03(id=$id, ddol=$ddol)"
}
