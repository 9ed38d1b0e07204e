package com.lanranex.module.paymentpos.internal.model

/** Internal cardholder verification, mapped by name to the public TransactionValidationMethod. */
internal enum class CardholderVerification {
    WITH_PIN_REQUEST_SIGNATURE,
    REQUEST_SIGNATURE,
    WITH_PIN_SIGNATURE_NOT_NECESSARY,
    WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE,
    NO_PIN_NO_SIGNATURE,
}
