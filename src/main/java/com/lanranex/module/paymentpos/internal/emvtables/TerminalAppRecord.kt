package com.lanranex.module.paymentpos.internal.emvtables

/** Section 01 entry: a terminal application with the ids of its lookup entries. */
internal data class TerminalAppRecord(
    val id: Int,
    val idIndex: Int,
    val dataIndex: Int,
    val tripleIndex: Int,
    val quadIndex: Int,
    val aid: String,
    val appVersion: String,
    val priority: String,
    val owner: String,
    val ownerId: String,
    val extendedVersion: String
)
