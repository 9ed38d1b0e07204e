package com.lanranex.module.paymentpos.internal.emvtables

/** Section 12 entry: a contact of the commerce. */
internal data class ContactRecord(
    val id: Int,
    val name: String,
    val label: String,
    val value: String,
    val suffix: String,
    val extra: String
)
