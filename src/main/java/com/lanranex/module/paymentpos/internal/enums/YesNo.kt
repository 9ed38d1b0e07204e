package com.lanranex.module.paymentpos.internal.enums

/** Yes/no value of an extra parameter. */
internal enum class YesNo { YES, NO }
