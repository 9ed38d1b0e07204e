package com.lanranex.module.paymentpos.internal.emvtables

/**
 * bin is kept as plain text; nothing here parses or matches it.
 */
internal data class BinRangeTable(
    val id: Int,
    val bin: String
) {
    // Text form uses the table's short name
    override fun toString(): String = "Table06(id=$id, bin=$bin)"
}
