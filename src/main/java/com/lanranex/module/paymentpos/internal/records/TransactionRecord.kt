/*
 * Decodes a transaction result record: a 14-character amount at offset 0, one-byte transaction
 * type and response codes at 14 and 15, and a 33-character reference from 16 to 48.
 */
package com.lanranex.module.paymentpos.internal.records

import com.lanranex.module.paymentpos.internal.types.AuthResponse
import com.lanranex.module.paymentpos.internal.types.MessageTransactionType

class TransactionRecord : BaseResponse(42, 4) {
    private val AMOUNT_LENGTH = 14
    var amount: String = ""
        private set
    private val TRANSACTION_TYPE_LENGTH = 1
    private val RESPONSE_LENGTH = 1
    /**
     * The setter is public, so every assignment, from parse or elsewhere, passes through checkEnum
     * before being stored.
     */
    var response: AuthResponse = AuthResponse.DENIED
        set(value) {
            field = checkEnum(value)
        }
    private val REFERENCE_LENGTH = 33
    var reference: String = ""
        private set

    override fun parse(bytes: ByteArray) {
        amount = readField(bytes, 0, AMOUNT_LENGTH)
        amount = checkLength(amount, AMOUNT_LENGTH)
        // The transaction type is validated but not kept
        checkEnum(MessageTransactionType.fromCode(bytes[14]))
        response = AuthResponse.fromCode(bytes[15])
        reference = readField(bytes, 16, REFERENCE_LENGTH)
        reference = checkLength(reference, REFERENCE_LENGTH)
    }
}
