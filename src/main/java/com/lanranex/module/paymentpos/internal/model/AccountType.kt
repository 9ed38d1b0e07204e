package com.lanranex.module.paymentpos.internal.model

/** Kind of card account as the host reports it, mapped by name to the public CardType. */
internal enum class AccountType(val code: String) {
    CREDIT("C"),
    DEBIT("D"),
    OTHER("");

    companion object {
        fun fromCode(code: String?): AccountType = entries.firstOrNull { it.code == code } ?: OTHER
    }
}
