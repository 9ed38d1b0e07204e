package com.lanranex.module.paymentpos.internal.emvtables

/** Section 10 entry: a card application a profile selects. */
internal data class ApplicationRecord(
    val id: Int,
    val aid: String,
    val label: String,
    val version: String,
    val priority: String,
    val flags: String,
    val extA: String,
    val extB: String,
    val extC: String,
    val extD: String
)
