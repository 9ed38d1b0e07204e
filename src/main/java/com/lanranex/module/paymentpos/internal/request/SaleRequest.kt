package com.lanranex.module.paymentpos.internal.request

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.types.AuthMethod
import com.lanranex.module.paymentpos.internal.types.CredentialType
import com.lanranex.module.paymentpos.internal.types.MessageTransactionType

/** Request of type 162: text fields with the transaction type and auth method as single bytes. */
internal class SaleRequest : BaseRequest(162, 4) {
    private val currencyLength = 5
    private var currencyText = ""
    val currency: String get() = currencyText

    private val amountLength = 13
    private var amountValue = ""
    val amountText: String get() = amountValue

    private var transactionType = MessageTransactionType.SALE
    private var authMethod = AuthMethod.ONLINE

    private val dataLength = 33
    private var extraDataText = ""
    val extraData: String get() = extraDataText

    private val flag = 1
    /**
     * No setter changes this, so every encoded request carries the CIT code.
     */
    private var credentialType = CredentialType.CIT

    fun setCurrency(value: String) { currencyText = checkLength(value, currencyLength) }
    fun setAmountText(value: String) { amountValue = checkLength(value, amountLength) }
    fun setTransactionType(value: MessageTransactionType) { transactionType = checkEnum(value) }
    fun setAuthMethod(value: AuthMethod) { authMethod = checkEnum(value) }
    fun setExtraData(value: String) { extraDataText = checkLength(value, dataLength) }

    /**
     * The layout is currency (5), amount (13), transaction type and auth method (1 byte each), extra
     * data (33), then the credential type at width 1. That gives 54 bytes if each field fills its
     * width.
     */
    override fun encode(): ByteArray {
        var bytes = byteArrayOf()
        bytes += PosMessage.encodeFixed(currencyText, currencyLength, charset)
        bytes += PosMessage.encodeFixed(amountValue, amountLength)
        // Int.toByte keeps only the low 8 bits, so a code above 255 would wrap.
        bytes += transactionType.code.toByte()
        bytes += authMethod.code.toByte()
        bytes += PosMessage.encodeFixed(extraDataText, dataLength, charset)
        bytes += PosMessage.encodeFixed(credentialType.code, flag)
        return bytes
    }
}
