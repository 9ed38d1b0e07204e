/*
 * Decodes a fixed-layout card data record from a byte array into read-only text properties, an
 * entry-mode enum and a PIN-online flag. parse walks the buffer front to back, reading each field
 * with readField at a literal offset and passing the text to checkLength; named fields keep the
 * returned text, while reserved spans are checked and dropped. The offsets are literals equal to
 * the running sum of the preceding length constants, so changing one length means moving every
 * later offset by hand. The last field read is the single byte at 464, so the buffer must hold at
 * least 465 bytes or indexing throws.
 */
package com.lanranex.module.paymentpos.internal.records

import com.lanranex.module.paymentpos.internal.types.CardInterface

class CardDataRecord : BaseResponse(90, 19) {
    private val ENTRY_MODE_LENGTH = 1
    /**
     * All properties keep these defaults until parse runs, since their setters are private;
     * entryMode starts as MAGSTRIPE and the strings as empty.
     */
    var entryMode: CardInterface = CardInterface.MAGSTRIPE
        private set
    private val TRACK2_LENGTH = 46
    var track2Data: String = ""
        private set
    private val PAN_LENGTH = 16
    var pan: String = ""
        private set
    private val AID_LENGTH = 20
    var aid: String = ""
        private set
    private val APPLICATION_LABEL_LENGTH = 27
    var applicationLabel: String = ""
        private set
    private val EXPIRY_DATE_LENGTH = 7
    var expiryDate: String = ""
        private set
    private val ACCOUNT_TYPE_LENGTH = 5
    var accountType: String = ""
        private set
    private val CARD_SEQUENCE_LENGTH = 1
    var cardSequence: String = ""
        private set
    private val CARDHOLDER_NAME_LENGTH = 21
    var cardholderName: String = ""
        private set
    private val RESERVED_144_LENGTH = 14
    private val RESERVED_158_LENGTH = 14
    private val RESERVED_172_LENGTH = 14
    private val RESERVED_186_LENGTH = 14
    private val RESERVED_200_LENGTH = 9
    private val RESERVED_209_LENGTH = 21
    private val TERMINAL_TYPE_LENGTH = 5
    var terminalType: String = ""
        private set
    private val MERCHANT_ID_LENGTH = 25
    var merchantId: String = ""
        private set
    private val MERCHANT_NAME_LENGTH = 25
    var merchantName: String = ""
        private set
    private val RESERVED_285_LENGTH = 7
    private val CARD_BRAND_LENGTH = 25
    var cardBrand: String = ""
        private set
    private val CURRENCY_LENGTH = 25
    var currencyCode: String = ""
        private set
    private val RESERVED_342_LENGTH = 41
    private val RESERVED_383_LENGTH = 65
    private val RESERVED_448_LENGTH = 15
    private val PIN_ONLINE_LENGTH = 1
    var isPinOnlineRequested = false
        private set

    private val FLAG_LENGTH = 1

    override fun parse(bytes: ByteArray) {
        // The one-character code at offset 0 is mapped by CardInterface.fromCode, then passed
        // through checkEnum, whose return value replaces it.
        entryMode = CardInterface.fromCode(readField(bytes, 0, ENTRY_MODE_LENGTH))
        entryMode = checkEnum(entryMode)
        track2Data = readField(bytes, 1, TRACK2_LENGTH)
        track2Data = checkLength(track2Data, TRACK2_LENGTH)
        pan = readField(bytes, 47, PAN_LENGTH)
        pan = checkLength(pan, PAN_LENGTH)
        aid = readField(bytes, 63, AID_LENGTH)
        aid = checkLength(aid, AID_LENGTH)
        applicationLabel = readField(bytes, 83, APPLICATION_LABEL_LENGTH)
        applicationLabel = checkLength(applicationLabel, APPLICATION_LABEL_LENGTH)
        expiryDate = readField(bytes, 110, EXPIRY_DATE_LENGTH)
        expiryDate = checkLength(expiryDate, EXPIRY_DATE_LENGTH)
        accountType = readField(bytes, 117, ACCOUNT_TYPE_LENGTH)
        accountType = checkLength(accountType, ACCOUNT_TYPE_LENGTH)
        cardSequence = readField(bytes, 122, CARD_SEQUENCE_LENGTH)
        cardSequence = checkLength(cardSequence, CARD_SEQUENCE_LENGTH)
        cardholderName = readField(bytes, 123, CARDHOLDER_NAME_LENGTH)
        cardholderName = checkLength(cardholderName, CARDHOLDER_NAME_LENGTH)
        // Reserved spans from 144 to 229 are read into the scratch variable aux and checked, but
        // the checkLength result is discarded and nothing is stored; 144 + 14 = 158, and so on up
        // to 209 + 21 = 230, where terminalType starts.
        var aux = readField(bytes, 144, RESERVED_144_LENGTH)
        checkLength(aux, RESERVED_144_LENGTH)
        aux = readField(bytes, 158, RESERVED_158_LENGTH)
        checkLength(aux, RESERVED_158_LENGTH)
        aux = readField(bytes, 172, RESERVED_172_LENGTH)
        checkLength(aux, RESERVED_172_LENGTH)
        aux = readField(bytes, 186, RESERVED_186_LENGTH)
        checkLength(aux, RESERVED_186_LENGTH)
        aux = readField(bytes, 200, RESERVED_200_LENGTH)
        checkLength(aux, RESERVED_200_LENGTH)
        aux = readField(bytes, 209, RESERVED_209_LENGTH)
        checkLength(aux, RESERVED_209_LENGTH)
        terminalType = readField(bytes, 230, TERMINAL_TYPE_LENGTH)
        terminalType = checkLength(terminalType, TERMINAL_TYPE_LENGTH)
        merchantId = readField(bytes, 235, MERCHANT_ID_LENGTH)
        merchantId = checkLength(merchantId, MERCHANT_ID_LENGTH)
        merchantName = readField(bytes, 260, MERCHANT_NAME_LENGTH)
        merchantName = checkLength(merchantName, MERCHANT_NAME_LENGTH)
        aux = readField(bytes, 285, RESERVED_285_LENGTH)
        checkLength(aux, RESERVED_285_LENGTH)
        cardBrand = readField(bytes, 292, CARD_BRAND_LENGTH)
        cardBrand = checkLength(cardBrand, CARD_BRAND_LENGTH)
        currencyCode = readField(bytes, 317, CURRENCY_LENGTH)
        currencyCode = checkLength(currencyCode, CURRENCY_LENGTH)
        aux = readField(bytes, 342, RESERVED_342_LENGTH)
        checkLength(aux, RESERVED_342_LENGTH)
        aux = readField(bytes, 383, RESERVED_383_LENGTH)
        checkLength(aux, RESERVED_383_LENGTH)
        aux = readField(bytes, 448, RESERVED_448_LENGTH)
        checkLength(aux, RESERVED_448_LENGTH)
        // Offset 463 is 448 + 15; any nonzero byte counts as a PIN-online request, and the value
        // returned by checkFlag is what gets stored.
        isPinOnlineRequested = checkFlag(bytes[463] != 0.toByte())
        // Byte 464 goes through checkFlag but is not kept in any property.
        val reentryMode: Boolean = bytes[464] != 0.toByte()
        checkFlag(reentryMode)
    }
}
