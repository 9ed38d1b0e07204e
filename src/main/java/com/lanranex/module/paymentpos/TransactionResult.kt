/*
 * Holds the outcome of one payment transaction as a mutable record that kotlinx.serialization can
 * encode and decode. Each field has a default, so a new instance describes a denied sale with no
 * card reading and empty text fields until the caller fills them in.
 */
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.defaults.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

/**
 * Transaction result.
 */
@Serializable
public class TransactionResult {
    /**
     * Defaults to DENIED, so an instance whose result is never set reads as denied.
     */
    public var result: TransactionResultType = TransactionResultType.DENIED

    public var type: TransactionType = TransactionType.SALE

    public var readingType: ReadingType = ReadingType.NONE

    public var isVISAContactless: Boolean = false

    public var merchantCode: String = ""

    public var commerceName: String = ""

    public var commerceAddress: String = ""

    public var commerceTown: String = ""

    public var commerceProvince: String = ""

    public var commerceNumber: String = ""

    public var serialNumber: String = ""

    /**
     * Evaluated once per instance from Clock.now(); when decoding, this default applies only if
     * the field is absent.
     */
    public var datetime: LocalDateTime = Clock.now()

    public var cardCardholderName: String = ""

    public var cardPAN: String = ""

    public var cardSequenceNumber: String = ""

    public var cardAID: String = ""

    public var cardAIDLabel: String = ""

    public var cardType: CardType = CardType.OTHER

    public var cardMark: String = ""

    public var transactionNumber: String = ""

    public var terminalType: String = ""

    public var isPINOnlineRequested: Boolean = false

    /**
     * Starts at zero while currency stays null, so an unset instance carries no amount or
     * currency.
     */
    public var amount: Long = 0

    public var currency: Currency? = null

    public var bankName: String = ""

    public var bankCsb: String = ""

    public var arcCode: String = ""

    public var authorizationCode: String = ""

    public var operationNumber: String = ""

    public var validationMethod: TransactionValidationMethod = TransactionValidationMethod.NO_PIN_NO_SIGNATURE

    public var signatureBitmap: ByteArray? = null

    public var transactionMethod: String = ""

    /**
     * The DCC fields stay null unless set and are kept apart from amount and currency.
     */
    public var dccAmount: Long? = null

    public var dccCurrency: Currency? = null

    public var dccMessage: String? = null

    public var reference: String? = null

    /**
     * Null by default even though result defaults to DENIED, so a denied result need not carry a
     * code.
     */
    public var deniedCode: String? = null

    public var deniedDescription: String? = null

    public var isGeneratedByAPI: Boolean = false

    public var transactionHash: String? = null

    public var donationResult: DonationResult? = null
}
