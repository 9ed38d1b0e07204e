/*
 * Holds, in one serializable mutable object, the details tied to a signed card transaction:
 * merchant identity, card data, amount and authorization results. Each property has a default, so
 * an instance can be created empty and filled in by its setters in any order.
 */
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.defaults.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
public class TransactionRequestSignatureInformation {
    public var type: TransactionType = TransactionType.SALE
    public var readingType: ReadingType = ReadingType.NONE
    public var isVISAContactless: Boolean = false
    public var commerceName: String = ""
    public var commerceAddress: String = ""
    public var commerceTown: String = ""
    public var commerceProvince: String = ""
    public var commerceNumber: String = ""
    public var serialNumber: String = ""
    /**
     * Evaluated once per instance at construction, so it keeps the creation time unless
     * reassigned.
     */
    public var datetime: LocalDateTime = Clock.now()
    public var cardCardholderName: String = ""
    public var cardPAN: String = ""
    public var cardSequenceNumber: String = ""
    public var cardAID: String = ""
    public var cardAIDLabel: String = ""
    public var transactionNumber: String = ""
    public var amount: Long = 0L
    /**
     * Unlike the string fields, these two start as null rather than empty.
     */
    public var currency: Currency? = null
    public var bankName: String = ""
    public var authorizationCode: String = ""
    public var operationNumber: String = ""
    public var reference: String? = null
}
