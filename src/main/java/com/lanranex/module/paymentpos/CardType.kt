package com.lanranex.module.paymentpos

/** Kind of card account. */
enum class CardType { CREDIT, DEBIT, OTHER }
