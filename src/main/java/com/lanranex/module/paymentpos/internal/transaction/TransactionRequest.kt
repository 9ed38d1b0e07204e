/*
 * Adds payment fields to the connection-level request: some are parsed once from the request map,
 * and others change as the transaction proceeds. The concrete class of the stored
 * authorizationResponse decides what isPinRequired, isChipCard and isAuthorizationResponse return.
 * printer and reader expose transaction and authorizationResponse under other names.
 */
package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.emv.DonationCalculator
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.model.CurrencyCode
import com.lanranex.module.paymentpos.internal.model.EntryMode
import com.lanranex.module.paymentpos.internal.model.RefundType
import com.lanranex.module.paymentpos.internal.model.RequestKey
import com.lanranex.module.paymentpos.internal.model.TransactionKind
import com.lanranex.module.paymentpos.internal.enums.YesNo
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.messages.AuthorizationMessage
import com.lanranex.module.paymentpos.internal.messages.AuthorizationResponse
import com.lanranex.module.paymentpos.internal.messages.DataMessage
import com.lanranex.module.paymentpos.internal.messages.FinancialRequest
import com.lanranex.module.paymentpos.internal.messages.Message0100
import com.lanranex.module.paymentpos.internal.messages.ReconciliationRequest
import com.lanranex.module.paymentpos.internal.messages.AuthPrompt
import com.lanranex.module.paymentpos.internal.message.Transaction

internal class TransactionRequest(data: HashMap<String, String>) : com.lanranex.module.paymentpos.internal.connection.TransactionRequest(data) {

    /**
     * A value in the request wins; otherwise the configured PIN_ONLINE_BOX setting is used.
     */
    var pinOnlineBox: String = getValueOrDefault(
        RequestKey.PIN_ONLINE_BOX,
        SettingsManager.instance.getValue(ConfigKey.PIN_ONLINE_BOX)
    )

    val signatureRequested: Boolean

    val donationRequest: DonationCalculator

    val refundType: RefundType

    var state: EntryMode = EntryMode.NONE

    var completed: Boolean = false

    var rawData: ByteArray? = null

    internal var authorizationResponse : DataMessage? = null

    internal var authorizationResult: AuthorizationMessage? = null

    var confirmation: Boolean = false

    /**
     * Reading this, or printer, before it is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var transaction : Transaction

    var entryMode: AuthPrompt.EntryMode? = null

    var cardCurrency : CurrencyCode? = null

    /** The same values under the names the builders and PaymentMapper read. */
    val printer: Transaction get() = transaction
    val reader: DataMessage? get() = authorizationResponse

    /**
     * Based on transaction type and cardholder pin online box
     * returns true when pin is required
     * */
    fun isPinRequired() : Boolean {
        // PIN is required only for SALE or PREAUTHORIZATION when the response is a
        // ReconciliationRequest and pinOnlineBox is "0"; a REFUND, for example, always gives
        // false.
        return when(transactionType) {
            TransactionKind.SALE, TransactionKind.PREAUTHORIZATION -> {
                // Copied to a local so the smart cast in the is-check works on a mutable property.
                val card = authorizationResponse
                card is ReconciliationRequest && pinOnlineBox == "0"
            }
            else -> return false
        }
    }

    fun isChipCard() : Boolean {
        return authorizationResponse is Message0100
    }

    fun isAuthorizationResponse() : Boolean {
        val authorization = authorizationResponse
        // A null response matches none of the three types and gives false.
        return authorization is AuthorizationResponse || authorization is FinancialRequest || authorization is ReconciliationRequest
    }

    /**
     * Property initializers above run first, in declaration order. Missing keys default to
     * STANDARD refund, signature YES and donation NO. valueOf throws IllegalArgumentException for
     * a name that is not an enum constant, so construction fails.
     */
    init {
        refundType = params[RequestKey.REFUND_TYPE.name]?.let { RefundType.valueOf(it) } ?: RefundType.STANDARD
        signatureRequested = (params[RequestKey.SIGNATURE_CAPTURE_REQUEST.name]?.let { YesNo.valueOf(it) } ?: YesNo.YES) == YesNo.YES
        donationRequest = DonationCalculator(params[RequestKey.DONATION_REQUEST.name]?.let { YesNo.valueOf(it) } ?: YesNo.NO, transactionType, amount, language)
    }
}
