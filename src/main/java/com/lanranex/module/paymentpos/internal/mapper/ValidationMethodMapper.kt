/*
 * Translates CardholderVerification to TransactionValidationMethod and back by matching constant
 * names; a constant present in only one enum makes valueOf throw IllegalArgumentException when
 * converting it.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.TransactionValidationMethod
import com.lanranex.module.paymentpos.internal.model.CardholderVerification

internal object ValidationMethodMapper {
    fun toValidationMethod(verification: CardholderVerification): TransactionValidationMethod = TransactionValidationMethod.valueOf(verification.name)
    fun toInternalMethod(method: TransactionValidationMethod): CardholderVerification = CardholderVerification.valueOf(method.name)
}
