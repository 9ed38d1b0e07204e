package com.lanranex.module.paymentpos.internal.emvtables

/** Section 08 entry: a processing profile with the ids of its lookup entries. */
internal data class ProfileRecord(
    val id: Int,
    val idIndex: Int,
    val dataIndex: Int,
    val tripleIndex: Int,
    val quadIndex: Int,
    val quadKeyedIndexA: Int,
    val quadKeyedIndexB: Int,
    val applicationIndex: Int,
    val appNameIndex: Int,
    val profileA: String,
    val profileB: String,
    val profileC: String,
    val profileD: String,
    val profileE: String,
    val profileF: String,
    val profileG: String
)
