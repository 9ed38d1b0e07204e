package com.lanranex.module.paymentpos.internal.model

/** Names of the entries of a transaction request map handed to the engine. */
internal enum class RequestKey {
    TRANSACTION_TYPE,
    AMOUNT,
    OPERATION_NUMBER,
    AUTHORIZATION_CODE,
    TRANSACTION_DATE,
    CUSTOMER_REFERENCE,
    LANGUAGE,
    PIN_ONLINE_BOX,
    REFUND_TYPE,
    SIGNATURE_CAPTURE_REQUEST,
    DONATION_REQUEST,
}
