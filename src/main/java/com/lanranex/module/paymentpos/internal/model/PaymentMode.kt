package com.lanranex.module.paymentpos.internal.model

/** Payment application the terminal runs: PUP (pinpad driven by the library) or VMC. */
enum class PaymentMode { PUP, VMC }
