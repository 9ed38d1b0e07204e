package com.lanranex.module.paymentpos.internal.emvtables

/**
 * udolDefault is stored as given; equality covers it together with id.
 */
internal data class UdolDefaultTable(
    val id: Int,
    val udolDefault: String
) {
    // Text form uses the table's short name
    override fun toString(): String = "Table11(id=$id, udolDefault=$udolDefault)"
}
