package com.lanranex.module.paymentpos.internal.emvtables

/**
 * toString shows the whole key; equality compares id, rid, index, key and exponent.
 */
internal data class PublicKeyTable(
    val id: Int,
    val rid: String,
    val index: String,
    val key: String,
    val exponent: String
) {
    // Text form uses the table's short name
    override fun toString(): String =
        "TablePK(id=$id, rid=$rid, index=$index, key=$key, exponent=$exponent)"
}
